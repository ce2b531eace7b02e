/*
 * Builds an ordered table of named self-checks for learned player routines, route prediction
 * gates, the debug snapshot cache, encounter weighting, prediction waits and encounter memory
 * sessions. Each check builds its own fresh memory, cache or state objects, so no check depends on
 * another's leftovers. Each check drives the objects through a scripted sequence of visits, ticks
 * and saves, and asserts on the results with require, which throws AssertionError with a
 * descriptive message on the first failed condition. A passing check returns a short summary
 * string. The route and c helpers lay out cells along the x axis at z = 0.
 */
package com.calrozo.dontletitlearn.engine.mind;

import com.calrozo.dontletitlearn.engine.encounter.EncounterOrigin;
import com.calrozo.dontletitlearn.engine.encounter.EncounterStopReason;
import com.calrozo.dontletitlearn.engine.encounter.EncounterType;
import com.calrozo.dontletitlearn.engine.encounter.predictive.PredictionWait;
import com.calrozo.dontletitlearn.engine.mind.routine.DebugPredictionSnapshots;
import com.calrozo.dontletitlearn.engine.mind.routine.PlayerRoutineMemory;
import com.calrozo.dontletitlearn.engine.mind.routine.RouteCell;
import com.calrozo.dontletitlearn.engine.mind.routine.RoutineAnchors;
import com.calrozo.dontletitlearn.engine.mind.routine.RoutineConfig;
import com.calrozo.dontletitlearn.engine.mind.routine.RoutineDebugSeeder;
import com.calrozo.dontletitlearn.engine.mind.routine.RoutinePredictor;
import com.calrozo.dontletitlearn.engine.mind.routine.RoutineSampler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Deterministic server-side checks for learned routines and prediction gates. */
public final class RoutineSelfTest {
    private RoutineSelfTest() {}

    /**
     * Returns check names mapped to functions that produce the pass summary; the LinkedHashMap
     * keeps the insertion order for whoever iterates it. Every lambda here ignores its ServerLevel
     * argument, so the checks run on in-memory objects only.
     */
    public static Map<String, Function<ServerLevel, String>> checks() {
        Map<String, Function<ServerLevel, String>> tests = new LinkedHashMap<>();
        tests.put("routine_quantization", level -> quantization());
        tests.put("routine_directed_counts", level -> directed());
        tests.put("routine_minimum_and_chain", level -> chain());
        tests.put("routine_confidence_and_recency", level -> confidence());
        tests.put("routine_direction_and_cycles", level -> direction());
        tests.put("routine_bounds_and_eviction", level -> bounds());
        tests.put("routine_teleport_and_spectator", level -> eligibility());
        tests.put("routine_persistence_and_old_saves", level -> persistence());
        tests.put("routine_isolation_and_reset", level -> isolation());
        tests.put("routine_occupancy_entrances_bed", level -> anchors());
        tests.put("predictive_weights_and_modifiers", level -> weights());
        tests.put("predictive_anti_repeat", level -> repetition());
        tests.put("predictive_wait_match_miss", level -> waiting());
        tests.put("predictive_success_once", level -> success());
        tests.put("predictive_miss_and_cancel", level -> miss());
        tests.put("predictive_manual_no_learning", level -> manual());
        tests.put("routine_bidirectional_straight_regression", level -> bidirectional());
        tests.put("routine_saved_test_line_regression", level -> savedLine());
        tests.put("routine_specific_prediction_gates", level -> specificGates());
        tests.put("routine_forward_branch_denominator", level -> forwardBranches());
        tests.put("routine_continuous_movement_direction_age", level -> movingDirection());
        tests.put("routine_real_debug_seeder", level -> seeder());
        tests.put("routine_debug_snapshot_grace", level -> snapshotGrace());
        tests.put("routine_debug_snapshot_origin_isolation", level -> snapshotIsolation());
        tests.put("routine_debug_snapshot_latest_live_wins", level -> snapshotLatest());
        return tests;
    }

