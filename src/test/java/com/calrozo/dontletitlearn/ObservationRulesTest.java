/*
 * Checks the rules the observation jobs depend on, driven through typed `/dli` commands on a
 * development session. The first test forces two Building Scan reactions before the scan reacts
 * and shows that only the last one counts and that no later choice is taken. The second test
 * starts a Distant Observation and shows that every other observation or debug start is refused
 * while it runs. It then stops that encounter and shows that a Building Scan started afterwards
 * holds the slot in turn. `buildingScan` and `tickUntil` come from `ObservationJobsTest`.
 */
package com.calrozo.dontletitlearn;

import static com.calrozo.dontletitlearn.ObservationJobsTest.buildingScan;
import static com.calrozo.dontletitlearn.ObservationJobsTest.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrozo.dontletitlearn.engine.encounter.EncounterManager;
import com.calrozo.dontletitlearn.engine.encounter.EncounterType;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanPhase;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanReaction;

import org.junit.jupiter.api.Test;

/** The rules the observation jobs rest on: one forced reaction a selection, one encounter at a time. */
class ObservationRulesTest {
    /**
     * The same reply covers two different refusals: no Building Scan is running, or its reaction
     * has already started. Both tests assert this one text for both cases.
     */
    private static final String REFUSED = "Start a Building Scan first; its reaction must not already be running.";

    @Test
    void theLastForcedReactionIsPlayedAndNoneIsForcedOnceOneWasChosen() {
        var session = HostSession.development();
        ObservationJobsTest.buildHouse(session);
        session.type("/dli test_building_scan");
        var scan = buildingScan(session);
        session.type("/dli building reaction flash");
        session.type("/dli building reaction nothing");
        // Two choices are typed before the scan reaches `REACTING`, so the later `NOTHING`
        // overwrites `flash`. The scan is given up to 150 ticks to reach that phase.
        assertTrue(tickUntil(session, () -> scan.phase() == BuildingScanPhase.REACTING, 150));
        assertEquals(BuildingScanReaction.NOTHING, scan.selectedReaction());
        // Once the reaction is running, a new choice is refused and `NOTHING` stays selected.
        assertEquals(REFUSED, session.typeJoined("/dli building reaction flash"));
        // NOTHING hands back to the scan; the reaction already chosen still refuses a new one.
        assertTrue(tickUntil(session, () -> scan.phase() == BuildingScanPhase.PLAYER_NOTICED, 60));
        assertEquals(REFUSED, session.typeJoined("/dli building reaction approach"));
        // The count is 1 because only the choice that was played counts as a selection; the
        // overwritten and the refused commands are not counted.
        assertEquals(1, scan.reactionSelections());
    }

    @Test
    void noObservationStartsWhileAnotherEncounterRuns() {
        var session = HostSession.development();
        session.type("time set night");
        ObservationJobsTest.buildHouse(session);
        session.type("/dli test_distant_observation");
        assertEquals(EncounterType.DISTANT_OBSERVATION, EncounterManager.INSTANCE.activeFor(session.host.player().m_20148_()).type());
        // Only the start of the reply is checked, since the text after "could not start." is not
        // part of the rule.
        assertTrue(session.typeJoined("/dli test_building_scan").startsWith("Building Scan could not start."));
        assertEquals(REFUSED, session.typeJoined("/dli building reaction flash"));
        // Starting the same kind again also counts as a conflict, not as a restart.
        assertEquals("Distant Observation: CONFLICTING_ENCOUNTER (MANUAL_DEBUG; no learning)", session.typeJoined("/dli test_distant_observation"));
        assertEquals("Window Observation: CONFLICTING_ENCOUNTER (MANUAL_DEBUG; no learning)", session.typeJoined("/dli test_window_observation"));
        assertTrue(session.typeJoined("/dli test_predictive_observation").endsWith("Predictive Observation: ACTIVE_ENCOUNTER; MANUAL_DEBUG, no learning"));
        assertEquals("An encounter is already running. Use /dli debug stop before another test.", session.typeJoined("/dli debug approach_test"));
        session.type("/dli stop");
        // After the stop, this Building Scan takes the free slot, so the exit command below finds
        // no observation and Distant Observation is refused again.
        session.type("/dli test_building_scan");
        assertEquals("No active observation before exit. Start /dli test_distant_observation first.",
                session.typeJoined("/dli observation face_intensity 0.5"));
        assertEquals("Distant Observation: CONFLICTING_ENCOUNTER (MANUAL_DEBUG; no learning)", session.typeJoined("/dli test_distant_observation"));
    }
}
