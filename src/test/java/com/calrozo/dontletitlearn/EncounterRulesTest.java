/*
 * Checks the encounter rules that hold across encounter types. While one encounter runs, every
 * other start command is refused and the first still runs to its end. The server pins a locked
 * player to the anchor until the encounter stops. A scan with no safe spot leaves neither a Hollow
 * nor a lock behind. A release client drops the debug whiteout packet but draws the red flash.
 * Ticking, Hollow lookup and fill capture come from ScanJobsTest, and each test starts its own
 * session.
 */
package com.calrozo.dontletitlearn;

import static com.calrozo.dontletitlearn.ScanJobsTest.fills;
import static com.calrozo.dontletitlearn.ScanJobsTest.hollows;
import static com.calrozo.dontletitlearn.ScanJobsTest.overworld;
import static com.calrozo.dontletitlearn.ScanJobsTest.tickHoldingForward;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrozo.dontletitlearn.network.ModNetwork;
import com.calrozo.dontletitlearn.network.packet.ClientboundRedFlashPacket;
import com.calrozo.dontletitlearn.network.packet.ClientboundScanVisualPacket;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.Test;

/** The rules the encounter jobs rest on: one encounter at a time, the server-held lock, failed starts, release-only packets. */
class EncounterRulesTest {
    @Test
    void anotherEncounterIsRefusedWhileOneRunsAndTheRunningOneGoesOn() {
        var session = HostSession.development();
        session.type("/dli scan");
        // Ten ticks let the first scan get under way before the competing starts are tried.
        session.host.tick(10);
        assertEquals(List.of("The scan could not be started."), session.type("/dli scan aggressive"));
        assertEquals(List.of("Could not start the lift debug encounter."), session.type("/dli scan_debug lift_only"));
        assertEquals(List.of("An encounter is already active. Use /dli debug stop first."), session.type("/dli debug spawn"));
        assertTrue(session.typeJoined("/dli test_building_scan").startsWith("Building Scan could not start."));
        // There is still only the first scan's Hollow, so none of the refused commands spawned
        // one.
        assertEquals(1, hollows(overworld(session)).size());
        // After 10 + 210 ticks the lock still holds; ten more, 230 in all, and it is released,
        // which brackets the scan's end between those two points.
        assertFalse(tickHoldingForward(session, 210), "still locked just before tick 230");
        assertTrue(tickHoldingForward(session, 10), "the first scan completed and released");
    }

    @Test
    void theServerHoldsALockedPlayerAtTheAnchorUntilTheEncounterEnds() {
        var session = HostSession.development();
        session.type("/dli scan");
        session.host.tick(10);
        // Moves the player five blocks along z. One tick later the server has put the player back
        // at the anchor value 0.5.
        session.type("tp ~ ~ ~5");
        session.host.tick(1);
        assertEquals(0.5, session.host.player().m_20189_(), 1.0E-6, "snapped back to the anchor");
        // Once the encounter stops, the same teleport holds: 0.5 plus 5 gives 5.5.
        session.type("/dli stop");
        session.host.tick(1);
        session.type("tp ~ ~ ~5");
        session.host.tick(1);
        assertEquals(5.5, session.host.player().m_20189_(), 1.0E-6);
    }

    @Test
    void aScanWithNoSafeSpotStartsNothingAndLocksNothing() {
        var session = HostSession.development();
        // Stone fills x -4..4, y 65..75, z 1..4 in front of the player, leaving no ground with
        // open headroom.
        session.type("fill -4 65 1 4 75 4 minecraft:stone");
        assertEquals(List.of("The scan could not be started."), session.type("/dli scan"));
        assertEquals(List.of("No safe place found. Face solid ground with at least 7 blocks of headroom."), session.type("/dli debug scan"));
        // Moving forward works straight away, which shows that no lock was taken.
        assertTrue(tickHoldingForward(session, 1));
        assertTrue(hollows(overworld(session)).isEmpty());
        assertFalse(session.host.player().m_20068_());
        // Stop still answers and restores controls even though nothing ran.
        assertEquals(List.of("No encounter was running; your controls were restored."), session.type("/dli stop"));
    }

    @Test
    void releaseClientsDropTheDebugWhiteoutButShowTheRedFlash() {
        // A release session, so the client must drop development-only visuals.
        var session = HostSession.release();
        ModNetwork.sendToPlayer(session.host.player(), ClientboundScanVisualPacket.debugWhiteout(1.0F));
        session.host.tick(1);
        // The whiteout packet produced no fill at all.
        assertEquals(List.of(), fills(session));
        ModNetwork.sendToPlayer(session.host.player(), new ClientboundRedFlashPacket(20));
        session.host.tick(1);
        // The red flash is drawn as exactly one fill in that colour.
        assertEquals(List.of(0xFFFF1010), fills(session).stream().map(GuiGraphics.Fill::color).toList());
    }
}
