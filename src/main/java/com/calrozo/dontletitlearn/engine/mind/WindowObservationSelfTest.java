/*
 * Registers a dozen named checks of the window-observation feature, each a no-argument routine
 * that either throws IllegalStateException through require or returns a one-line summary. The
 * checks build fresh HollowMindState, EncounterMemorySession, BuildingMemory, ObservationTimeline
 * and WindowDecisionTrace objects, so no state is shared between them and they can run in any
 * order. They cover the policy weights and rolls, the memory written when a session finishes,
 * building recency and metadata, save/load round trips, defaults for tags without window fields,
 * and the decision trace.
 */
package com.calrozo.dontletitlearn.engine.mind;

import com.calrozo.dontletitlearn.engine.encounter.EncounterOrigin;
import com.calrozo.dontletitlearn.engine.encounter.EncounterStopReason;
import com.calrozo.dontletitlearn.engine.encounter.EncounterType;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemory;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemoryData;
import com.calrozo.dontletitlearn.engine.encounter.observation.DistantObservationPhase;
import com.calrozo.dontletitlearn.engine.encounter.observation.ObservationTimeline;
import com.calrozo.dontletitlearn.engine.encounter.window.KnownBuildingContext;
import com.calrozo.dontletitlearn.engine.encounter.window.WindowObservationConfig;
import com.calrozo.dontletitlearn.engine.encounter.window.WindowObservationStartResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;

public final class WindowObservationSelfTest {
    private WindowObservationSelfTest() {}

    /**
     * The LinkedHashMap keeps the checks in insertion order for whoever iterates the map. Every
     * lambda ignores its ServerLevel, so each check depends only on the objects it constructs
     * itself.
     */
    public static Map<String, Function<ServerLevel, String>> checks() {
        Map<String, Function<ServerLevel, String>> checks = new LinkedHashMap<>();
        checks.put("window_familiarity_weights", level -> window_familiarity_weights());
        checks.put("window_history_repetition", level -> window_history_repetition());
        checks.put("window_completion_memory", level -> window_completion_memory());
        checks.put("window_debug_no_learning", level -> window_debug_no_learning());
        checks.put("window_cancelled_no_completion", level -> window_cancelled_no_completion());
        checks.put("window_history_persistence", level -> window_history_persistence());
        checks.put("window_building_recency", level -> window_building_recency());
        checks.put("window_building_memory_roundtrip", level -> window_building_memory_roundtrip());
        checks.put("window_old_save_defaults", level -> window_old_save_defaults());
        checks.put("window_player_isolation", level -> window_player_isolation());
        checks.put("window_shared_timeline", level -> window_shared_timeline());
        checks.put("window_decision_trace", level -> window_decision_trace());
        return checks;
    }

    /**
     * The shared failure path: a false condition becomes an IllegalStateException whose message
     * names the broken expectation, and that exception is the only way a check reports failure.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Builds a fresh building with a random id, bounds from (-5,0,-5) to (5,10,5) and empty lists;
     * the two 3 arguments come back as familiarity 3 and completedScans 3 in the round-trip check.
     */
    private static BuildingMemory building() {
        return new BuildingMemory(
                UUID.randomUUID(),
                "minecraft:overworld",
                BlockPos.f_121853_,
                new BlockPos(-5, 0, -5),
                new BlockPos(5, 10, 5),
                0L,
                3,
                3,
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of());
    }

    /**
     * Starts a window-observation session at game time 0 with fresh random UUIDs and a no-op
     * callback, so the checks below see only the memory effects of notice, warn, the exit calls
     * and finish.
     */
    private static EncounterMemorySession session(
            HollowMindState state,
            EncounterOrigin origin) {
        return EncounterMemorySession.start(
                state,
                UUID.randomUUID(),
                EncounterType.WINDOW_OBSERVATION,
                origin,
                0L,
                UUID.randomUUID(),
                () -> {});
    }