    /**
     * Seeds a five-cell line with four observations per edge at tick 100 and records a snapshot at
     * that tick. At tick 468 the live prediction has expired (368 ticks old, beyond the 200-tick
     * live limit), but a MANUAL_DEBUG selection must fall back to the snapshot and report its age
     * as 368 ticks, shown as 18.4s.
     */
    private static String snapshotGrace() {
        DebugPredictionSnapshots cache = new DebugPredictionSnapshots();
        PlayerRoutineMemory m = new PlayerRoutineMemory();
        UUID player = UUID.randomUUID();
        RoutineDebugSeeder.straight(m, c(1), 1, 0, 5, 4, 100L);
        // Captures the saved form so the test can later prove that selecting a snapshot writes
        // nothing into persistent routine data.
        CompoundTag before = m.save();
        cache.observe(player, m.current(), m.predict(100L), 100L);

        PlayerRoutineMemory.Prediction live = m.predict(468L);
        DebugPredictionSnapshots.Selection chosen = cache.select(player, m.current(), live, 468L, EncounterOrigin.MANUAL_DEBUG);
        require(live.reason().equals("DIRECTION_CONTEXT_EXPIRED") && chosen.usingSnapshot()
                && chosen.prediction().available() && chosen.snapshotAge() == 368L
                && chosen.snapshotStatus().equals("AVAILABLE"), "18.4-second-old real prediction usable only through developer snapshot");
        // lastMovement must still read 100, so reading through the cache must not refresh the live
        // direction clock.
        require(chosen.lines().stream().anyMatch(s -> s.contains("18.4s"))
                && chosen.lines().stream().anyMatch(s -> s.contains("DEBUG_SNAPSHOT"))
                && m.save().equals(before) && m.lastMovement() == 100L,
                "Diagnostics explicit; counts, persistence and live direction clock untouched");

        // This select at tick 900 (age 800) must not renew the snapshot. At 1300 its age is 1200
        // ticks (60 seconds), which the assertion requires to be reported as EXPIRED and not used.
        cache.select(player, m.current(), m.predict(900L), 900L, EncounterOrigin.MANUAL_DEBUG);
        DebugPredictionSnapshots.Selection expired = cache.select(player, m.current(), m.predict(1300L), 1300L, EncounterOrigin.MANUAL_DEBUG);
        require(!expired.usingSnapshot() && !expired.prediction().available()
                && expired.snapshotStatus().equals("EXPIRED"), "Expires at 60 seconds; using stale snapshot never renews grace");
        return "200-tick live expiry retained; explicit 60-second debug grace, no persistent writes";
    }

    /**
     * Uses a live prediction taken at tick 400, 300 ticks after seeding and therefore past the
     * 200-tick live limit, while the snapshot from tick 100 is still within its grace period.
     */
    private static String snapshotIsolation() {
        DebugPredictionSnapshots cache = new DebugPredictionSnapshots();
        PlayerRoutineMemory m = new PlayerRoutineMemory();
        UUID player = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        RoutineDebugSeeder.straight(m, c(1), 1, 0, 5, 4, 100L);
        cache.observe(player, m.current(), m.predict(100L), 100L);
        PlayerRoutineMemory.Prediction live = m.predict(400L);

        // For both production origins the cache must report the snapshot as AVAILABLE yet refuse
        // to use it, so the unavailable live prediction is what comes back.
        for (EncounterOrigin origin : List.of(EncounterOrigin.AUTONOMOUS, EncounterOrigin.NATURAL_ENCOUNTER)) {
            DebugPredictionSnapshots.Selection selected = cache.select(player, m.current(), live, 400L, origin);
            require(!selected.usingSnapshot() && !selected.prediction().available()
                    && selected.snapshotStatus().equals("AVAILABLE"),
                    "Production origins cannot use an otherwise available debug snapshot");
        }
        // The selection records its provenance: allowedFor accepts MANUAL_DEBUG only, so a
        // snapshot-backed selection cannot be passed on to an origin that records history.
        DebugPredictionSnapshots.Selection manual = cache.select(player, m.current(), live, 400L, EncounterOrigin.MANUAL_DEBUG);
        require(manual.usingSnapshot() && !manual.allowedFor(EncounterOrigin.AUTONOMOUS)
                && !manual.allowedFor(EncounterOrigin.NATURAL_ENCOUNTER)
                && manual.allowedFor(EncounterOrigin.MANUAL_DEBUG), "Snapshot provenance blocks accidental reuse for a recording origin");

        require(!cache.select(other, m.current(), live, 400L, EncounterOrigin.MANUAL_DEBUG).usingSnapshot(),
                "Different UUID cannot borrow another player's snapshot");
        // Per-player clear must leave the status MISSING for that UUID. The later no-argument
        // clear empties the cache for every player, even right after a fresh observe.
        cache.clear(player);
        require(cache.select(player, m.current(), live, 400L, EncounterOrigin.MANUAL_DEBUG)
                .snapshotStatus().equals("MISSING"), "Routine/lifecycle reset removes snapshot");
        cache.observe(player, m.current(), m.predict(100L), 400L);
        cache.clear();
        require(!cache.select(player, m.current(), live, 401L, EncounterOrigin.MANUAL_DEBUG).usingSnapshot(),
                "Server shutdown removes session cache");
        return "UUID isolation, reset/shutdown cleanup, autonomous and recorded origins stay live";
    }

