/*
 * Exercises the Hollow's autonomous mind and the routine tracker end to end, through chat commands
 * on development sessions. Static helpers read the player's active EncounterInstance from
 * EncounterManager and tick the host until one starts or ends. tickUntilStartedAtNight keeps
 * resetting the clock so that long waits stay at night, and house builds a furnished building at
 * the player's height. The tests cover the gates the mind reports (time, spectator, sleep, startup
 * grace) and forced starts of each encounter type with which ones reach history. They also cover
 * memory and routine surviving a stop and a restart on the same world folder, the self-check
 * command, and route learning from repeated walks.
 */
package com.calrozo.dontletitlearn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrozo.dontletitlearn.engine.encounter.EncounterInstance;
import com.calrozo.dontletitlearn.engine.encounter.EncounterManager;
import com.calrozo.dontletitlearn.engine.encounter.EncounterOrigin;

import java.util.List;

import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Jobs 16-20: the Hollow's mind and the player's routine, driven through the host. */
class MindJobsTest {
    /**
     * Looks the player up by m_20148_; null means no encounter runs for them.
     */
    static EncounterInstance active(HostSession s) {
        return EncounterManager.INSTANCE.activeFor(s.host.player().m_20148_());
    }

    /** Runs ticks until an encounter runs (or, with running=false, none runs), at most max ticks. */
    static EncounterInstance tickUntil(HostSession s, boolean running, int max) {
        // Stops as soon as whether an encounter runs matches running. If max runs out first, the
        // current state is returned as it is: with running=false and an encounter still active
        // after 2,000 ticks, the result is non-null and the caller's assertNull fails.
        for (int i = 0; i < max && (active(s) != null) != running; i++) s.host.tick(1);
        return active(s);
    }

    /** Runs ticks until the mind starts an encounter, at most max ticks, setting the time back to 18000 every 2,000 ticks
     * so that the whole wait lies inside the mind's night window (13000 to 22500). */
    static EncounterInstance tickUntilStartedAtNight(HostSession s, int max) {
        // i % 2_000 == 0 holds at i = 0, 2000, 4000 and so on, so the time is set before the very
        // first tick. Between resets at most 2,000 ticks pass, taking 18000 no further than 20000,
        // still inside the window.
        for (int i = 0; i < max && active(s) == null; i++) {
            if (i % 2_000 == 0) s.type("time set 18000");
            s.host.tick(1);
        }
        return active(s);
    }

    /** A small house south of the spawn, door at z=5, a three-high west window; the player stands outside. */
    static void house(HostSession s) {
        // Every y is relative, so the house sits at the player's height: a floor one below, plank
        // walls from that level to three above, and an interior hollowed up to two above. The west
        // wall x=-3 gets a three-high glass column at z=8, and a bed (foot z=10, head z=9), chest,
        // furnace and lantern furnish the inside.
        for (String line : List.of("fill -3 ~-1 5 3 ~-1 11 minecraft:oak_planks", "fill -3 ~ 5 3 ~3 11 minecraft:oak_planks",
                "fill -2 ~ 6 2 ~2 10 minecraft:air", "setblock 0 ~ 5 minecraft:oak_door[half=lower,facing=north]",
                "setblock 0 ~1 5 minecraft:oak_door[half=upper,facing=north]", "setblock -2 ~1 5 minecraft:glass",
                "setblock 2 ~1 5 minecraft:glass", "fill -3 ~ 8 -3 ~2 8 minecraft:glass", "setblock 3 ~1 8 minecraft:glass",
                "setblock -2 ~ 10 minecraft:red_bed[part=foot,facing=north]", "setblock -2 ~ 9 minecraft:red_bed[part=head,facing=north]",
                "setblock 2 ~ 10 minecraft:chest", "setblock 2 ~ 9 minecraft:furnace", "setblock 0 ~2 8 minecraft:lantern")) {
            // Each line runs as a typed command; its chat output is ignored.
            s.type(line);
        }
    }

    @Test
    void mindWaitsByDayRefusesSpectatorsAndStartsAnEncounterByItselfAtNight() {
        var s = HostSession.development();
        // Test mode shortens the startup grace to 5 s (see the status test). 400 ticks at 20 per
        // second is 20 s, so the grace is over and daytime is what blocks.
        s.type("/dli mind test_mode on");
        s.host.tick(400);
        assertTrue(s.typeJoined("/dli mind why").contains("Reason: TIME_NOT_ELIGIBLE"));
        s.type("time set 18000");
        // With night set, only the spectator gate is left to block.
        s.type("gamemode spectator");
        s.host.tick(400);
        assertTrue(s.typeJoined("/dli mind why").contains("Reason: SPECTATOR"));
        s.type("gamemode survival");
        // While disabled the mind evaluates nothing, so why keeps the old reason even after
        // survival is back.
        s.type("/dli mind disable");
        s.host.tick(800);
        assertNull(active(s));
        assertTrue(s.typeJoined("/dli mind why").contains("Reason: SPECTATOR"), "disabled, nothing is evaluated");

        s.type("/dli mind enable");
        // Up to 12,000 ticks for the mind to choose an encounter on its own at night.
        EncounterInstance started = tickUntilStartedAtNight(s, 12_000);
        assertEquals(EncounterOrigin.AUTONOMOUS, started.origin());
        // Then up to 2,000 ticks for it to finish; a null result means it ended.
        assertNull(tickUntil(s, false, 2_000));
        String history = s.typeJoined("/dli mind history");
        // History now holds that single encounter, listed with its type, origin and COMPLETED.
        assertTrue(history.startsWith("Recent encounter history: 1/32"), history);
        assertTrue(history.contains(started.type() + " AUTONOMOUS") && history.contains("COMPLETED"), history);
        String status = s.typeJoined("/dli mind status");
        // The one completed autonomous encounter leaves familiarity at 1.0 out of 100.
        assertTrue(status.contains("Last autonomous encounter: " + started.type()) && status.contains("Last encounter result: COMPLETED")
                && status.contains("Player Familiarity: 1.0/100"), status);
    }