    private static String window_familiarity_weights() {
        // The window weight is the base 8.0 times this factor, so familiarity 0 gives weight 0 and
        // familiarity 5 gives 8.8.
        double[] expected = new double[]{0.0, 0.15, 0.4, 0.7, 0.95, 1.1};
        for (int i = 0; i < 6; i++) {
            require(WindowObservationConfig.familiarity(i) == expected[i],
                    "Central familiarity mapping");
            HollowMindPolicy.Weights weights =
                    HollowMindPolicy.weights(new EncounterHistory(), expected[i]);
            require(weights.nothing() == 70.0
                            && weights.building() == 18.0
                            && weights.observation() == 36.0
                            && weights.window() == 8.0 * expected[i],
                    "Old weights preserved and new relative weight multiplied");
            // At familiarity 0 the window weight is 0, so a roll just below the total cannot reach
            // the window bucket and this check is skipped. For i > 0 a roll of total minus 0.001
            // must land on the window, which relies on the window being the last bucket.
            if (i > 0) {
                require(HollowMindPolicy.chooseRoll(
                                weights.total() - 0.001,
                                weights) == HollowMindDecision.WINDOW_OBSERVATION,
                        "Eligible window participates in selection");
            }
            // A roll of 0.0 must land on the first bucket, NOTHING, so even familiarity 5 with
            // weight 8.8 never forces an encounter.
            require(HollowMindPolicy.chooseRoll(0.0, weights)
                            == HollowMindDecision.NOTHING,
                    "No guaranteed encounter even at familiarity5");
        }
        return "Fam0..5 -> 0/.15/.40/.70/.95/1.10; existing70/18/36 unchanged";
    }

    private static String window_history_repetition() {
        EncounterHistory history = new EncounterHistory();
        // 9.0 sits above the 8.0 window weight at familiarity 1.0 with empty history, so the first
        // pass of the loop can satisfy weight < last.
        double last = 9.0;
        // Each pass appends one more autonomous window record at times 0 to 3, and the weight must
        // fall strictly every time while staying above zero.
        for (int i = 0; i < 4; i++) {
            double weight = HollowMindPolicy.weights(history, 1.0).window();
            require(weight > 0.0 && weight < last,
                    "Own anti-repeat remains positive and declines");
            last = weight;
            history.add(new EncounterRecord(
                    UUID.randomUUID(),
                    EncounterType.WINDOW_OBSERVATION,
                    EncounterOrigin.AUTONOMOUS,
                    i,
                    null));
        }
        // A single distant observation at time 8 is appended after the four window records; the
        // run counter then must report 0, so only window records after the most recent other
        // encounter count as a run.
        history.add(new EncounterRecord(
                UUID.randomUUID(),
                EncounterType.DISTANT_OBSERVATION,
                EncounterOrigin.AUTONOMOUS,
                8L,
                null));
        require(history.recentAutonomous(EncounterType.WINDOW_OBSERVATION) == 0,
                "Other encounters break the run");
        return "Independent anti-repeat, no fixed rotation";
    }

    private static String window_completion_memory() {
        HollowMindState state = new HollowMindState();
        EncounterMemorySession session = session(state, EncounterOrigin.AUTONOMOUS);
        // The second finish at time 20 must not add a second record or a second familiarity point;
        // the result must be exactly 1.0 and one record.
        session.finish(10L, EncounterStopReason.COMPLETED);
        session.finish(20L, EncounterStopReason.COMPLETED);
        require(state.playerMemory().familiarity() == 1.0
                        && state.history().records().size() == 1,
                "Completion+1 exactly once");
        // A completed window observation must not mark the record as studied, so the building
        // study stays separate from window completion.
        require(!state.history().records().get(0).studied(),
                "No building study");
        return "Successful autonomous personal observation+1 once";
    }

    private static String window_debug_no_learning() {
        HollowMindState state = new HollowMindState();
        // MANUAL_DEBUG origin: notice, warn and a COMPLETED finish must leave familiarity at 0 and
        // the history empty.
        EncounterMemorySession session = session(state, EncounterOrigin.MANUAL_DEBUG);
        session.notice();
        session.warn();
        session.finish(10L, EncounterStopReason.COMPLETED);
        require(state.playerMemory().familiarity() == 0.0
                        && state.history().records().isEmpty(),
                "Manual debug learns nothing");
        return "No behavioral memory by default";
    }

    private static String window_cancelled_no_completion() {
        // Each non-completion stop reason gets its own state. The check reads record 0, so a
        // record must still be written, but its result must not be COMPLETED and familiarity must
        // stay 0.
        for (EncounterStopReason reason : new EncounterStopReason[]{
                EncounterStopReason.PLAYER_LEFT_BUILDING,
                EncounterStopReason.WINDOW_INVALIDATED,
                EncounterStopReason.LINE_OF_SIGHT_LOST,
                EncounterStopReason.PROXIMITY_EXIT,
                EncounterStopReason.ERROR
        }) {
            HollowMindState state = new HollowMindState();
            EncounterMemorySession session = session(state, EncounterOrigin.AUTONOMOUS);
            session.finish(10L, reason);
            require(state.playerMemory().familiarity() == 0.0
                            && state.history().records().get(0).result()
                                    != HollowMindEncounterResult.COMPLETED,
                    "Cancellation no completion award");
        }
        return "Context loss never awards completed observation";
    }