    /**
     * Proves that select also stores an available live prediction as the newest snapshot,
     * replacing the older one observed at tick 100.
     */
    private static String snapshotLatest() {
        DebugPredictionSnapshots cache = new DebugPredictionSnapshots();
        PlayerRoutineMemory m = new PlayerRoutineMemory();
        UUID player = UUID.randomUUID();
        List<RouteCell> line = RoutineDebugSeeder.straight(m, c(1), 1, 0, 5, 4, 100L);
        cache.observe(player, m.current(), m.predict(100L), 100L);

        // Reverses the context to line index 4 toward index 3, so the live route at tick 500 runs
        // back over c(2), c(1), c(0) instead of matching the tick-100 snapshot.
        m.establishDirection(line.get(4), line.get(3), 500L);
        PlayerRoutineMemory.Prediction live = m.predict(500L);
        DebugPredictionSnapshots.Selection selected = cache.select(
                player, m.current(), live, 500L, EncounterOrigin.MANUAL_DEBUG);
        require(!selected.usingSnapshot()
                && selected.prediction().cells().equals(List.of(c(2), c(1), c(0))),
                "Fresh live direction always wins over old opposite-direction snapshot");

        // At tick 701 the live prediction is 201 ticks old and has expired. The snapshot stored at
        // 500 must serve it with age 201, and it keeps current c(3), the cell it was taken at, not
        // whatever cell the player now occupies.
        DebugPredictionSnapshots.Selection stale = cache.select(
                player, m.current(), m.predict(701L), 701L, EncounterOrigin.MANUAL_DEBUG);
        require(stale.usingSnapshot() && stale.snapshotAge() == 201L
                && stale.current().equals(c(3))
                && stale.prediction().cells().equals(live.cells()),
                "Snapshot holds latest real route and its original geometry anchor");

        // Tick 49 is earlier than the stored snapshot time, so the negative age must be rejected
        // instead of being treated as fresh.
        require(!cache.select(player, m.current(), m.predict(49L), 49L,
                        EncounterOrigin.MANUAL_DEBUG).usingSnapshot(),
                "Clock rollback cannot reuse stale session context");
        return "Live wins, latest valid snapshot replaces old route, geometry anchor preserved";
    }

    /** A straight A-B-C-D-E line learns both directions with four observations each. */
    private static String bidirectional() {
        // Each of the four interior edges is checked in both directions, eight directed edges in
        // total, each at count 4.
        PlayerRoutineMemory m = new PlayerRoutineMemory();
        List<RouteCell> line = RoutineDebugSeeder.straight(m, c(1), 1, 0, 5, 4, 100L);
        for (int i = 1; i < line.size(); i++) {
            require(m.usage(line.get(i - 1), line.get(i)).count() == 4
                    && m.usage(line.get(i), line.get(i - 1)).count() == 4, "Exactly four observations each way");
        }
        // From current c(1) the outgoing scores are 4 toward c(2) and 4 back toward c(0). The
        // assertion requires the all-outgoing total to be 8 but the forward score to be 4, giving
        // confidence 4/4 = 1.0.
        RoutinePredictor.Trace forward = m.trace(100L);
        require(forward.prediction().cells().equals(List.of(c(2), c(3), c(4)))
                && forward.prediction().confidence() == 1.0, "A->B predicts C,D,E, never A");
        require(forward.steps().get(0).allOutgoingScore() == 8.0
                && forward.steps().get(0).forwardScore() == 4.0, "Backtrack excluded from denominator, not just candidate selection");
        m.establishDirection(c(4), c(3), 100L);
        require(m.predict(100L).cells().equals(List.of(c(2), c(1), c(0)))
                && m.predict(100L).confidence() == 1.0, "E->D predicts C,B,A");
        return "A<->B<->C<->D<->E, count 4 every direction, both continuations confidence 1";
    }

    /** A saved ten-cell distribution is a dead-end line, not a cycle. */
    private static String savedLine() {
        // Ten cells in a line give 9 adjacent pairs, learned in both directions, so 18 directed
        // transitions at count 3 each.
        PlayerRoutineMemory m = new PlayerRoutineMemory();
        RoutineDebugSeeder.straight(m, new RouteCell(67, -102), 0, 1, 10, 3, 180072L);
        require(m.cellCount() == 10 && m.transitionCount() == 18, "Saved test topology reproduced");
        // Context pointing from (67,-102) toward (67,-103) ends at the line's last cell. The trace
        // must report deltaZ -1 and ONLY_BACKTRACK_AVAILABLE, with the first candidate marked
        // BACKTRACK.
        m.establishDirection(new RouteCell(67, -102), new RouteCell(67, -103), 180072L);
        RoutinePredictor.Trace endpoint = m.trace(180072L);
        require(endpoint.deltaZ() == -1 && endpoint.prediction().reason().equals("ONLY_BACKTRACK_AVAILABLE")
                && endpoint.steps().get(0).candidates().get(0).status().equals("BACKTRACK"),
                "Reported context is a real learned endpoint, not unknown route");
        m.establishDirection(new RouteCell(67, -99), new RouteCell(67, -100), 180072L);
        require(m.predict(180072L).cells().equals(List.of(new RouteCell(67, -101), new RouteCell(67, -102), new RouteCell(67, -103)))
                && m.predict(180072L).confidence() == 1.0, "Interior predicts along same recorded line at minimum usage 3");
        // 180273 minus 180072 is 201 ticks, one past the 200-tick direction window, so the reason
        // must be the explicit expiry code.
        require(m.predict(180273L).reason().equals("DIRECTION_CONTEXT_EXPIRED"), "10-second gate diagnosed explicitly");
        return "Saved line's 18 edges at count 3: interior valid, endpoint and expired direction distinct";
    }