    @Test
    void mindCommandsSwitchAndReportItsState() {
        var s = HostSession.development();
        assertEquals("HollowMind disabled", s.typeJoined("/dli mind disable"));
        String status = s.typeJoined("/dli mind status");
        // Disabling also pauses the next evaluation.
        assertTrue(status.startsWith("HollowMind: DISABLED\n") && status.contains("Next evaluation: PAUSED"), status);
        s.type("/dli mind enable");
        s.type("/dli mind debug on");
        assertEquals("HollowMind test mode on", s.typeJoined("/dli mind test_mode on"));
        status = s.typeJoined("/dli mind status");
        // Test mode and debug appear as tags on the first status line, and test mode's grace is 5
        // s.
        assertTrue(status.startsWith("HollowMind: ENABLED | TEST MODE | DEBUG\n") && status.contains("Startup grace: 0m 5s"), status);
        // Right after joining, evaluate is still inside the grace.
        assertEquals("HollowMind: NOTHING (STARTUP_GRACE)", s.typeJoined("/dli mind evaluate"));
        // 100 ticks is 5 s, which ends the test-mode grace; the session starts by day, so time is
        // the next gate.
        s.host.tick(100);
        assertEquals("HollowMind: NOTHING (TIME_NOT_ELIGIBLE)", s.typeJoined("/dli mind evaluate"));
        String why = s.typeJoined("/dli mind why");
        assertTrue(why.contains("Decision: NOTHING\nReason: TIME_NOT_ELIGIBLE"), why);
        s.type("/dli mind debug off");
        s.type("/dli mind test_mode off");
        status = s.typeJoined("/dli mind status");
        // With test mode off the grace is back to 1m 20s, that is 80 s or 1,600 ticks, the same
        // count MindRulesTest waits out.
        assertTrue(status.startsWith("HollowMind: ENABLED\n") && status.contains("Startup grace: 1m 20s"), status);
    }

    @Test
    void asleepInBedAtNightTheMindWaitsAndTheRoutineKeepsTheBed() {
        var s = HostSession.development();
        house(s);
        s.type("time set 18000");
        // At x=0, z=9 there is only the interior air, since the bed stands at x=-2; the reply also
        // shows ~ resolving to y=65.
        assertEquals("There is no bed at 0, 65, 9", s.typeJoined("sleep 0 ~ 9"));
        // Sleep is asked at the foot, z=10, yet routine records the bed at the head, z=9.
        s.type("sleep -2 ~ 10");
        s.host.tick(1);
        assertEquals("HollowMind: NOTHING (SLEEPING)", s.typeJoined("/dli mind evaluate"));
        String inspect = s.typeJoined("/dli routine inspect");
        assertTrue(inspect.contains("Bed=BlockPos{x=-2, y=65, z=9}; uses=1;"), inspect);
        s.type("wake");
        // Waking puts the mind back into startup grace.
        assertEquals("HollowMind: NOTHING (STARTUP_GRACE)", s.typeJoined("/dli mind evaluate"));
    }

    @Test
    void forceStartsEachEncounterAndRemembersOnlyWithRecordMemory() {
        var s = HostSession.development();
        s.type("time set 18000");
        // Seeds a straight route so that predictive observation has a route to use.
        s.type("/dli routine debug_seed straight 8 3");
        assertTrue(s.typeJoined("/dli mind force predictive_observation").contains("reason=PREDICTIVE_OBSERVATION_SELECTED"));
        // Each forced encounter is stopped before the next one, since a second start is refused
        // while one runs.
        s.type("/dli stop");
        assertTrue(s.typeJoined("/dli mind force distant_observation").contains("reason=DISTANT_OBSERVATION_SELECTED"));
        s.type("/dli stop");
        // house builds around the player, giving building_scan a building; record_memory is what
        // lets this run reach history.
        house(s);
        assertTrue(s.typeJoined("/dli mind force building_scan record_memory")
                .contains("decision=BUILDING_SCAN, reason=ELIGIBLE_AND_SELECTED, startResult=SUCCESS"));
        assertNull(tickUntil(s, false, 2_000));
        // Moves inside the house to z=8.5, the row of the west and east windows, for window
        // observation.
        s.type("tp 0.5 ~ 8.5");
        assertTrue(s.typeJoined("/dli mind force window_observation").contains("reason=WINDOW_OBSERVATION_SELECTED"));
        s.type("/dli stop");
        String history = s.typeJoined("/dli mind history");
        // Only the building scan was forced with record_memory, so it is the only history entry.
        assertTrue(history.startsWith("Recent encounter history: 1/32") && history.contains("BUILDING_SCAN NATURAL_ENCOUNTER"), history);
    }

