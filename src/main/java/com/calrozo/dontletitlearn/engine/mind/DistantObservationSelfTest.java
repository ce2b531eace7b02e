/*
 * Runs named self-checks of distant-observation encounters: distance bands, decision weights, what
 * completed, noticed, warned, cancelled and debug sessions teach or record, timeline phases and
 * glow, attention thresholds, spawn visibility preference and per-player persistence. checks()
 * returns name-to-function entries that ignore the level argument and return a summary string on
 * success. Any failed require throws IllegalStateException carrying its message. Each check builds
 * fresh HollowMindState, EncounterHistory, HollowMindData or DistantObservationTimeline objects,
 * so checks share no state and can run in any order.
 */
package com.calrozo.dontletitlearn.engine.mind;

import com.calrozo.dontletitlearn.engine.encounter.EncounterOrigin;
import com.calrozo.dontletitlearn.engine.encounter.EncounterStopReason;
import com.calrozo.dontletitlearn.engine.encounter.EncounterType;
import com.calrozo.dontletitlearn.engine.encounter.building.PlayerAttentionTracker;
import com.calrozo.dontletitlearn.engine.encounter.observation.DistantObservationConfig;
import com.calrozo.dontletitlearn.engine.encounter.observation.DistantObservationPhase;
import com.calrozo.dontletitlearn.engine.encounter.observation.DistantObservationPreparation;
import com.calrozo.dontletitlearn.engine.encounter.observation.DistantObservationTimeline;
import com.calrozo.dontletitlearn.engine.glaresight.state.FaceEmissiveStrength;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class DistantObservationSelfTest {

    private DistantObservationSelfTest() {}

    /**
     * LinkedHashMap keeps insertion order, so callers iterating the map see the checks in the
     * order listed here.
     */
    public static Map<String, Function<ServerLevel, String>> checks() {
        Map<String, Function<ServerLevel, String>> checks = new LinkedHashMap<>();
        checks.put("observation_distance_ranges", level -> distanceRanges());
        checks.put("observation_weights_and_history", level -> weightsAndHistory());
        checks.put("observation_natural_completion", level -> naturalCompletion());
        checks.put("observation_debug_no_learning", level -> debugNoLearning());
        checks.put("observation_warning_once", level -> warningOnce());
        checks.put("observation_cancelled_history", level -> cancelledHistory());
        checks.put("observation_dimension_surface_gates", level -> gates());
        checks.put("observation_unnoticed_timeline", level -> unnoticedTimeline());
        checks.put("observation_warning_look_away", level -> warningLookAway());
        checks.put("observation_warning_exit_timeline", level -> warningExit());
        checks.put("observation_visibility_preference", level -> visibilityPreference());
        checks.put("observation_player_isolation", level -> playerIsolation());
        checks.put("face_emissive_strength", level -> faceEmissiveStrength());
        checks.put("observation_face_override_persists", level -> faceOverridePersists());
        checks.put("observation_face_override_respects_exit", level -> faceOverrideRespectsExit());
        return checks;
    }

    /**
     * Walks intensities in ascending order, requiring brightness to equal the input exactly and to
     * rise strictly above the previous one, which starts at -1. Only zero intensity gets source
     * alpha 0, and NaN must map to brightness 0.
     */
    private static String faceEmissiveStrength() {
        float previous = -1.0F;
        for (float intensity : new float[] {0.0F, 0.2F, 0.25F, 0.5F, 1.0F}) {
            FaceEmissiveStrength strength = FaceEmissiveStrength.from(intensity);
            require(strength.brightness() == intensity && strength.brightness() > previous,
                    "0/.2/.25/.5/1 must supply distinct increasing vertex RGB multipliers");
            require(strength.sourceAlpha() == (intensity > 0.0F ? 1 : 0),
                    "Real core stays opaque; zero draws no emissive pass");
            previous = strength.brightness();
        }
        require(FaceEmissiveStrength.from(Float.NaN).brightness() == 0.0F,
                "Nonfinite strength is off");
        return "Fullbright independent of RGB strength; max 1 preserves old full-strength output";
    }

    /**
     * A 600-tick timeline is only about 200 ticks in after the loops, so it is still observing
     * while each override value is held for 50 unnoticed ticks. Passing null as the override gives
     * the idle 0.4, and one noticed tick at attention 0.3 raises it to 0.6.
     */
    private static String faceOverridePersists() {
        DistantObservationTimeline timeline = new DistantObservationTimeline(600);
        timeline.spawned();
        timeline.tick(false, 0.0);
        for (float value : new float[] {0.0F, 0.25F, 0.5F, 1.0F}) {
            for (int tick = 0; tick < 50; tick++) {
                timeline.tick(false, 0.0);
                require(timeline.faceIntensity(value) == value,
                        "Override survives scripted updates");
            }
        }
        require(timeline.faceIntensity(null) == 0.4F,
                "Auto restores configured idle observation intensity");
        timeline.tick(true, 0.3);
        require(timeline.faceIntensity(null) == 0.6F,
                "Noticed intensity uses the configured value");
        return "Four diagnostic values persist across ticks, auto restores original timeline";
    }

    /**
     * An exit begun with beginExit(false) and run for 20 ticks must report 0 even when the
     * override asks for 1.0, and so must a finished timeline. A warning timeline stared at for 56
     * more ticks has committed its exit and gone dark, and it must stay at 0 too.
     */
    private static String faceOverrideRespectsExit() {
        DistantObservationTimeline timeline = new DistantObservationTimeline(600);
        timeline.spawned();
        timeline.tick(false, 0.0);
        timeline.beginExit(false);
        for (int tick = 0; tick < 20; tick++) timeline.tick(false, 0.0);
        require(timeline.faceIntensity(1.0F) == 0.0F,
                "Full override cannot defeat quiet fade to darkness");
        timeline.finished();
        require(timeline.faceIntensity(1.0F) == 0.0F,
                "Ended encounter cannot retain emissive overlay");
        DistantObservationTimeline warning = warningTimeline();
        for (int tick = 0; tick < 56; tick++) warning.tick(true, 1.0);
        require(warning.faceIntensity(1.0F) == 0.0F,
                "Committed warning exit remains dark with override");
        return "Normal/warning exits override diagnostic strength and release correctly";
    }

    /**
     * Failures surface as IllegalStateException, and the message is the failure text the caller
     * sees for that check.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Every test session starts at game time 100 with a null fifth argument and a no-op callback,
     * so finish times such as 400 fall after the start.
     */
    private static EncounterMemorySession session(HollowMindState state, EncounterOrigin origin) {
        return EncounterMemorySession.start(state, UUID.randomUUID(),
                EncounterType.DISTANT_OBSERVATION, origin, 100L, null, () -> {});
    }

    /**
     * Each row is {familiarity, expected min, expected max}, taken at both edges of each band:
     * 0–20 gives 30–40, 21–50 gives 26–36, 51–80 gives 22–32 and 81 and up gives 18–28. No band
     * may have a minimum below 18, and NaN familiarity must fall back to the 30-block minimum of
     * the first band.
     */
    private static String distanceRanges() {
        double[][] cases = {
                {0.0, 30, 40}, {20.0, 30, 40}, {21, 26, 36},
                {50, 26, 36}, {51, 22, 32}, {80, 22, 32}, {81, 18, 28}, {100, 18, 28},
        };
        for (double[] c : cases) {
            DistantObservationConfig.DistanceRange range =
                    DistantObservationConfig.distanceRange(c[0]);
            require(range.min() == c[1] && range.max() == c[2] && range.min() >= 18.0,
                    "Distance bands and safety minimum");
        }
        require(DistantObservationConfig.distanceRange(Double.NaN).min() == 30.0,
                "Nonfinite familiarity is safe");
        return "30-40 / 26-36 / 22-32 / 18-28 blocks";
    }

    /**
     * Records are stamped at time 100 with a null fifth argument, so only their type and origin
     * matter to the weight checks.
     */
    private static void add(EncounterHistory history, EncounterType type, EncounterOrigin origin) {
        history.add(new EncounterRecord(UUID.randomUUID(), type, origin, 100L, null));
    }

    /**
     * An empty history gives 70/18/36, a total of 124, so rolls 0–69 choose nothing, 70–87 a
     * building scan and 88–123 an observation. Two autonomous building scans cut building to 12.6
     * (18 × 0.7) and leave observation alone. The run is then broken by an autonomous observation
     * followed by a SCAN and a MANUAL_DEBUG building, both skipped, so building returns to 18 and
     * observation becomes 28.8 (36 × 0.8). A second observation lowers it to 25.2 (36 × 0.7).
     */
    private static String weightsAndHistory() {
        EncounterHistory history = new EncounterHistory();
        HollowMindPolicy.Weights base = HollowMindPolicy.weights(history);
        require(base.nothing() == 70.0 && base.building() == 18.0 && base.observation() == 36.0,
                "70/18/36 base weights");
        require(HollowMindPolicy.chooseRoll(69.0, base) == HollowMindDecision.NOTHING
                        && HollowMindPolicy.chooseRoll(70.0, base) == HollowMindDecision.BUILDING_SCAN
                        && HollowMindPolicy.chooseRoll(87.0, base) == HollowMindDecision.BUILDING_SCAN
                        && HollowMindPolicy.chooseRoll(88.0, base) == HollowMindDecision.DISTANT_OBSERVATION
                        && HollowMindPolicy.chooseRoll(123.0, base) == HollowMindDecision.DISTANT_OBSERVATION,
                "Weighted boundaries");

        // Two trailing autonomous building scans give recentAutonomous a count of 2.
        add(history, EncounterType.BUILDING_SCAN, EncounterOrigin.AUTONOMOUS);
        add(history, EncounterType.BUILDING_SCAN, EncounterOrigin.AUTONOMOUS);
        HollowMindPolicy.Weights repeated = HollowMindPolicy.weights(history);
        require(Math.abs(repeated.building() - 12.6) < 0.00001 && repeated.observation() == 36.0,
                "Building repeats must not penalize observation");
        add(history, EncounterType.DISTANT_OBSERVATION, EncounterOrigin.AUTONOMOUS);
        add(history, EncounterType.SCAN, EncounterOrigin.AUTONOMOUS);
        add(history, EncounterType.BUILDING_SCAN, EncounterOrigin.MANUAL_DEBUG);
        require(HollowMindPolicy.weights(history).building() == 18.0
                        && Math.abs(HollowMindPolicy.weights(history).observation() - 28.8) < 0.00001,
                "Observation repeat ignores debug and handoff, previous building run has ended");
        add(history, EncounterType.DISTANT_OBSERVATION, EncounterOrigin.AUTONOMOUS);
        require(Math.abs(HollowMindPolicy.weights(history).observation() - 25.2) < 0.00001,
                "Repeated observations get their own factor");
        return "Independent encounter repetition, no deterministic rotation";
    }

    /**
     * Both autonomous and natural origins must behave alike. Starting a session leaves familiarity
     * at 0, and finish is called twice to show that only the first completion counts. After that
     * there must be exactly one history record and familiarity 1.0. A save and load round trip
     * must keep the familiarity, the per-type counters and the record's origin.
     */
    private static String naturalCompletion() {
        for (EncounterOrigin origin : List.of(EncounterOrigin.AUTONOMOUS, EncounterOrigin.NATURAL_ENCOUNTER)) {
            HollowMindState state = new HollowMindState();
            EncounterMemorySession session = session(state, origin);
            require(state.playerMemory().familiarity() == 0.0, "Spawn must not teach");
            state.recordStart(100L, 1_000L, EncounterType.DISTANT_OBSERVATION);
            session.finish(400L, EncounterStopReason.COMPLETED);
            // The second finish, one tick later, must neither add familiarity nor add a record.
            session.finish(401L, EncounterStopReason.COMPLETED);
            state.recordEnd(400L, HollowMindEncounterResult.COMPLETED);
            EncounterRecord record = state.history().records().get(0);
            require(state.playerMemory().familiarity() == 1.0
                            && state.playerMemory().scans() == 0L
                            && state.playerMemory().provocations() == 0L
                            && record.building() == null
                            && record.type() == EncounterType.DISTANT_OBSERVATION
                            && record.result() == HollowMindEncounterResult.COMPLETED
                            && !record.noticed() && !record.warning()
                            && state.history().records().size() == 1,
                    "Unnoticed completion teaches +1 exactly once, no fake building or player scan");
            HollowMindState loaded = HollowMindState.load(state.save());
            require(loaded.playerMemory().familiarity() == 1.0
                            && loaded.observationsStarted() == 1
                            && loaded.observationsCompleted() == 1
                            && loaded.buildingScansCompleted() == 0
                            && loaded.history().records().get(0).origin() == origin,
                    "SavedData roundtrip and counters by type");
        }
        return "Natural/autonomous +1 once; persistent history; no BuildingMemory";
    }

    /**
     * A MANUAL_DEBUG session that is noticed, held under sustained attention, warned and completed
     * must leave familiarity, warning count and history all untouched.
     */
    private static String debugNoLearning() {
        HollowMindState state = new HollowMindState();
        EncounterMemorySession session = session(state, EncounterOrigin.MANUAL_DEBUG);
        session.notice();
        session.sustainedAttention();
        session.warn();
        session.finish(400L, EncounterStopReason.COMPLETED);
        require(state.playerMemory().familiarity() == 0.0
                        && state.playerMemory().warnings() == 0L
                        && state.history().records().isEmpty(),
                "Debug must not learn or enter real history");
        return "MANUAL_DEBUG excluded";
    }

    /**
     * Repeating notice, sustained attention and warn 100 times must still count one detection and
     * one warning. Familiarity ends at 4.0: 1 for the notice, 2 for the warning and 1 for
     * completing.
     */
    private static String warningOnce() {
        HollowMindState state = new HollowMindState();
        EncounterMemorySession session = session(state, EncounterOrigin.AUTONOMOUS);
        for (int i = 0; i < 100; i++) {
            session.notice();
            session.sustainedAttention();
            session.warn();
        }
        session.finish(400L, EncounterStopReason.COMPLETED);
        require(state.playerMemory().attentionDetections() == 1
                        && state.playerMemory().warnings() == 1
                        && state.playerMemory().familiarity() == 4.0
                        && state.playerMemory().provocations() == 0
                        && state.playerMemory().escalations() == 0
                        && state.playerMemory().reactions().last() == null,
                "Notice +1, warning +2, completed observation +1; no provocation or reaction");
        EncounterRecord record = state.history().records().get(0);
        require(record.noticed() && record.sustainedAttention() && record.warning(),
                "Meaningful attention flags");
        return "Attention/warning teach once even after repeated re-entry";
    }

    /**
     * For each stop reason, observationExit gets the line-of-sight and out-of-range flags only for
     * their matching reasons. After a save and load round trip, ERROR must be recorded as FAILED
     * and every other reason as CANCELLED, with no familiarity gained and the flags preserved.
     */
    private static String cancelledHistory() {
        for (EncounterStopReason reason : List.of(
                EncounterStopReason.LINE_OF_SIGHT_LOST,
                EncounterStopReason.PLAYER_OUT_OF_RANGE,
                EncounterStopReason.PLAYER_DIED,
                EncounterStopReason.ACTOR_MISSING,
                EncounterStopReason.ERROR)) {
            HollowMindState state = new HollowMindState();
            EncounterMemorySession session = session(state, EncounterOrigin.AUTONOMOUS);
            session.observationExit(
                    reason == EncounterStopReason.LINE_OF_SIGHT_LOST,
                    reason == EncounterStopReason.PLAYER_OUT_OF_RANGE);
            session.finish(400L, reason);
            HollowMindState loaded = HollowMindState.load(state.save());
            EncounterRecord record = loaded.history().records().get(0);
            require(loaded.playerMemory().familiarity() == 0.0 && record.building() == null
                            && record.result() == (reason == EncounterStopReason.ERROR
                            ? HollowMindEncounterResult.FAILED : HollowMindEncounterResult.CANCELLED)
                            && record.lineOfSightLost() == (reason == EncounterStopReason.LINE_OF_SIGHT_LOST)
                            && record.playerMovedOutOfRange() == (reason == EncounterStopReason.PLAYER_OUT_OF_RANGE),
                    "Cancellation flags and no success reward");
        }
        return "Cancellation/error recorded, no completion gain";
    }

    /**
     * The first argument is dimension eligibility and the second is being on the surface, and only
     * when both are true is the result ELIGIBLE_AND_SELECTED.
     */
    private static String gates() {
        require(HollowMindPolicy.observationGate(false, true) == HollowMindReason.DIMENSION_NOT_ELIGIBLE
                        && HollowMindPolicy.observationGate(true, false) == HollowMindReason.PLAYER_UNDERGROUND
                        && HollowMindPolicy.observationGate(true, true) == HollowMindReason.ELIGIBLE_AND_SELECTED,
                "Dimension/surface gates");
        return "Overworld and surface required for autonomy";
    }

    /**
     * A fixed seed makes the 30 sampled durations repeatable. Each must lie in 300–600 ticks, and
     * more than one distinct value must appear.
     */
    private static String unnoticedTimeline() {
        RandomSource random = RandomSource.m_216335_(9_374L);
        Set<Integer> durations = new HashSet<>();
        for (int i = 0; i < 30; i++) {
            int duration = DistantObservationConfig.duration(random);
            require(duration >= 300 && duration <= 600, "15-30 second duration");
            durations.add(duration);
            DistantObservationTimeline timeline = new DistantObservationTimeline(duration);
            timeline.spawned();
            timeline.tick(false, 0.0);
            // After spawning, one extra tick and then the full duration with no attention, the
            // timeline must be exiting without red. Another 32 ticks, a 20-tick fade plus a
            // 12-tick dark pause, must leave it finished at glow 0.
            for (int t = 0; t < duration; t++) timeline.tick(false, 0.0);
            require(timeline.phase() == DistantObservationPhase.EXITING && !timeline.red(),
                    "Unnoticed quiet fade");
            for (int t = 0; t < 32; t++) timeline.tick(false, 0.0);
            require(timeline.phase() == DistantObservationPhase.FINISHED && timeline.glow() == 0.0F,
                    "Fade + dark pause completes");
        }
        require(durations.size() > 1, "Duration must be randomized");
        return "Randomized 300-600 ticks, 20-tick fade + 12-tick dark pause";
    }

    /**
     * Builds a timeline already in WARNING: attention 0.3 gives PLAYER_NOTICED while the glow
     * stays blue, and attention 0.7 then starts the warning. Callers rely on the warning having
     * just begun, which is when the first red pulse shows.
     */
    private static DistantObservationTimeline warningTimeline() {
        DistantObservationTimeline timeline = new DistantObservationTimeline(600);
        timeline.spawned();
        timeline.tick(false, 0.0);
        timeline.tick(true, 0.3);
        require(timeline.phase() == DistantObservationPhase.PLAYER_NOTICED && !timeline.red(),
                "Noticed stays blue");
        timeline.tick(true, 0.7);
        require(timeline.phase() == DistantObservationPhase.WARNING, "Long attention begins warning");
        return timeline;
    }

    /**
     * Looking away at attention 0.68 before the warning commits sends the timeline back to
     * OBSERVING with weak blue glow 0.4.
     */
    private static String warningLookAway() {
        DistantObservationTimeline timeline = warningTimeline();
        timeline.tick(false, 0.68);
        require(timeline.phase() == DistantObservationPhase.OBSERVING
                        && !timeline.red() && timeline.glow() == 0.4F,
                "Look away before commitment returns weak blue");
        double attention = 0.7;
        // Twenty ticks of looking away from 0.7 must leave attention strictly between 0 and 0.7,
        // so attention decays rather than resetting.
        for (int i = 0; i < 20; i++) {
            attention = PlayerAttentionTracker.advance(attention, false, DistantObservationConfig.ATTENTION);
        }
        require(attention > 0.0 && attention < 0.7, "Attention decays, not reset to zero");

        DistantObservationTimeline brief = new DistantObservationTimeline(600);
        brief.spawned();
        brief.tick(false, 0.0);
        // Ten looking ticks with attention rising from 0.005 to 0.05 stay far below the 0.3 notice
        // level, so the phase must remain OBSERVING.
        for (int i = 0; i < 10; i++) brief.tick(true, (i + 1) / 200.0);
        require(brief.phase() == DistantObservationPhase.OBSERVING, "Accidental glance must not trigger notice");
        return "Warning look-away resumes; brief glance ignored";
    }

    /**
     * Pulse timing is counted in staring ticks after the warning begins. The glow is red at 0,
     * blue by tick 6, red again by tick 24, and by tick 50 the exit has committed with red
     * showing. After that, 6 unnoticed ticks bring darkness and 12 more finish the timeline.
     */
    private static String warningExit() {
        DistantObservationTimeline timeline = warningTimeline();
        require(timeline.red(), "First brief red pulse");
        for (int i = 0; i < 6; i++) timeline.tick(true, 1.0);
        require(!timeline.red(), "Blue between red pulses");
        for (int i = 6; i < 24; i++) timeline.tick(true, 1.0);
        require(timeline.red(), "Second brief red pulse");
        for (int i = 24; i < 50; i++) timeline.tick(true, 1.0);
        require(timeline.phase() == DistantObservationPhase.EXITING
                        && timeline.warningExit()
                        && timeline.red(),
                "Continued stare commits final red");
        for (int i = 0; i < 6; i++) timeline.tick(false, 0.0);
        require(timeline.glow() == 0.0F, "Committed exit stays dark even on look-away");
        for (int i = 0; i < 12; i++) timeline.tick(false, 0.0);
        require(timeline.phase() == DistantObservationPhase.FINISHED, "Short dark silhouette then disappears");

        // Holding the gaze from zero must reach 0.30 within 60 ticks and 0.70 within 140, and the
        // 1e-9 slack absorbs floating-point error summed over many steps.
        double attention = 0.0;
        for (int i = 0; i < 60; i++) {
            attention = PlayerAttentionTracker.advance(attention, true, DistantObservationConfig.ATTENTION);
        }
        require(attention + 1.0e-9 >= 0.30, "Noticed threshold takes 60 ticks");
        for (int i = 60; i < 140; i++) {
            attention = PlayerAttentionTracker.advance(attention, true, DistantObservationConfig.ATTENTION);
        }
        require(attention + 1.0e-9 >= 0.70, "Warning threshold takes 140 ticks");
        return "3s notice; 7s warning; pulses at 0-5/24-29; exit at 50, dark at 56, gone at 68";
    }

    /**
     * With the player looking along +z, a spawn direction behind (-z) must score above one to the
     * side (+x), which must score above one straight ahead. All three still get a score, so
     * visibility only ranks candidates.
     */
    private static String visibilityPreference() {
        Vec3 look = new Vec3(0.0, 0.0, 1.0);
        require(DistantObservationPreparation.visibilityPreference(look, new Vec3(0.0, 0.0, -1.0))
                        > DistantObservationPreparation.visibilityPreference(look, new Vec3(1.0, 0.0, 0.0))
                        && DistantObservationPreparation.visibilityPreference(look, new Vec3(1.0, 0.0, 0.0))
                        > DistantObservationPreparation.visibilityPreference(look, look),
                "Behind > side > central view, all still eligible");
        return "Visibility is a preference, not a spawn prohibition";
    }

    /**
     * Completing one session for the first UUID must leave the second UUID's state empty. Saving
     * the data into a fresh CompoundTag and loading it back must still give the first UUID exactly
     * one record.
     */
    private static String playerIsolation() {
        HollowMindData data = new HollowMindData();
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        HollowMindState state = data.state(first);
        EncounterMemorySession session = session(state, EncounterOrigin.AUTONOMOUS);
        session.finish(400L, EncounterStopReason.COMPLETED);
        HollowMindState other = data.state(second);
        require(other.playerMemory().familiarity() == 0.0 && other.history().records().isEmpty()
                        && HollowMindData.load(data.m_7176_(new CompoundTag())).state(first)
                        .history().records().size() == 1,
                "Players remain independent through persistence");
        return "UUID state isolation preserved";
    }
}