    /**
     * Walks the rejection reasons in order: no baseline, a baseline without a previous cell, edges
     * below the minimum count, too few future cells, and no outgoing edge.
     */
    private static String specificGates() {
        PlayerRoutineMemory m = new PlayerRoutineMemory();
        require(m.predict(100L).reason().equals("ROUTE_DISCONTINUITY"), "Missing session baseline");
        m.baseline(c(0));
        require(m.predict(100L).reason().equals("NO_PREVIOUS_CELL"), "Missing incoming direction");
        // Count 2 is below the three-observation minimum proven in chain, so the edges exist but
        // the gate must name MIN_USAGE_NOT_MET.
        RoutineDebugSeeder.straight(m, c(1), 1, 0, 5, 2, 100L);
        require(m.predict(100L).reason().equals("MIN_USAGE_NOT_MET"), "Stored but unlearned forward edge");
        PlayerRoutineMemory shortRoute = new PlayerRoutineMemory();
        // A three-cell line leaves a single cell ahead of the current one, and the lookahead needs
        // at least two.
        RoutineDebugSeeder.straight(shortRoute, c(1), 1, 0, 3, 3, 100L);
        require(shortRoute.predict(100L).reason().equals("LOOKAHEAD_TOO_SHORT"), "Only one future cell");
        PlayerRoutineMemory oneWay = new PlayerRoutineMemory();
        // Three passes of c(0) to c(1) leave c(1) as current with no edge leaving it, so no
        // continuation exists.
        for (int r = 0; r < 3; r++) {
            oneWay.baseline(c(0));
            oneWay.visit(c(1), 100L);
        }
        require(oneWay.predict(100L).reason().equals("NO_CONTINUATION"), "Dead end with no outgoing edge");
        return "Specific gates preserve stored knowledge and explain rejection";
    }

    private static String forwardBranches() {
        PlayerRoutineMemory m = new PlayerRoutineMemory();
        // Each edge of the line is learned eight times in both directions, so c(1) back to c(0)
        // already starts at 8.
        RoutineDebugSeeder.straight(m, c(1), 1, 0, 5, 8, 100L);
        // Heavy reverse traffic must remain outside this forward-only score.
        for (int r = 0; r < 100; r++) {
            m.baseline(c(1));
            m.visit(c(0), 100L);
        }
        // One unlearned forward alternative is still real competition.
        for (int r = 0; r < 2; r++) {
            m.baseline(c(1));
            m.visit(new RouteCell(1, 1), 100L);
        }
        m.establishDirection(c(0), c(1), 100L);
        // After the loop the reverse edge from c(1) holds 8 + 100 = 108. Only the forward edges
        // count, 8 toward c(2) and 2 toward (1,1), giving 8/10 = 0.8.
        require(Math.abs(m.predict(100L).confidence() - 0.8) < 1.0E-5, "8/(8+2), never 8/(8+2+108)");

        // An equally strong learned forward branch remains ambiguous.
        for (int r = 0; r < 6; r++) {
            m.baseline(c(1));
            m.visit(new RouteCell(1, 1), 100L);
        }
        m.establishDirection(c(0), c(1), 100L);
        require(m.predict(100L).reason().equals("AMBIGUOUS_FORWARD_BRANCH")
                && m.predict(100L).confidence() == 0.5, "Real forward ambiguity remains rejected at unchanged .55");
        return "Reverse popularity irrelevant; unlearned and learned forward branches still compete";
    }

    /**
     * Movement inside an unchanged cell refreshes the direction clock without adding counts;
     * movement age is therefore independent from the last cell-change age.
     */
    private static String movingDirection() {
        // Tick 310 is 210 ticks after seeding, so without the refresh the direction context would
        // already have expired.
        PlayerRoutineMemory m = new PlayerRoutineMemory();
        RoutineDebugSeeder.straight(m, c(1), 1, 0, 5, 4, 100L);
        CompoundTag before = m.save();
        // Stays in the current cell, so the visit must refresh the timestamp while leaving the
        // saved tag byte-for-byte equal.
        m.visit(c(1), 310L); // An observed unchanged-cell tick, not a synthetic counter event.
        require(m.predict(310L).available() && m.save().equals(before), "Natural movement inside same cell refreshes direction without counts");
        // 511 minus 310 is 201 ticks with no further movement, just past the limit.
        require(m.predict(511L).reason().equals("DIRECTION_CONTEXT_EXPIRED"), "Actual inactivity still expires at unchanged 200 ticks");
        return "Motion age differs from last cell-change age; stationary data never fabricated";
    }

