/*
 * Runs a per-player director that decides when to start encounters. It keeps short-lived runtime
 * flags in the players map and keeps lasting per-player state in HollowMindData. tick polls every
 * online player, first closing out any tracked encounter that has finished and then calling
 * evaluate once the stored next-evaluation time is reached. evaluate applies a gate, weighs the
 * encounter types against recent history, window availability and predictive availability, and
 * either rolls a choice or takes a forced one. It then hands off to EncounterManager and writes
 * cooldowns, backoffs and traces back into the state. Join, dimension change, logout and server
 * stop hooks keep the runtime map in step, and status and why render the recorded traces as text.
 */
package com.calrozo.dontletitlearn.engine.mind;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.ReleaseRuntime;
import com.calrozo.dontletitlearn.engine.encounter.EncounterInstance;
import com.calrozo.dontletitlearn.engine.encounter.EncounterManager;
import com.calrozo.dontletitlearn.engine.encounter.EncounterOrigin;
import com.calrozo.dontletitlearn.engine.encounter.EncounterState;
import com.calrozo.dontletitlearn.engine.encounter.EncounterStopReason;
import com.calrozo.dontletitlearn.engine.encounter.EncounterType;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemory;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemoryData;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanReaction;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanReactionResolver;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanStartResult;
import com.calrozo.dontletitlearn.engine.encounter.observation.DistantObservationEncounterInstance;
import com.calrozo.dontletitlearn.engine.encounter.observation.DistantObservationStartResult;
import com.calrozo.dontletitlearn.engine.encounter.predictive.PredictiveObservationInstance;
import com.calrozo.dontletitlearn.engine.encounter.predictive.PredictiveObservationPreparation;
import com.calrozo.dontletitlearn.engine.encounter.window.KnownBuildingContext;
import com.calrozo.dontletitlearn.engine.encounter.window.WindowObservationConfig;
import com.calrozo.dontletitlearn.engine.encounter.window.WindowObservationInstance;
import com.calrozo.dontletitlearn.engine.encounter.window.WindowObservationStartResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public final class HollowMindManager {
    /**
     * Single shared instance, so runtime state lives for the whole server process and is keyed by
     * player UUID.
     */
    public static final HollowMindManager INSTANCE = new HollowMindManager();

    /**
     * Volatile per-player runtime state, keyed by UUID. Entries are created by onJoin, or lazily
     * by runtime(). They are removed on logout and all cleared on server stop.
     */
    private final Map<UUID, RuntimeState> players = new HashMap<>();

    private HollowMindManager() {}

    /**
     * Creates runtime state for a player who has none, gives them a startup grace window, and
     * repairs stored state. A second call for a player already in the map returns at once, so
     * grace is not restarted.
     */
    public void onJoin(ServerPlayer player) {
        if (players.containsKey(player.m_20148_())) {
            return;
        }
        long now = gameTime(player.f_8924_);
        RuntimeState runtime = new RuntimeState();
        runtime.graceUntil = now + HollowMindConfig.STARTUP_GRACE_TICKS;
        players.put(player.m_20148_(), runtime);
        HollowMindData data = HollowMindData.get(player.f_8924_);
        HollowMindState state = data.state(player.m_20148_());
        // Repairs any history entries left mid-encounter by a previous session before new
        // decisions are made.
        state.history().recoverInterrupted(now);
        // An encounter recorded as RUNNING cannot still be tracked, because the runtime map was
        // just created empty. It is closed as CANCELLED so the stored result does not stay stuck.
        if (state.lastEncounterResult() == HollowMindEncounterResult.RUNNING) {
            state.recordEnd(now, HollowMindEncounterResult.CANCELLED);
        }
        // Takes the later of the stored time and one fresh interval from now, so a long stored
        // wait is kept but a past-due time cannot fire right after joining.
        state.setNextEvaluationTime(Math.max(
                state.nextEvaluationTime(),
                now + HollowMindPolicy.evaluationInterval(player.m_217043_(), false)));
        data.changed();
        if (state.enabled()) {
            DontLetItLearn.LOGGER.debug("[HollowMind] Autonomous Director enabled for player {}", player.m_20148_());
        }
    }

    /**
     * Opens a 20-tick window that context() reports as a dimension change. It also restarts grace
     * with the test-mode length when test mode is on.
     */
    public void onDimensionChanged(ServerPlayer player) {
        RuntimeState runtime = runtime(player);
        long now = gameTime(player.f_8924_);
        runtime.changingDimensionUntil = now + 20L;
        runtime.graceUntil = now + (runtime.testMode ? HollowMindConfig.TEST_STARTUP_GRACE_TICKS : HollowMindConfig.STARTUP_GRACE_TICKS);
    }

    /**
     * Removing the entry first means a later runtime() call would rebuild it through onJoin.
     * observeEnd still records a tracked encounter that had already finished.
     */
    public void onLogout(ServerPlayer player) {
        RuntimeState runtime = players.remove(player.m_20148_());
        if (runtime != null) {
            observeEnd(player, runtime);
        }
    }

    /**
     * Flushes finished tracked encounters for every online player before dropping all runtime
     * state. Encounters that are not yet FINISHED are not recorded by observeEnd.
     */
    public void onServerStopping(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            RuntimeState runtime = players.get(player.m_20148_());
            if (runtime != null) {
                observeEnd(player, runtime);
            }
        }
        players.clear();
    }

    /**
     * Per-tick driver. observeEnd runs for every player, even when the director is disabled, so
     * results of earlier encounters are still recorded. evaluate only runs when enabled and when
     * now has reached nextEvaluationTime.
     */
    public void tick(MinecraftServer server) {
        long now = gameTime(server);
        HollowMindData data = HollowMindData.get(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            RuntimeState runtime = runtime(player);
            observeEnd(player, runtime);
            HollowMindState state = data.state(player.m_20148_());
            if (state.enabled() && now >= state.nextEvaluationTime()) {
                evaluate(player, false);
            }
        }
    }

    /**
     * With forceBuildingScan true, recordMemory becomes false, so the scan starts with
     * MANUAL_DEBUG origin. With false, this is an ordinary unforced evaluation that records
     * memory.
     */
    public HollowMindDecisionResult evaluate(ServerPlayer player, boolean forceBuildingScan) {
        return evaluate(player, forceBuildingScan, !forceBuildingScan);
    }

    public HollowMindDecisionResult evaluate(ServerPlayer player, boolean forceBuildingScan, boolean recordMemory) {
        return evaluate(player, forceBuildingScan ? HollowMindDecision.BUILDING_SCAN : null, recordMemory);
    }

    public HollowMindDecisionResult forceDistantObservation(ServerPlayer player, boolean recordMemory) {
        return evaluate(player, HollowMindDecision.DISTANT_OBSERVATION, recordMemory);
    }

    public HollowMindDecisionResult forceWindowObservation(ServerPlayer player, boolean recordMemory) {
        return evaluate(player, HollowMindDecision.WINDOW_OBSERVATION, recordMemory);
    }

    public HollowMindDecisionResult forcePredictiveObservation(ServerPlayer player, boolean recordMemory) {
        return evaluate(player, HollowMindDecision.PREDICTIVE_OBSERVATION, recordMemory);
    }

    /**
     * Core decision path. forced null means the choice is rolled from weights. A non-null value
     * skips the roll and uses the lighter safetyGate instead of the full gate.
     */
    private HollowMindDecisionResult evaluate(
            ServerPlayer player, @Nullable HollowMindDecision forced, boolean recordMemory) {
        boolean forceEncounter = forced != null;
        RuntimeState runtime = runtime(player);
        // Clears a finished tracked encounter before building the context, so a stale instance
        // does not count as active.
        observeEnd(player, runtime);
        HollowMindData data = HollowMindData.get(player.f_8924_);
        HollowMindState state = data.state(player.m_20148_());
        long now = gameTime(player.f_8924_);
        HollowMindContext context = context(player, state, runtime, now);
        // Repetition factors from recent autonomous building scans and distant observations. They
        // are captured for the trace and reused by the building-scan predicate below.
        double historyMultiplier =
                MemoryConfig.directorRepetition(state.history().recentAutonomousBuildings());
        HollowMindPolicy.Weights initialWeights = HollowMindPolicy.weights(state.history());
        double buildingWeight = initialWeights.building();
        double observationMultiplier = MemoryConfig.directorRepetition(
                state.history().recentAutonomous(EncounterType.DISTANT_OBSERVATION));
        // Seeds the decision trace with no candidate and a roll of -1.0. It stays that way unless
        // the building-scan predicate later fills in candidate details, which is how why() shows
        // "Candidate: NONE".
        state.decisionTrace(new MindDecisionTrace(
                        historyMultiplier, buildingWeight, null, null, 0, 1.0, 1.0, 1.0, -1.0)
                .withObservation(
                        observationMultiplier,
                        initialWeights.observation(),
                        null,
                        0.0));
        HollowMindReason gate = forceEncounter
                ? HollowMindPolicy.safetyGate(context)
                : HollowMindPolicy.gate(context);
        // Window and predictive traces are reset to empty using the gate outcome, so a rejected
        // evaluation never shows stale snapshots.
        state.windowTrace(WindowDecisionTrace.empty(gate.name()));
        state.predictiveTrace(PredictiveDecisionTrace.empty(gate));
        if (gate != HollowMindReason.ELIGIBLE_AND_SELECTED) {
            state.recordEvaluation(now, HollowMindDecision.NOTHING, gate, null);
            // Reschedules a rejected evaluation to the latest of one interval from now and the
            // blocking deadline. For example, with now 1000, interval 600 and an
            // ENCOUNTER_COOLDOWN gate with cooldownUntil 5000, the next try is at 5000, not 1600.
            // Other gates only wait the interval.
            state.setNextEvaluationTime(Math.max(
                    now + HollowMindPolicy.evaluationInterval(player.m_217043_(), runtime.testMode),
                    gate == HollowMindReason.STARTUP_GRACE
                            ? runtime.graceUntil
                            : gate == HollowMindReason.ENCOUNTER_COOLDOWN
                                    ? state.cooldownUntil()
                                    : now));
            data.changed();
            debug(
                    runtime,
                    "gate={} player={} cooldownRemaining={} graceRemaining={} nextEvaluation={}",
                    gate,
                    player.m_20148_(),
                    remaining(state.cooldownUntil(), now),
                    remaining(runtime.graceUntil, now),
                    state.nextEvaluationTime());
            return new HollowMindDecisionResult(HollowMindDecision.NOTHING, gate, null);
        }

        // A known building is only resolved when the player's level key equals Level.f_46428_.
        // Elsewhere a DIMENSION_NOT_ELIGIBLE resolution with no building is used, so window
        // availability becomes 0.
        KnownBuildingContext.Resolution windowContext = player.m_284548_().m_46472_() == Level.f_46428_
                ? KnownBuildingContext.resolve(player)
                : new KnownBuildingContext.Resolution(
                        WindowObservationStartResult.DIMENSION_NOT_ELIGIBLE,
                        null);
        double windowHistory = MemoryConfig.directorRepetition(
                state.history().recentAutonomous(EncounterType.WINDOW_OBSERVATION));
        state.windowTrace(WindowDecisionTrace.eligible(windowContext, windowHistory, now));
        // Window availability is the product of the building's familiarity factor and its recency
        // factor. It is 0 unless resolution succeeded, which lets the policy drop window weight
        // when no building is known.
        double windowAvailability = windowContext.result() == WindowObservationStartResult.SUCCESS
                ? WindowObservationConfig.familiarity(windowContext.building().familiarity())
                        * WindowObservationConfig.recency(windowContext.building(), now)
                : 0.0;
        state.predictiveTrace(PredictiveDecisionTrace.evaluate(player, state, now));
        // Final weights, unlike initialWeights, include window and predictive availability. These
        // weights are the ones the roll is scaled against.
        HollowMindPolicy.Weights weights = HollowMindPolicy.weights(
                state.history(),
                windowAvailability,
                state.predictiveTrace().availability());
        // A forced call uses -1.0 as a marker and never consults chooseRoll. Otherwise the random
        // value is scaled by weights.total() and mapped to a decision by chooseRoll.
        double roll = forceEncounter ? -1.0 : player.m_217043_().m_188500_() * weights.total();
        HollowMindDecision decision = forced != null ? forced : HollowMindPolicy.chooseRoll(roll, weights);
        debug(runtime, "player={} weights={} roll={} decision={}", player.m_20148_(), weights, roll, decision);

        // A rolled NOTHING is recorded as RANDOM_NOOP and waits one plain interval, with no
        // cooldown or grace check.
        if (decision == HollowMindDecision.NOTHING) {
            state.recordEvaluation(now, decision, HollowMindReason.RANDOM_NOOP, null);
            state.setNextEvaluationTime(now + HollowMindPolicy.evaluationInterval(player.m_217043_(), runtime.testMode));
            data.changed();
            debug(
                    runtime,
                    "decision=NOTHING reason=RANDOM_NOOP player={} nextEvaluation={}",
                    player.m_20148_(),
                    state.nextEvaluationTime());
            return new HollowMindDecisionResult(decision, HollowMindReason.RANDOM_NOOP, null);
        }
        // Predictive, window and distant choices each go to their own start method, which records
        // the evaluation and reschedules on its own. Only BUILDING_SCAN falls through to the code
        // below.
        if (decision == HollowMindDecision.PREDICTIVE_OBSERVATION) {
            return startPredictiveObservation(player, runtime, state, now, forced != null, recordMemory);
        }
        if (decision == HollowMindDecision.WINDOW_OBSERVATION) {
            return startWindowObservation(player, runtime, state, now, forced != null, recordMemory);
        }
        if (decision == HollowMindDecision.DISTANT_OBSERVATION) {
            return startObservation(player, runtime, state, now, forced != null, recordMemory);
        }

        DontLetItLearn.LOGGER.debug("[HollowMind] Selected BUILDING_SCAN for {}", player.m_20148_());
        // Origin rule shared by every start path: MANUAL_DEBUG when memory is not recorded,
        // NATURAL_ENCOUNTER when forced with memory recorded, and otherwise AUTONOMOUS.
        EncounterOrigin origin = !recordMemory
                ? EncounterOrigin.MANUAL_DEBUG
                : forceEncounter ? EncounterOrigin.NATURAL_ENCOUNTER : EncounterOrigin.AUTONOMOUS;
        BuildingScanStartResult start = EncounterManager.INSTANCE.tryStartBuildingScan(
                player,
                origin,
                preparation -> {
                    // A null building means no stored memory matches this candidate. The trace
                    // then records a null id and familiarity 0.
                    BuildingMemory building = BuildingMemoryData.get(player.m_284548_())
                            .findMatching(player.m_284548_(), preparation.candidate());
                    double novelty = BuildingInterestPolicy.novelty(building);
                    double recency = BuildingInterestPolicy.recency(building, now);
                    double chance = novelty * recency;
                    double interestRoll = player.m_217043_().m_188500_();
                    state.decisionTrace(new MindDecisionTrace(
                                    historyMultiplier,
                                    buildingWeight,
                                    building == null ? null : building.id(),
                                    BlockPos.m_274446_(preparation.candidate().center()),
                                    building == null ? 0 : building.familiarity(),
                                    novelty,
                                    recency,
                                    chance,
                                    interestRoll)
                            .withObservation(
                                    observationMultiplier,
                                    weights.observation(),
                                    null,
                                    0.0));
                    debug(
                            runtime,
                            "building={} familiarity={} novelty={} recency={} chance={} roll={}",
                            preparation.candidate().center(),
                            building == null ? 0 : building.familiarity(),
                            novelty,
                            recency,
                            chance,
                            interestRoll);
                    return interestRoll < chance;
                });

        // On success, cooldown and tracking are handled in recordSuccessfulStart. The log turns
        // the ticks until the next evaluation into whole seconds by dividing by 20.
        if (start == BuildingScanStartResult.SUCCESS) {
            state.recordEvaluation(now, decision, HollowMindReason.ELIGIBLE_AND_SELECTED, start);
            recordSuccessfulStart(player, runtime, state, now, forceEncounter, EncounterType.BUILDING_SCAN);
            DontLetItLearn.LOGGER.debug(
                    "[HollowMind] Building Scan started for {}; origin={}; next opportunity in {}s",
                    player.m_20148_(),
                    origin,
                    remaining(state.nextEvaluationTime(), now) / 20L);
        } else {
            // A DECLINED result, where the interest predicate said no, backs off by
            // MIN_INTEREST_BACKOFF_TICKS plus a random extra from m_188503_(1_201). Any other
            // failure uses the policy's failure backoff.
            int backoff = start == BuildingScanStartResult.DECLINED
                    ? MemoryConfig.MIN_INTEREST_BACKOFF_TICKS + player.m_217043_().m_188503_(1_201)
                    : HollowMindPolicy.failureBackoff(player.m_217043_());
            state.recordEvaluation(
                    now,
                    decision,
                    start == BuildingScanStartResult.DECLINED
                            ? HollowMindReason.BUILDING_TOO_FAMILIAR
                            : HollowMindReason.START_FAILED,
                    start);
            state.setNextEvaluationTime(now + backoff);
            DontLetItLearn.LOGGER.debug(
                    "[HollowMind] Building Scan start failed for {}: {}; retry in {}s",
                    player.m_20148_(),
                    start,
                    backoff / 20);
        }
        // Saved state is marked changed once for both branches. The returned reason is read back
        // from state after recordEvaluation.
        data.changed();
        return new HollowMindDecisionResult(decision, state.lastReason(), start);
    }

    /**
     * Starts a predictive observation in two stages. The preparation attempt is computed here,
     * then the manager's start decides the reason. Success goes through recordSuccessfulStart, and
     * any other reason backs off.
     */
    private HollowMindDecisionResult startPredictiveObservation(
            ServerPlayer player,
            RuntimeState runtime,
            HollowMindState state,
            long now,
            boolean forced,
            boolean recordMemory) {
        EncounterOrigin origin = !recordMemory
                ? EncounterOrigin.MANUAL_DEBUG
                : forced ? EncounterOrigin.NATURAL_ENCOUNTER : EncounterOrigin.AUTONOMOUS;
        PredictiveObservationPreparation.Attempt attempt =
                PredictiveObservationPreparation.tryPrepare(player, origin);
        // When the selection came from a snapshot, each of its lines is written to the debug log
        // before the start is attempted.
        if (attempt.selection() != null && attempt.selection().usingSnapshot()) {
            for (String line : attempt.selection().lines()) {
                DontLetItLearn.LOGGER.debug("[PredictiveObservation][ManualDebug] {}", line);
            }
        }
        // The preparation is folded into the predictive trace before the start attempt, so why()
        // shows it even when the start fails.
        state.predictiveTrace(state.predictiveTrace().withPreparation(attempt));
        HollowMindReason result =
                EncounterManager.INSTANCE.tryStartPredictiveObservation(player, origin, attempt);
        state.recordEvaluation(now, HollowMindDecision.PREDICTIVE_OBSERVATION, result, null);
        if (result == HollowMindReason.PREDICTIVE_OBSERVATION_SELECTED) {
            recordSuccessfulStart(
                    player, runtime, state, now, forced, EncounterType.PREDICTIVE_OBSERVATION);
        } else {
            state.setNextEvaluationTime(now + HollowMindPolicy.failureBackoff(player.m_217043_()));
        }
        HollowMindData.get(player.f_8924_).changed();
        DontLetItLearn.LOGGER.debug(
                "[PredictiveObservation] Preparation player={} origin={} reason={} confidence={} candidates={} selected={}",
                player.m_20148_(),
                origin,
                result,
                attempt.prediction() == null ? "N/A" : attempt.prediction().confidence(),
                attempt.safeCandidates(),
                attempt.preparation());
        return new HollowMindDecisionResult(
                HollowMindDecision.PREDICTIVE_OBSERVATION, result, null);
    }

    /**
     * Only unforced starts set a cooldown, record the start in history and track the manager's
     * active instance in runtime.active. Forced starts just wait one interval. Their encounters
     * are never tracked, so observeEnd never records their end.
     */
    private void recordSuccessfulStart(
            ServerPlayer player,
            RuntimeState runtime,
            HollowMindState state,
            long now,
            boolean forced,
            EncounterType type) {
        // The cooldown length depends on encounter type and test mode. It also becomes the next
        // evaluation delay, so no new evaluation fires before the cooldown ends.
        if (!forced) {
            int cooldown = HollowMindPolicy.successfulCooldown(
                    player.m_217043_(), runtime.testMode, type);
            state.recordStart(now, now + cooldown, type);
            state.setNextEvaluationTime(now + cooldown);
            runtime.active = EncounterManager.INSTANCE.activeFor(player.m_20148_());
        } else {
            state.setNextEvaluationTime(now + HollowMindPolicy.evaluationInterval(
                    player.m_217043_(), runtime.testMode));
        }
    }

    /**
     * Starts a distant observation after its own gate. That gate needs the Level.f_46428_ level,
     * plus surfaceContext unless the call is forced, so forcing skips only the surface check.
     */
    private HollowMindDecisionResult startObservation(
            ServerPlayer player,
            RuntimeState runtime,
            HollowMindState state,
            long now,
            boolean forced,
            boolean recordMemory) {
        HollowMindReason gate = HollowMindPolicy.observationGate(
                player.m_284548_().m_46472_() == Level.f_46428_,
                forced || surfaceContext(player));
        // A rejected gate uses failure backoff rather than the plain interval, and returns without
        // calling the manager.
        if (gate != HollowMindReason.ELIGIBLE_AND_SELECTED) {
            state.recordEvaluation(now, HollowMindDecision.DISTANT_OBSERVATION, gate, null);
            state.setNextEvaluationTime(now + HollowMindPolicy.failureBackoff(player.m_217043_()));
            HollowMindData.get(player.f_8924_).changed();
            debug(runtime, "DISTANT_OBSERVATION rejected player={} reason={}", player.m_20148_(), gate);
            return new HollowMindDecisionResult(HollowMindDecision.DISTANT_OBSERVATION, gate, null);
        }

        EncounterOrigin origin = !recordMemory
                ? EncounterOrigin.MANUAL_DEBUG
                : forced ? EncounterOrigin.NATURAL_ENCOUNTER : EncounterOrigin.AUTONOMOUS;
        DontLetItLearn.LOGGER.debug("[HollowMind] Selected DISTANT_OBSERVATION for {}", player.m_20148_());
        // The callback copies the prepared position and distance into the decision trace, keeping
        // the multiplier and weight already stored there.
        DistantObservationStartResult result =
                EncounterManager.INSTANCE.tryStartDistantObservation(player, origin, prepared ->
                        state.decisionTrace(state.decisionTrace().withObservation(
                                state.decisionTrace().observationMultiplier(),
                                state.decisionTrace().effectiveObservationWeight(),
                                BlockPos.m_274446_(prepared.position()),
                                prepared.distance())));
        // Manager results map to three reasons: SUCCESS, NO_OBSERVATION_POSITION, and START_FAILED
        // for anything else.
        HollowMindReason reason =
                result == DistantObservationStartResult.SUCCESS
                        ? HollowMindReason.DISTANT_OBSERVATION_SELECTED
                        : result == DistantObservationStartResult.NO_OBSERVATION_POSITION
                        ? HollowMindReason.NO_OBSERVATION_POSITION
                        : HollowMindReason.START_FAILED;
        state.recordEvaluation(now, HollowMindDecision.DISTANT_OBSERVATION, reason, null);
        // The raw start result is stored separately, so why() can show it next to the mapped
        // reason.
        state.observationStartResult(result);
        if (result == DistantObservationStartResult.SUCCESS) {
            recordSuccessfulStart(player, runtime, state, now, forced, EncounterType.DISTANT_OBSERVATION);
        } else {
            state.setNextEvaluationTime(now + HollowMindPolicy.failureBackoff(player.m_217043_()));
        }
        HollowMindData.get(player.f_8924_).changed();
        DontLetItLearn.LOGGER.debug(
                "[HollowMind] DISTANT_OBSERVATION start={} player={} origin={} nextEvaluation={}",
                result,
                player.m_20148_(),
                origin,
                state.nextEvaluationTime());
        return new HollowMindDecisionResult(HollowMindDecision.DISTANT_OBSERVATION, reason, null, result);
    }

    /**
     * Starts a window observation. The preparation callback advances the window trace with the
     * attempt, so the snapshot reflects whatever preparation reached.
     */
    private HollowMindDecisionResult startWindowObservation(
            ServerPlayer player,
            RuntimeState runtime,
            HollowMindState state,
            long now,
            boolean forced,
            boolean recordMemory) {
        EncounterOrigin origin = !recordMemory
                ? EncounterOrigin.MANUAL_DEBUG
                : forced ? EncounterOrigin.NATURAL_ENCOUNTER : EncounterOrigin.AUTONOMOUS;
        WindowObservationStartResult result =
                EncounterManager.INSTANCE.tryStartWindowObservation(
                        player,
                        origin,
                        attempt -> state.windowTrace(state.windowTrace().prepared(attempt)));
        HollowMindReason reason;
        if (result == WindowObservationStartResult.SUCCESS) {
            reason = HollowMindReason.WINDOW_OBSERVATION_SELECTED;
        } else {
            // Failure reasons are matched to HollowMindReason by constant name. A
            // WindowObservationStartResult with no constant of the same name falls back to
            // START_FAILED instead of throwing.
            try {
                reason = HollowMindReason.valueOf(result.name());
            } catch (IllegalArgumentException ignored) {
                reason = HollowMindReason.START_FAILED;
            }
        }
        state.recordEvaluation(now, HollowMindDecision.WINDOW_OBSERVATION, reason, null);
        if (result == WindowObservationStartResult.SUCCESS) {
            recordSuccessfulStart(player, runtime, state, now, forced, EncounterType.WINDOW_OBSERVATION);
        } else {
            state.setNextEvaluationTime(now + HollowMindPolicy.failureBackoff(player.m_217043_()));
        }
        HollowMindData.get(player.f_8924_).changed();
        DontLetItLearn.LOGGER.debug(
                "[HollowMind] WINDOW_OBSERVATION start={} player={} origin={} nextEvaluation={}",
                result,
                player.m_20148_(),
                origin,
                state.nextEvaluationTime());
        return new HollowMindDecisionResult(HollowMindDecision.WINDOW_OBSERVATION, reason, null);
    }

    /**
     * True when level.m_46805_ at the player's position holds and either height check passes. The
     * first compares m_20188_ with the MOTION_BLOCKING height at the player's column. The second
     * allows m_20186_ down to 4 below the MOTION_BLOCKING_NO_LEAVES height: for example, a height
     * of 70 accepts a value of 66.
     */
    public static boolean surfaceContext(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        if (!level.m_46805_(player.m_20183_())) {
            return false;
        }
        return player.m_20188_()
                        >= level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                                player.m_146903_(),
                                player.m_146907_())
                || player.m_20186_()
                        >= level.m_6924_(
                                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                player.m_146903_(),
                                player.m_146907_()) - 4;
    }

    /**
     * Enabling pushes the next evaluation one full interval out, so turning the director on never
     * fires at once. Disabling leaves stored times as they are; tick simply stops evaluating.
     */
    public void setEnabled(ServerPlayer player, boolean enabled) {
        HollowMindData data = HollowMindData.get(player.f_8924_);
        HollowMindState state = data.state(player.m_20148_());
        state.setEnabled(enabled);
        if (enabled) {
            state.setNextEvaluationTime(gameTime(player.f_8924_) + HollowMindPolicy.evaluationInterval(
                    player.m_217043_(), runtime(player).testMode));
        }
        data.changed();
        DontLetItLearn.LOGGER.debug("[HollowMind] Autonomous Director {} for player {}", enabled ? "enabled" : "disabled", player.m_20148_());
    }

    public void setDebug(ServerPlayer player, boolean enabled) {
        // Debug logging can only be turned on while development tools are enabled. Otherwise the
        // flag is forced to false.
        runtime(player).debug = enabled && ReleaseRuntime.developmentToolsEnabled();
    }

    /**
     * Test mode is likewise forced off without development tools. Both turning it on and off
     * restart grace with the matching length and reschedule the next evaluation with the matching
     * interval.
     */
    public void setTestMode(ServerPlayer player, boolean enabled) {
        RuntimeState runtime = runtime(player);
        enabled = enabled && ReleaseRuntime.developmentToolsEnabled();
        runtime.testMode = enabled;
        long now = gameTime(player.f_8924_);
        runtime.graceUntil = now + (enabled ? HollowMindConfig.TEST_STARTUP_GRACE_TICKS : HollowMindConfig.STARTUP_GRACE_TICKS);
        HollowMindData data = HollowMindData.get(player.f_8924_);
        HollowMindState state = data.state(player.m_20148_());
        // Only when entering test mode, the stored cooldown is passed through shortenCooldownTo
        // with now plus TEST_MAX_COOLDOWN_TICKS.
        if (enabled) {
            state.shortenCooldownTo(now + HollowMindConfig.TEST_MAX_COOLDOWN_TICKS);
        }
        state.setNextEvaluationTime(now + HollowMindPolicy.evaluationInterval(player.m_217043_(), enabled));
        data.changed();
    }

    /**
     * Builds the same context evaluate uses, for diagnostics, without evaluating or changing
     * schedule state.
     */
    public HollowMindContext diagnosticContext(ServerPlayer player) {
        HollowMindState state = HollowMindData.get(player.f_8924_).state(player.m_20148_());
        return context(player, state, runtime(player), gameTime(player.f_8924_));
    }

    /**
     * Human-readable status lines mixing stored counters and traces with live lookups.
     */
    public List<String> status(ServerPlayer player) {
        HollowMindState state = HollowMindData.get(player.f_8924_).state(player.m_20148_());
        RuntimeState runtime = runtime(player);
        long now = gameTime(player.f_8924_);
        EncounterInstance active = EncounterManager.INSTANCE.activeFor(player.m_20148_());
        // Counts remembered buildings within 56 blocks of the player. The next line repeats the
        // same query to find the highest familiarity, and shows 0 when none are near.
        int known = BuildingMemoryData.get(player.m_284548_()).near(player.m_284548_(), player.m_20183_(), 56.0).size();
        List<String> lines = new ArrayList<>();
        lines.add("HollowMind: " + (state.enabled() ? "ENABLED" : "DISABLED")
                + (runtime.testMode ? " | TEST MODE" : "")
                + (runtime.debug ? " | DEBUG" : ""));
        lines.add("Player Familiarity: " + state.playerMemory().familiarity() + "/100; Provocations: " + state.playerMemory().provocations());
        lines.add("Last reaction: " + state.playerMemory().reactions().last());
        lines.add("Most familiar nearby building: " + BuildingMemoryData.get(player.m_284548_())
                .near(player.m_284548_(), player.m_20183_(), 56.0).stream()
                .mapToInt(BuildingMemory::familiarity)
                .max()
                .orElse(0) + "/5");
        lines.add("Active encounter: " + (active == null ? "NONE" : active.type()));
        if (active instanceof DistantObservationEncounterInstance observation) {
            lines.add("Observation phase: " + observation.phase());
        }
        // Shows the later of the next evaluation and the grace end, since a gated evaluation
        // cannot pass before grace expires. A disabled director shows PAUSED.
        lines.add("Next evaluation: " + (state.enabled()
                ? seconds(remaining(Math.max(state.nextEvaluationTime(), runtime.graceUntil), now))
                : "PAUSED"));
        lines.add("Encounter cooldown: " + seconds(remaining(state.cooldownUntil(), now)));
        lines.add("Startup grace: " + seconds(remaining(runtime.graceUntil, now)));
        lines.add("Last decision: " + state.lastDecision() + " (" + state.lastReason() + ")");
        lines.add("Last autonomous encounter: " + (state.lastAutonomousEncounterType() == null
                ? "NONE" : state.lastAutonomousEncounterType()));
        lines.add("Last encounter result: " + state.lastEncounterResult());
        lines.add("Known buildings nearby: " + known);
        lines.add("Window snapshot: " + state.windowTrace());
        if (active instanceof WindowObservationInstance window) {
            lines.add("Window phase: " + window.phase()
                    + "; building=" + window.buildingMemoryId()
                    + "; window=" + window.preparation().window());
        }
        lines.add("Autonomous Window Observations: started " + state.windowObservationsStarted()
                + ", completed " + state.windowObservationsCompleted());
        lines.add("Autonomous Building Scans: started " + state.buildingScansStarted()
                + ", completed " + state.buildingScansCompleted());
        lines.add("Autonomous Distant Observations: started " + state.observationsStarted()
                + ", completed " + state.observationsCompleted());
        lines.add("Predictive evaluation snapshot: " + state.predictiveTrace());
        lines.add("Predictive live route: " + state.routine().predict(now));
        lines.add("Predictions attempted/matched/missed: "
                + state.routine().attempted() + "/" + state.routine().matched()
                + "/" + state.routine().missed());
        if (active instanceof PredictiveObservationInstance predictive) {
            lines.add("Predictive phase: " + predictive.predictivePhase());
        }
        return lines;
    }

    /**
     * Explains the last evaluation from its stored traces. Lines marked live are recomputed now
     * and may differ from the snapshot.
     */
    public List<String> why(ServerPlayer player) {
        HollowMindState state = HollowMindData.get(player.f_8924_).state(player.m_20148_());
        long now = gameTime(player.f_8924_);
        MindDecisionTrace trace = state.decisionTrace();
        return List.of(
                "Last evaluation snapshot (before encounter; not live memory):",
                "Base weights: NOTHING=70; BUILDING_SCAN=18; DISTANT_OBSERVATION=36; WINDOW_OBSERVATION=8; PREDICTIVE_OBSERVATION=6",
                "Predictive snapshot: " + state.predictiveTrace(),
                "Predictive live route: " + state.routine().predict(now),
                "Window evaluation snapshot: " + state.windowTrace(),
                "Observation snapshot: multiplier=" + trace.observationMultiplier()
                        + "; effective weight=" + trace.effectiveObservationWeight()
                        + "; position=" + trace.observationPosition()
                        + "; distance=" + trace.observationDistance(),
                "Observation start result: " + state.lastObservationStartResult(),
                "History multiplier: " + trace.historyMultiplier()
                        + "; effective weight: " + trace.effectiveBuildingWeight(),
                trace.center() == null
                        ? "Candidate: NONE (no building evaluated)"
                        : "Candidate: " + (trace.building() == null
                                ? "NEW (ID assigned on successful study)"
                                : trace.building())
                                + " at " + trace.center(),
                trace.center() == null
                        ? "Candidate familiarity: N/A"
                        : "Candidate familiarity at evaluation: " + trace.familiarity() + "/5"
                                + "; novelty: " + trace.novelty() + "; recency: " + trace.recency()
                                + "; start chance: " + trace.chance()
                                + "; roll: " + trace.roll(),
                "Last HollowMind evaluation: " + (state.lastEvaluationTime() < 0 ? "NONE" : state.lastEvaluationTime()),
                "Decision: " + state.lastDecision(),
                "Reason: " + state.lastReason(),
                "Start result: " + (state.lastStartResult() == null ? "NONE" : state.lastStartResult()),
                "Last failed attempt: " + (state.lastFailedAttemptResult() == null ? "NONE" : state.lastFailedAttemptResult()),
                "Cooldown remaining: " + seconds(remaining(state.cooldownUntil(), now)),
                "Live history: " + state.history().records().size()
                        + "/32"
                        + "; Director recent: " + state.history().recentAutonomousBuildings()
                        + "; current multiplier: "
                        + MemoryConfig.directorRepetition(state.history().recentAutonomousBuildings()),
                "Live Director weights (without window context): "
                        + HollowMindPolicy.weights(state.history()),
                "Live building values: /dli mind memory (nearby IDs); /dli mind history (encounter IDs)");
    }

    /**
     * Packs everything the gates need into one immutable context. Because of the last part of the
     * third check, the player object only counts when the server's player list returns that very
     * instance for its UUID.
     */
    private HollowMindContext context(ServerPlayer player, HollowMindState state, RuntimeState runtime, long now) {
        EncounterInstance active = EncounterManager.INSTANCE.activeFor(player.m_20148_());
        return new HollowMindContext(
                player.m_20148_(),
                now,
                player.m_284548_().m_46468_(),
                state.enabled(),
                player.m_6084_()
                        && !player.m_213877_()
                        && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player,
                player.m_5833_(),
                player.m_5803_(),
                now < runtime.changingDimensionUntil,
                active != null && active.state() != EncounterState.FINISHED,
                player.m_284548_().m_6042_().f_223549_(),
                player.m_284548_().m_46805_(player.m_20183_()),
                runtime.graceUntil,
                state.cooldownUntil());
    }

    /**
     * Records the end of the tracked encounter once it has FINISHED. Unfinished or untracked
     * encounters return with nothing changed.
     */
    private void observeEnd(ServerPlayer player, RuntimeState runtime) {
        EncounterInstance tracked = runtime.active;
        if (tracked == null || tracked.state() != EncounterState.FINISHED) {
            return;
        }
        // On HANDOFF, when the manager now holds a different instance, tracking moves to it and
        // nothing is recorded. The end is recorded only when the chain of handoffs finally stops.
        if (tracked.stopReason() == EncounterStopReason.HANDOFF) {
            EncounterInstance next = EncounterManager.INSTANCE.activeFor(player.m_20148_());
            if (next != null && next != tracked) {
                runtime.active = next;
                return;
            }
        }
        // Stop reasons collapse to three results: COMPLETED stays COMPLETED, ERROR becomes FAILED,
        // and every other reason, including a handoff with no successor, becomes CANCELLED.
        HollowMindEncounterResult result = tracked.stopReason() == EncounterStopReason.COMPLETED
                ? HollowMindEncounterResult.COMPLETED
                : tracked.stopReason() == EncounterStopReason.ERROR
                        ? HollowMindEncounterResult.FAILED
                        : HollowMindEncounterResult.CANCELLED;
        HollowMindData data = HollowMindData.get(player.f_8924_);
        HollowMindState state = data.state(player.m_20148_());
        long now = gameTime(player.f_8924_);
        state.recordEnd(now, result);
        // The later of the stored time and one interval from now, so an end never brings forward
        // an evaluation already scheduled after the cooldown.
        state.setNextEvaluationTime(Math.max(
                state.nextEvaluationTime(),
                now + HollowMindPolicy.evaluationInterval(player.m_217043_(), runtime.testMode)));
        data.changed();
        // Clearing tracking makes later observeEnd calls no-ops until another unforced start sets
        // it again.
        runtime.active = null;
        DontLetItLearn.LOGGER.debug(
                "[HollowMind][Memory] Director observed encounter={} player={} state={} origin={} recordMemory={} autonomous={} result={} history={} directorRecent={} multiplier={}",
                tracked.instanceId(),
                player.m_20148_(),
                System.identityHashCode(state),
                tracked.origin(),
                tracked.origin().recordsMemory(),
                tracked.origin() == EncounterOrigin.AUTONOMOUS,
                result,
                state.history().records().size(),
                state.history().recentAutonomous(tracked.type()),
                MemoryConfig.directorRepetition(state.history().recentAutonomous(tracked.type())));
    }

    /**
     * Lazy lookup: a player with no entry, for example after a logout-then-command race, is given
     * one through onJoin, which also repairs stored state and starts a fresh grace window.
     */
    private RuntimeState runtime(ServerPlayer player) {
        RuntimeState current = players.get(player.m_20148_());
        if (current != null) {
            return current;
        }
        onJoin(player);
        return players.get(player.m_20148_());
    }

    /**
     * Logs the inputs and weights the reaction resolver used for a chosen building-scan reaction.
     * It only writes when the player's debug flag is set.
     */
    public void logReaction(
            ServerPlayer player,
            BuildingScanReactionResolver.Context context,
            BuildingScanReaction selected) {
        debug(
                runtime(player),
                "reaction memory={} recent={} weights={} selected={}",
                context.player(),
                context.recentReactions(),
                BuildingScanReactionResolver.weightsFor(context),
                selected);
    }

    private void debug(RuntimeState runtime, String message, Object... args) {
        if (runtime.debug) {
            DontLetItLearn.LOGGER.debug("[HollowMind] " + message, args);
        }
    }

    private static long gameTime(MinecraftServer server) {
        return server.m_129783_().m_46467_();
    }

    /**
     * Ticks left until a deadline, clamped at zero. For example, a deadline of 100 at time 150
     * gives 0 rather than -50.
     */
    private static long remaining(long deadline, long now) {
        return Math.max(0L, deadline - now);
    }

    /**
     * Formats ticks as minutes and seconds at 20 ticks per second, dropping partial seconds. For
     * example, 2510 ticks gives 125 s, shown as "2m 5s".
     */
    private static String seconds(long ticks) {
        long total = ticks / 20L;
        return (total / 60L) + "m " + (total % 60L) + "s";
    }

    /**
     * Per-session flags and deadlines held only in the players map; lasting director state is read
     * from HollowMindData. Grace and dimension-change values are absolute game times compared
     * against now.
     */
    private static final class RuntimeState {
        private long graceUntil;
        private long changingDimensionUntil;
        private boolean testMode;
        private boolean debug;
        /**
         * Set only for unforced successful starts and cleared by observeEnd once the end is
         * recorded.
         */
        @Nullable
        private EncounterInstance active;
    }
}