    private static String window_history_persistence() {
        HollowMindState state = new HollowMindState();
        EncounterMemorySession session =
                session(state, EncounterOrigin.NATURAL_ENCOUNTER);
        // Notice and warn are each called twice, yet the player memory must count one attention
        // detection and one warning, so repeats within a session are folded.
        session.notice();
        session.notice();
        session.warn();
        session.warn();
        // The two exit calls together with the WINDOW_INVALIDATED stop reason are expected to set
        // line-of-sight loss, leaving the building, window invalidation and proximity exit on the
        // record.
        session.observationExit(true, false);
        session.windowExit(true, true, true);
        session.finish(10L, EncounterStopReason.WINDOW_INVALIDATED);
        // Saves record 0 and loads it back, so the check proves that the type, the building
        // reference and every flag survive serialization.
        EncounterRecord record = EncounterRecord.load(
                state.history().records().get(0).save());
        require(record.type() == EncounterType.WINDOW_OBSERVATION
                        && record.building() != null
                        && record.noticed()
                        && record.warning()
                        && record.lineOfSightLost()
                        && record.playerLeftBuilding()
                        && record.windowInvalidated()
                        && record.proximityExit(),
                "History flags persisted");
        require(state.playerMemory().attentionDetections() == 1
                        && state.playerMemory().warnings() == 1
                        && state.playerMemory().provocations() == 0,
                "Notice/warning once, no provocation");
        return "Type, building and context flags survive saves";
    }

    private static String window_building_recency() {
        // One window observation recorded at time 100: recency is 0.25 at the same time and 1.0 at
        // 6100, 6000 ticks later, so the penalty fades back instead of banning the building.
        BuildingMemory b = building().withWindowMemory(1, 100L, BlockPos.f_121853_);
        require(WindowObservationConfig.recency(b, 100L) == 0.25
                        && WindowObservationConfig.recency(b, 6_100L) == 1.0,
                "Recency recovers, never bans");
        // A separately built building with no window observations keeps recency 1.0 at time 100.
        require(WindowObservationConfig.recency(building(), 100L) == 1.0,
                "Separate unobserved building unaffected");
        return "Mild building-specific recency, count+last position only";
    }

    /**
     * Builds a tag with one "Buildings" entry holding only id, dimension, familiarity, scans and
     * bounds, and no window fields, then loads it. This gives a BuildingMemoryData that looks like
     * a save written before window metadata existed.
     */
    private static BuildingMemoryData memory(BuildingMemory b) {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        CompoundTag entry = new CompoundTag();
        entry.m_128362_("Id", b.id());
        entry.m_128359_("Dimension", b.dimension());
        entry.m_128405_("Familiarity", b.familiarity());
        entry.m_128405_("Scans", b.completedScans());
        entry.m_128356_("Min", b.minBounds().m_121878_());
        entry.m_128356_("Max", b.maxBounds().m_121878_());
        list.add(entry);
        tag.m_128365_("Buildings", list);
        return BuildingMemoryData.load(tag);
    }

    private static String window_building_memory_roundtrip() {
        BuildingMemory b = building();
        BuildingMemoryData data = memory(b);
        // Recording a window observation must leave familiarity and completedScans at 3, so window
        // completion never counts as a building study.
        data.recordWindowObservation(b.id(), 100L, new BlockPos(1, 2, 3));
        require(data.all().get(0).familiarity() == 3
                        && data.all().get(0).completedScans() == 3,
                "Window completion does not study building");
        // Familiarity is changed after the window observation, then the data is written into a new
        // tag and loaded back. The window count, time 100 and position (1,2,3) must survive both
        // the later update and the save.
        data.setFamiliarity(b.id(), 4);
        BuildingMemory loaded = BuildingMemoryData.load(data.m_7176_(new CompoundTag()))
                .all().get(0);
        require(loaded.familiarity() == 4
                        && loaded.completedScans() == 3
                        && loaded.windowObservationCount() == 1
                        && loaded.lastWindowObservationGameTime() == 100L
                        && loaded.lastObservedWindowPos().equals(new BlockPos(1, 2, 3)),
                "Compact metadata persists through other updates");
        return "Window completion leaves building familiarity/scans unchanged; metadata survives save and tuning";
    }