    /**
     * Seeds through a full HollowMindState. This proves the seeder touches only the routine, and
     * that a save and load round trip still predicts.
     */
    private static String seeder() {
        HollowMindState state = new HollowMindState();
        List<RouteCell> line = RoutineDebugSeeder.straight(state.routine(), new RouteCell(67, -103), 0, -1, 10, 4, 100L);
        require(state.routine().cellCount() == 10 && state.routine().transitionCount() == 18, "Real 10-cell / 18-edge memory");
        for (int i = 1; i < line.size(); i++) {
            require(state.routine().usage(line.get(i - 1), line.get(i)).count() == 4
                    && state.routine().usage(line.get(i), line.get(i - 1)).count() == 4, "Context doesn't add a fifth usage");
        }
        PlayerRoutineMemory loaded = PlayerRoutineMemory.load(state.routine().save());
        // Loaded memory has no session context, so direction is set explicitly before predicting
        // at tick 120.
        loaded.establishDirection(line.get(0), line.get(1), 120L);
        require(loaded.predict(120L).available() && state.playerMemory().familiarity() == 0.0
                && state.history().records().isEmpty(), "Persistence and real predictor, no fake Prediction or other memory");
        return "Seeder trains same production counters and leaves behavioral history/familiarity alone";
    }

    /**
     * Cell on the x axis at z = 0, so consecutive x values are adjacent cells in a straight line.
     */
    private static RouteCell c(int x) {
        return new RouteCell(x, 0);
    }

    /**
     * Throws instead of returning false, so the first broken expectation aborts the check with its
     * message.
     */
    private static void require(boolean pass, String message) {
        if (!pass) {
            throw new AssertionError(message);
        }
    }

    /**
     * Each pass starts from baseline c(-1) and visits c(0) through c(4), adding one count to each
     * of the five edges from c(-1) to c(4). The trailing baseline and visit add one more count to
     * c(-1)->c(0) and leave current c(0), entered from c(-1), so predictions look forward over
     * c(1) to c(4).
     */
    private static void route(PlayerRoutineMemory m, int count, long now) {
        for (int r = 0; r < count; r++) {
            m.baseline(c(-1));
            for (int x = 0; x <= 4; x++) {
                m.visit(c(x), now);
            }
        }
        m.baseline(c(-1));
        m.visit(c(0), now);
    }

    private static String quantization() {
        // Cells are 8 blocks wide: 103/8 = 12.875 floors to 12 and 217/8 = 27.125 floors to 27,
        // and Y has no effect.
        require(RouteCell.at(new Vec3(103.0, 200.0, 217.0)).equals(new RouteCell(12, 27)), "8x8 ignores Y");
        // -0.01/8 floors to -1 and -8.01/8 = -1.001 floors to -2, where truncation would give 0
        // and -1.
        require(RouteCell.at(new Vec3(-0.01, -20.0, -8.01)).equals(new RouteCell(-1, -2)), "Negative coordinates floor, never truncate");
        return "Positive and negative cell boundaries";
    }

    private static String directed() {
        PlayerRoutineMemory m = new PlayerRoutineMemory();
        m.baseline(c(0));
        // Tick 20 counts c(0)->c(1). Tick 40 stays in c(1) and must add nothing. Tick 60 counts
        // c(1)->c(0), and tick 80 counts c(0)->c(1) again, giving 2 and 1.
        m.visit(c(1), 20L);
        m.visit(c(1), 40L);
        m.visit(c(0), 60L);
        m.visit(c(1), 80L);
        require(m.usage(c(0), c(1)).count() == 2 && m.usage(c(1), c(0)).count() == 1, "Directed, no stationary increments");
        return "A->B and B->A separate";
    }

    private static String chain() {
        PlayerRoutineMemory m = new PlayerRoutineMemory();
        // Two passes give count 2 per edge, one short of the minimum. A third pass reaches 3 and
        // unlocks the four-cell chain c(1) to c(4) at confidence 1.0.
        route(m, 2, 100L);
        require(!m.predict(100L).available(), "Two observations insufficient");
        route(m, 1, 100L);
        PlayerRoutineMemory.Prediction p = m.predict(100L);
        require(p.available() && p.cells().equals(List.of(c(1), c(2), c(3), c(4))) && p.confidence() == 1.0, "Learned lookahead 2-4");
        return "Three observations; bounded four-cell chain";
    }

    private static String confidence() {
        PlayerRoutineMemory m = new PlayerRoutineMemory();
        // Eight route passes give c(0)->c(1) a count of 8. Two unlearned side visits to (0,1)
        // still enter the denominator: 8/(8+2) = 0.8.
        route(m, 8, 100L);
        for (int i = 0; i < 2; i++) {
            m.baseline(c(0));
            m.visit(new RouteCell(0, 1), 100L);
        }
        m.baseline(c(-1));
        m.visit(c(0), 100L);
        require(Math.abs(m.predict(100L).confidence() - 0.8) < 1.0E-5, "8/10 ratio includes unlearned alternative");

        // Three and three learned forward branches split evenly, so the prediction is withheld as
        // AMBIGUOUS_FORWARD_BRANCH.
        PlayerRoutineMemory split = new PlayerRoutineMemory();
        route(split, 3, 100L);
        for (int i = 0; i < 3; i++) {
            split.baseline(c(0));
            split.visit(new RouteCell(0, 1), 100L);
        }
        split.baseline(c(-1));
        split.visit(c(0), 100L);
        require(!split.predict(100L).available() && split.predict(100L).reason().equals("AMBIGUOUS_FORWARD_BRANCH"),
                "Ambiguous learned alternatives remain ineligible");

        // Equal counts of 3, but the main route was recorded at tick 0 and the side branch at
        // 720000. The outgoing ranking at 720000 must put the recent branch first.
        PlayerRoutineMemory recent = new PlayerRoutineMemory();
        route(recent, 3, 0L);
        for (int i = 0; i < 3; i++) {
            recent.baseline(c(0));
            recent.visit(new RouteCell(0, 1), 720000L);
        }
        recent.baseline(c(-1));
        recent.visit(c(0), 720000L);
        require(recent.outgoing(c(0), 720000L).get(0).to().equals(new RouteCell(0, 1)), "Recent equal-frequency route wins");
        return "Raw split and recency-weighted ranking";
    }

