/*
 * Checks the gates the mind reads from the world, and what an interrupted autonomous encounter
 * leaves behind. The first test walks through the startup grace, a dimension change and an
 * ineligible dimension. The second stops the session in the middle of an encounter and restarts on
 * the same world. It then expects a CANCELLED history entry and a cooldown that still blocks.
 */
package com.calrozo.dontletitlearn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrozo.dontletitlearn.engine.encounter.EncounterOrigin;

import org.junit.jupiter.api.Test;

/** The gates the mind reads from the running world, and what an interrupted encounter leaves in memory. */
class MindRulesTest {
    @Test
    void joinGraceDimensionChangeAndTheDimensionGateTheMind() {
        var s = HostSession.development();
        s.type("time set 18000");
        assertEquals("HollowMind: NOTHING (STARTUP_GRACE)", s.typeJoined("/dli mind evaluate"));
        // 1,600 ticks is 80 s, the full normal grace of 1m 20s.
        s.host.tick(1600);
        assertNotEquals("HollowMind: NOTHING (STARTUP_GRACE)", s.typeJoined("/dli mind evaluate"));
        // Right after the teleport the change itself blocks; once settled, the nether is refused
        // as a world.
        s.type("tp the_nether 0.5 65 0.5");
        assertEquals("HollowMind: NOTHING (CHANGING_DIMENSION)", s.typeJoined("/dli mind evaluate"));
        s.host.tick(20);
        assertEquals("HollowMind: NOTHING (WORLD_NOT_ELIGIBLE)", s.typeJoined("/dli mind evaluate"));
        // Back in the overworld, the grace runs again from the start.
        s.type("tp overworld 0.5 65 0.5");
        s.host.tick(20);
        assertEquals("HollowMind: NOTHING (STARTUP_GRACE)", s.typeJoined("/dli mind evaluate"), "grace starts again");
    }

    @Test
    void anInterruptedAutonomousEncounterIsRecordedCancelledAndItsCooldownOutlivesARestart() {
        var s = HostSession.development();
        s.type("/dli mind test_mode on");
        assertEquals(EncounterOrigin.AUTONOMOUS, MindJobsTest.tickUntilStartedAtNight(s, 12_000).origin());
        s.stop();
        s = s.restart(true);
        String history = s.typeJoined("/dli mind history");
        assertTrue(history.startsWith("Recent encounter history: 1/32") && history.contains(" AUTONOMOUS ")
                && history.contains(" CANCELLED "), history);
        String status = s.typeJoined("/dli mind status");
        // A cancelled encounter leaves familiarity at 0.0.
        assertTrue(status.contains("Last encounter result: CANCELLED") && status.contains("Player Familiarity: 0.0/100"), status);
        s.type("/dli mind test_mode on");
        s.type("time set 18000");
        s.host.tick(100);
        // Past the grace at night, only the cancelled run's cooldown still blocks.
        assertEquals("HollowMind: NOTHING (ENCOUNTER_COOLDOWN)", s.typeJoined("/dli mind evaluate"));
    }
}