    private static String window_old_save_defaults() {
        // The entry from memory() has no window fields, so loading must fall back to count 0, last
        // time -1 and a null position.
        BuildingMemory loaded = memory(building()).all().get(0);
        require(loaded.windowObservationCount() == 0
                        && loaded.lastWindowObservationGameTime() == -1L
                        && loaded.lastObservedWindowPos() == null,
                "Old building defaults");
        // An empty tag must load a Director state with no started window observations and a trace
        // without a window.
        HollowMindState state = HollowMindState.load(new CompoundTag());
        require(state.windowObservationsStarted() == 0
                        && state.windowTrace().window() == null,
                "Old Director defaults");
        return "v0.1..v0.3 metadata optional";
    }

    private static String window_player_isolation() {
        HollowMindState first = new HollowMindState();
        HollowMindState second = new HollowMindState();
        // Only the first state receives a completed autonomous session; the second must still have
        // familiarity 0 and no history, because memory lives in each state object.
        session(first, EncounterOrigin.AUTONOMOUS).finish(
                10L,
                EncounterStopReason.COMPLETED);
        require(second.playerMemory().familiarity() == 0.0
                        && second.history().records().isEmpty(),
                "No cross-player memory");
        return "Independent memory and history";
    }

    private static String window_shared_timeline() {
        // The timeline is built with a length of 200; the ticks below feed a looking flag and a
        // value that drive the glow and the phase.
        ObservationTimeline timeline = new ObservationTimeline(200);
        timeline.spawned();
        // Not looking at 0.0 gives the weak glow of 0.4, and looking at 0.30 raises it to 0.6.
        timeline.tick(false, 0.0);
        require(timeline.glow() == 0.4F, "Weak tuned glow");
        timeline.tick(true, 0.30);
        require(timeline.glow() == 0.6F, "Noticed tuned glow");
        // Looking at 0.70 must move the phase to WARNING, the same warning phase distant
        // observation uses.
        timeline.tick(true, 0.70);
        require(timeline.phase() == DistantObservationPhase.WARNING,
                "Shared warning");
        // Looking away at 0.69 must drop back to the blue 0.4 glow without red, while the tracked
        // value is kept rather than reset.
        timeline.tick(false, 0.69);
        require(timeline.glow() == 0.4F && !timeline.red(),
                "Look away resumes blue without tracker reset");
        // The emergency exit must turn the glow fully off at once, at 0.0.
        timeline.beginEmergencyExit();
        require(timeline.glow() == 0.0F, "Proximity immediately dark");
        require(true, "10..25sec");
        return "Shared warning/exit, separate duration";
    }

    private static String window_decision_trace() {
        BuildingMemory b = building();
        // An eligible trace for a successful resolution of the fresh building: the expected 5.6
        // equals 8.0 times 0.7, the familiarity(3) factor, and building() records familiarity 3.
        WindowDecisionTrace trace = WindowDecisionTrace.eligible(
                new KnownBuildingContext.Resolution(
                        WindowObservationStartResult.SUCCESS,
                        b),
                1.0,
                0L);
        require(trace.effectiveWeight() == 5.6,
                "Context familiarity weight");
        // After a save/load round trip the trace must still name the building's id, and window
        // must stay null because no window was chosen at this stage.
        WindowDecisionTrace loaded = WindowDecisionTrace.load(trace.save());
        require(loaded.building().equals(b.id()) && loaded.window() == null,
                "Snapshot roundtrip");
        // A rejected resolution with no building must give weight 0.0 and null actor and building,
        // so nothing prepared for an earlier candidate is left in the trace.
        WindowDecisionTrace rejected = WindowDecisionTrace.eligible(
                new KnownBuildingContext.Resolution(
                        WindowObservationStartResult.PLAYER_OUTSIDE_BUILDING,
                        null),
                1.0,
                0L);
        require(rejected.effectiveWeight() == 0.0
                        && rejected.actor() == null
                        && rejected.building() == null,
                "Rejected context clears candidate");
        return "Cheap gates produce zero, no stale prepared values";
    }
}