    private static String direction() {
        PlayerRoutineMemory m = new PlayerRoutineMemory();
        // Three trips from c(0) back to c(-1) make the reverse edge learned. Because the current
        // context arrived from c(-1), the prediction must still exclude it and stay within four
        // cells.
        route(m, 4, 100L);
        for (int i = 0; i < 3; i++) {
            m.baseline(c(0));
            m.visit(c(-1), 100L);
        }
        m.baseline(c(-1));
        m.visit(c(0), 100L);
        PlayerRoutineMemory.Prediction p = m.predict(100L);
        require(!p.cells().contains(c(-1)) && p.cells().size() <= 4, "No reverse prediction or cycle");
        return "Recent heading excludes reverse";
    }

    private static String bounds() {
        PlayerRoutineMemory m = new PlayerRoutineMemory();
        // Twenty route passes make the six cells from c(-1) to c(4) heavily used at tick 0. The
        // following loop adds 210 single-use edges from c(10) to c(220), far more than the
        // 128-cell cap, and the old frequent edge c(1)->c(2) must survive eviction.
        route(m, 20, 0L);
        for (int i = 10; i < 220; i++) {
            m.baseline(c(i));
            m.visit(c(i + 1), 72000L);
        }
        require(m.cellCount() <= 128 && m.transitionCount() <= 256 && m.usage(c(1), c(2)) != null, "Frequent old route survives low-frequency exploration");
        PlayerRoutineMemory dense = new PlayerRoutineMemory();
        // 20 cells with every ordered pair i != j gives 380 directed edges, so the 256-edge cap is
        // hit while cells stay at 20.
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 20; j++) {
                if (i != j) {
                    dense.baseline(c(i));
                    dense.visit(c(j), 100L);
                }
            }
        }
        require(dense.transitionCount() == 256 && dense.cellCount() <= 128, "Transition cap independently reached");
        return "128 cells / 256 edges with deterministic retention";
    }

    private static String eligibility() {
        // Each call varies the flags of the eligibility check; the failure messages name the
        // condition each case must reject.
        require(!RoutineSampler.eligible(true, true, false, true, true, true, false), "Spectator rejected");
        require(!RoutineSampler.eligible(true, false, true, true, true, true, false), "Flying rejected");
        require(!RoutineSampler.eligible(true, false, false, true, true, false, false), "Cave rejected");
        // A move out to x = 100 is tested against a limit of 24 and must count as discontinuous.
        require(!RoutineSampler.continuous(Vec3.f_82478_, new Vec3(100.0, 0.0, 0.0), 24.0), "Jump rejected");
        PlayerRoutineMemory m = new PlayerRoutineMemory();
        m.baseline(c(0));
        // breakContinuity between the two baselines means no c(0)->c(100) edge may form, and
        // previous restarts at c(100).
        m.breakContinuity();
        m.baseline(c(100));
        m.visit(c(101), 100L);
        require(m.usage(c(0), c(100)) == null && m.previous().equals(c(100)), "Teleport restarts baseline without joining routes");
        return "Eligibility plus discontinuity";
    }

    private static String persistence() {
        PlayerRoutineMemory m = new PlayerRoutineMemory();
        route(m, 4, 100L);
        // Records one bed use and one attempted and matched prediction, so the save carries
        // counters and anchors besides the route.
        m.anchors().sleep(new BlockPos(1, 2, 3), 100L);
        m.attemptedPrediction();
        m.matchedPrediction();
        PlayerRoutineMemory n = PlayerRoutineMemory.load(m.save());
        // current must be null after load, so a reloaded player needs real movement before a
        // prediction is possible.
        require(n.current() == null && n.usage(c(1), c(2)).count() == 4 && n.matched() == 1 && n.anchors().bedUses() == 1, "Evidence and anchors retained; no stale session continuity");
        n.baseline(c(-1));
        n.visit(c(0), 120L);
        require(n.predict(120L).available(), "Prediction restored after actual travel");
        // An empty tag stands in for a save without routine data and must load as an empty
        // routine.
        require(HollowMindState.load(new CompoundTag()).routine().cellCount() == 0, "Old saves empty default");
        return "NBT roundtrip and v0.1-v0.4 defaults";
    }

    private static String isolation() {
        HollowMindData data = new HollowMindData();
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        // Teaches player a's routine and sets a's familiarity. b's state must stay at zero, and
        // resetRoutine on a must clear the routine but keep familiarity 50.
        route(data.state(a).routine(), 3, 100L);
        data.state(a).playerMemory().setFamiliarity(50.0);
        require(data.state(b).routine().cellCount() == 0 && data.state(b).playerMemory().familiarity() == 0.0, "UUID isolation");
        data.state(a).resetRoutine();
        require(data.state(a).routine().cellCount() == 0 && data.state(a).playerMemory().familiarity() == 50.0, "Routine-only reset");
        // Round trips the whole per-UUID container through its save method before checking both
        // players again.
        HollowMindData loaded = HollowMindData.load(data.m_7176_(new CompoundTag()));
        require(loaded.state(a).playerMemory().familiarity() == 50.0 && loaded.state(b).routine().cellCount() == 0, "SavedData isolation");
        return "Two UUIDs and independent reset";
    }

    private static String anchors() {
        RoutineAnchors a = new RoutineAnchors();
        UUID home = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        // Samples home at ticks 100 and 200, then other at 300 and nobody at 400. The test expects
        // 200 occupancy ticks for home and one exit recorded at (1,1,1).
        a.sample(home, null, new BlockPos(1, 1, 1), 100L);
        a.sample(home, null, null, 200L);
        a.sample(other, new BlockPos(1, 1, 1), null, 300L);
        a.sample(null, null, null, 400L);
        require(a.primary().equals(home) && a.buildings().get(home).ticks == 200L
                && a.buildings().get(home).entrances.get(new BlockPos(1, 1, 1)).exits() == 1, "Meaningful occupancy and entry/exit");
        // Fifteen distinct entrance positions on home; after a save and load the entrances must be
        // trimmed to 8.
        for (int i = 0; i < 15; i++) {
            a.sample(home, null, new BlockPos(i, 1, 2), 500 + i * 200);
            a.sample(null, new BlockPos(i, 1, 2), null, 600 + i * 200);
        }
        a.sleep(new BlockPos(2, 3, 4), 4000L);
        RoutineAnchors loaded = RoutineAnchors.load(a.save());
        require(loaded.buildings().get(home).entrances.size() == 8 && loaded.bedUses() == 1 && loaded.primary().equals(home), "Anchors persistence and entrance bounds");
        // Forty new random building UUIDs must leave the building table capped at 32.
        for (int i = 0; i < 40; i++) {
            a.sample(UUID.randomUUID(), null, null, 5000 + i * 100);
        }
        require(a.buildings().size() == 32, "Building bound");
        return "Occupancy, bounded entrances, compact bed";
    }

    private static String weights() {
        // Checks values on both sides of each threshold: familiarity 9 gives 0.0 and 10 gives 0.4,
        // and confidence 0.549 gives 0.0 while 0.55 gives 0.4.
        require(RoutineConfig.familiarityMultiplier(9) == 0.0
                && RoutineConfig.familiarityMultiplier(10) == 0.4
                && RoutineConfig.familiarityMultiplier(30) == 0.7
                && RoutineConfig.familiarityMultiplier(60) == 0.9
                && RoutineConfig.familiarityMultiplier(80) == 1.1, "Familiarity boundaries");
        require(RoutineConfig.confidenceMultiplier(0.549) == 0.0 && RoutineConfig.confidenceMultiplier(0.55) == 0.4
                && RoutineConfig.confidenceMultiplier(0.7) == 0.7 && RoutineConfig.confidenceMultiplier(0.85) == 1.0, "Confidence boundaries");
        // With empty history and multipliers 1.0 and 1.1, the predictive base of 6 becomes 6 * 1.1
        // = 6.6 and the other bases stay fixed.
        HollowMindPolicy.Weights w = HollowMindPolicy.weights(new EncounterHistory(), 1.0, 1.1);
        require(w.nothing() == 70.0 && w.building() == 18.0 && w.observation() == 36.0 && w.window() == 8.0
                && Math.abs(w.predictive() - 6.6) < 1.0E-5, "Existing bases plus 6 relative");
        // A roll 0.1 below the total must land on the predictive outcome, which the assertion
        // therefore requires to occupy the top of the roll range.
        require(HollowMindPolicy.chooseRoll(w.total() - 0.1, w) == HollowMindDecision.PREDICTIVE_OBSERVATION, "Real Director outcome");
        require(HollowMindPolicy.weights(new EncounterHistory(), 1.0, 0.0).predictive() == 0.0, "No route means zero weight");
        return "Relative weights and threshold modifiers";
    }

    private static String repetition() {
        EncounterHistory history = new EncounterHistory();
        // Three consecutive autonomous predictive records cut the predictive weight from 6.0 to
        // 3.6, a factor of 0.6. Observation stays at 36, so the penalty is per type.
        for (int i = 0; i < 3; i++) {
            history.add(new EncounterRecord(UUID.randomUUID(), EncounterType.PREDICTIVE_OBSERVATION, EncounterOrigin.AUTONOMOUS, i, null));
        }
        HollowMindPolicy.Weights w = HollowMindPolicy.weights(history, 1.0, 1.0);
        require(Math.abs(w.predictive() - 3.6) < 1.0E-5 && w.observation() == 36.0, "Separate anti-repeat by type");
        // A newer record of another type ends the consecutive predictive run, so the weight
        // returns to 6.0.
        history.add(new EncounterRecord(UUID.randomUUID(), EncounterType.BUILDING_SCAN, EncounterOrigin.AUTONOMOUS, 4L, null));
        require(HollowMindPolicy.weights(history, 1.0, 1.0).predictive() == 6.0, "Other autonomous type clears consecutive penalty");
        return "Existing anti-repeat applied separately";
    }

    private static String waiting() {
        // Ticks 1 to 239 without arrival must stay WAITING and tick 240 must report MISSED. A
        // later arrival cannot turn MISSED into a match.
        PredictionWait miss = new PredictionWait(240);
        for (int i = 0; i < 239; i++) {
            require(miss.tick(false) == PredictionWait.Phase.WAITING, "Wait lasts full duration");
        }
        require(miss.tick(false) == PredictionWait.Phase.MISSED && miss.tick(true) == PredictionWait.Phase.MISSED,
                "No correcting failed prediction");
        // Arrival on the first tick must report MATCHED, and the phase must stay MATCHED on later
        // ticks.
        PredictionWait match = new PredictionWait(500);
        require(match.tick(true) == PredictionWait.Phase.MATCHED && match.tick(false) == PredictionWait.Phase.MATCHED,
                "Arrival commits once");
        return "Success and failure are terminal wait outcomes";
    }

    /**
     * Starts a predictive encounter session at tick 100 over the given state, with a no-op
     * callback.
     */
    private static EncounterMemorySession session(HollowMindState state, EncounterOrigin origin) {
        return EncounterMemorySession.start(state, UUID.randomUUID(), EncounterType.PREDICTIVE_OBSERVATION, origin, 100L, null, () -> {
        });
    }

    private static String success() {
        HollowMindState state = new HollowMindState();
        EncounterMemorySession s = session(state, EncounterOrigin.AUTONOMOUS);
        // Attempts, matches and finishes are each called twice. Counters must still read one
        // attempt and one match, with a single familiarity gain of 1.0 and no route transitions.
        s.predictionAttempt(0.90, c(3));
        s.predictionAttempt(0.90, c(3));
        s.predictionMatched();
        s.predictionMatched();
        s.predictionApproached();
        s.finish(200L, EncounterStopReason.COMPLETED);
        s.finish(201L, EncounterStopReason.COMPLETED);
        EncounterRecord r = state.history().records().get(0);
        require(state.playerMemory().familiarity() == 1.0 && state.routine().attempted() == 1 && state.routine().matched() == 1
                && state.routine().transitionCount() == 0, "+1 exactly once; no fabricated route evidence");
        // Reloads the history record to prove that the match flag, the 0.90 confidence and the
        // approach flag survive save and load.
        EncounterRecord loaded = EncounterRecord.load(r.save());
        require(loaded.predictionMatched() && loaded.predictionConfidence() == 0.90 && loaded.playerApproached(), "Real history flags persistent");
        return "Natural matched completion exactly once";
    }

    private static String miss() {
        HollowMindState state = new HollowMindState();
        EncounterMemorySession s = session(state, EncounterOrigin.AUTONOMOUS);
        s.predictionAttempt(0.80, c(3));
        // A repeated miss must count once, award no familiarity and mark the stored record's wait
        // as expired.
        s.predictionMissed();
        s.predictionMissed();
        s.finish(600L, EncounterStopReason.PREDICTION_MISSED);
        require(state.playerMemory().familiarity() == 0.0 && state.routine().missed() == 1
                && state.history().records().get(0).waitExpired(), "Miss no gain, records expiry once");
        // Even with a prior match, ending with ACTOR_MISSING must not count as completion, so
        // familiarity stays 0.
        EncounterMemorySession cancel = session(state, EncounterOrigin.NATURAL_ENCOUNTER);
        cancel.predictionAttempt(0.80, c(3));
        cancel.predictionMatched();
        cancel.finish(700L, EncounterStopReason.ACTOR_MISSING);
        require(state.playerMemory().familiarity() == 0.0, "Invalid actor not normal completion");
        return "Miss/cancellation never earns completion gain";
    }

    private static String manual() {
        HollowMindState state = new HollowMindState();
        // MANUAL_DEBUG runs the same calls as a real session, yet the assertion requires no
        // history record, no attempt count and no familiarity.
        EncounterMemorySession s = session(state, EncounterOrigin.MANUAL_DEBUG);
        s.predictionAttempt(1.0, c(3));
        s.predictionMatched();
        s.notice();
        s.warn();
        s.finish(200L, EncounterStopReason.COMPLETED);
        require(state.history().records().isEmpty() && state.routine().attempted() == 0 && state.playerMemory().familiarity() == 0.0,
                "Manual debug doesn't teach");
        return "Debug remains isolated from behavioral memory";
    }
}