    @Test
    void memoryIsShownSetResetAndKeptAcrossARestart() {
        var s = HostSession.development();
        // Memory values set by hand, to be checked again after the restart below.
        s.type("/dli mind set player_familiarity 42");
        s.type("/dli mind set provocations 3");
        assertEquals("Recorded explicit development memory: RELOCATE", s.typeJoined("/dli mind set last_reaction relocate"));
        // The recorded reaction shows up in RELOCATE's weighting.
        assertTrue(s.typeJoined("/dli mind reaction_weights").contains("RELOCATE: base 30.0 × memory"));
        s.type("time set 18000");
        // A recorded forced encounter gives history one entry to carry across the restart.
        s.type("/dli mind force distant_observation record_memory");
        s.type("/dli stop");
        // stop logs out and saves; restart opens the same world folder again.
        s.stop();
        s = s.restart(true);
        String memory = s.typeJoined("/dli mind memory");
        assertTrue(memory.contains("Player Familiarity: 42.0/100; Provocations: 3") && memory.contains("Recent reactions: [RELOCATE]"), memory);
        String history = s.typeJoined("/dli mind history");
        assertTrue(history.startsWith("Recent encounter history: 1/32") && history.contains("DISTANT_OBSERVATION NATURAL_ENCOUNTER"), history);
        // Resetting history clears only the history; familiarity stays until the player memory is
        // reset.
        s.type("/dli mind memory reset history");
        assertTrue(s.typeJoined("/dli mind history").equals("Recent encounter history: 0/32"));
        assertTrue(s.typeJoined("/dli mind memory").contains("Player Familiarity: 42.0/100"));
        s.type("/dli mind memory reset player");
        assertTrue(s.typeJoined("/dli mind memory").contains("Player Familiarity: 0.0/100; Provocations: 0"));
    }

    @Test
    void everySelfCheckPassesOnTheRunningLevel() {
        var s = HostSession.development();
        List<String> lines = s.type("/dli mind test_all");
        // Any FAIL line fails the test, with every line in the message.
        assertTrue(lines.stream().noneMatch(line -> line.startsWith("FAIL")), String.join("\n", lines));
        long checks = lines.stream().filter(line -> line.startsWith("PASS")).count();
        // The German summary must count as many passes as there are PASS lines, and zero failures.
        assertTrue(lines.contains("HollowMind: " + checks + "/" + checks + " automatische Prüfungen bestanden; 0 fehlgeschlagen."));
    }

    @Test
    void walkingARouteAgainAndAgainIsLearnedPredictedAndReset() {
        var s = HostSession.development();
        // Six legs walk back and forth between x=44.5 and x=0.5 along z=0.5, ending at 0.5, then a
        // short walk to x=13.
        for (int leg = 0; leg < 6; leg++) s.type(leg % 2 == 0 ? "walk 44.5 0.5" : "walk 0.5 0.5");
        s.type("walk 13 0.5");
        String inspect = s.typeJoined("/dli routine inspect");
        assertTrue(inspect.contains("Cells=6/128; directed transitions=10/256"), inspect);
        assertTrue(s.typeJoined("/dli routine trace").contains("reason=ROUTE_PREDICTION_AVAILABLE"));
        // Even a teleport to the same spot breaks the route's continuity.
        s.type("tp ~ ~ ~");
        assertTrue(s.typeJoined("/dli routine inspect").contains("continuous current=null; previous=null"), "a teleport breaks the route");
        s.stop();
        s = s.restart(true);
        // The learned cells and transitions were saved and loaded again with the world.
        assertTrue(s.typeJoined("/dli routine inspect").contains("Cells=6/128; directed transitions=10/256"));
        assertTrue(s.typeJoined("/dli routine debug on").startsWith("Routine debug on"));
        // Seeding on top of the learned route raises the counts to 9 cells and 16 transitions.
        assertTrue(s.typeJoined("/dli routine debug_seed straight 4 2").contains("cells=9; directed transitions=16;"));
        s.type("time set 18000");
        s.type("/dli mind force distant_observation");
        // Reset is refused while an encounter is running.
        assertEquals("Stop the active encounter with /dli stop before resetting routine memory.", s.typeJoined("/dli routine reset"));
        s.type("/dli stop");
        s.type("/dli routine reset");
        // After reset both counts are zero, while the capacities of 128 and 256 stay.
        assertTrue(s.typeJoined("/dli routine inspect").contains("Cells=0/128; directed transitions=0/256"));
        assertEquals("Routine debug off", s.typeJoined("/dli routine debug off"));
    }
}
