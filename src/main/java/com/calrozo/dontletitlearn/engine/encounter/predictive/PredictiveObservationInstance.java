/*
 * Runs an observation that first waits for the player to reach a predicted target before the
 * Hollow starts watching. The actor spawns facing the target with no look target and a dim glow.
 * On each tick, beforeObservationTick handles forced stops and close approaches, then feeds an
 * arrival test to PredictionWait and holds back the base tick while it waits. A match opens sight
 * for the base observation, and a miss starts an exit. Memory records the attempt, the match or
 * miss, and any approach.
 */
package com.calrozo.dontletitlearn.engine.encounter.predictive;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.engine.encounter.EncounterStopReason;
import com.calrozo.dontletitlearn.engine.encounter.EncounterType;
import com.calrozo.dontletitlearn.engine.encounter.building.PlayerAttentionTracker;
import com.calrozo.dontletitlearn.engine.encounter.observation.DistantObservationPhase;
import com.calrozo.dontletitlearn.engine.encounter.observation.ObservationConfig;
import com.calrozo.dontletitlearn.engine.encounter.observation.PassiveObservationInstance;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class PredictiveObservationInstance extends PassiveObservationInstance {
    private final PredictiveObservationPreparation preparation;
    private final PredictionWait wait;

    public PredictiveObservationInstance(
            ServerPlayer player,
            PredictiveObservationPreparation preparation,
            int waitTicks) {
        super(player, preparation.spawn(), PredictiveObservationConfig.OBSERVATION_TICKS, "PredictiveObservation");
        this.preparation = preparation;
        this.wait = new PredictionWait(waitTicks);
    }

    @Override public EncounterType type() { return EncounterType.PREDICTIVE_OBSERVATION; }
    /**
     * Reports WAITING only while the wait is pending and the timeline is still SPAWNING. Otherwise
     * it reports the timeline's phase name.
     */
    public String predictivePhase() {
        return wait.phase() == PredictionWait.Phase.WAITING
                && timeline.phase() == DistantObservationPhase.SPAWNING
                ? "WAITING" : timeline.phase().name();
    }
    public boolean predictionMatched() { return wait.phase() == PredictionWait.Phase.MATCHED; }

    @Override
    protected Vec3 initialLookTarget(ServerPlayer player) { return null; }

    @Override
    protected Vec3 initialFacingPoint(ServerPlayer player) {
        return preparation.target();
    }

    @Override
    protected void onStart(ServerPlayer player) {
        super.onStart(player);
        // Relies on super.onStart having added the actor so that actor() finds it, and sets the
        // waiting glow right away.
        actor().setInteriorGlowIntensity(PredictiveObservationConfig.WAITING_GLOW);
        DontLetItLearn.LOGGER.debug(
                "[PredictiveObservation] Started waiting player={} confidence={} target={} spawn={}",
                player.m_20148_(), preparation.confidence(), preparation.targetCell(), preparation.spawn());
    }

    @Override
    protected void onMemoryStarted() {
        memory().predictionAttempt(preparation.confidence(), preparation.targetCell());
    }

    @Override
    protected boolean beforeObservationTick(ServerPlayer player, TheHollowEntity hollow, int elapsedTicks) {
        // Either of these player states ends the encounter with FORCED and skips the base tick.
        if (player.m_5833_() || player.m_150110_().f_35935_) {
            stop(EncounterStopReason.FORCED);
            return false;
        }
        // Once exiting, returns true so the base tick can carry the exit through to FINISHED.
        if (timeline.phase() == DistantObservationPhase.EXITING) return true;
        // Checked before the wait phase, so coming within 6 of the actor triggers an emergency
        // exit whether the wait is still pending or has matched.
        if (player.m_20270_(hollow) <= PredictiveObservationConfig.PROXIMITY_RADIUS) {
            memory().predictionApproached();
            exitReason = EncounterStopReason.PROXIMITY_EXIT;
            timeline.beginEmergencyExit();
            hollow.setInteriorGlowIntensity(0f);
            return true;
        }
        // After a match or a miss the wait is final, so the base tick runs normally.
        if (wait.phase() != PredictionWait.Phase.WAITING) return true;
        // Clears any scripted look while waiting. On the tick of a match, the base tick then aims
        // it at the player.
        hollow.setScriptedLookPosition(null, ObservationConfig.HEAD_TURN_DEGREES_PER_TICK);
        double horizontalSq = player.m_20182_().m_82546_(preparation.target()).m_165925_();
        // Arrival needs the squared offset from m_165925_ to be at most 100 (10 squared) and the
        // gap between m_20186_ and the target's f_82480_ to be at most 8. A squared offset of 81
        // with a gap of 5 arrives, but the same offset with a gap of 9 does not.
        boolean arrived = horizontalSq <= PredictiveObservationConfig.ARRIVAL_RADIUS
                * PredictiveObservationConfig.ARRIVAL_RADIUS
                && Math.abs(player.m_20186_() - preparation.target().f_82480_) <= 8.0;
        // WAITING yields false, so sight, attention, the timeline and the FINISHED check are all
        // skipped that tick. The glow set for MATCHED is replaced later in the same tick by the
        // base class's timeline value.
        return switch (wait.tick(arrived)) {
            case WAITING -> {
                hollow.setInteriorGlowIntensity(PredictiveObservationConfig.WAITING_GLOW);
                yield false;
            }
            case MATCHED -> {
                memory().predictionMatched();
                memory().predictionApproached();
                hollow.setInteriorGlowIntensity(0.40f);
                DontLetItLearn.LOGGER.debug("[PredictiveObservation] Prediction matched encounter={}", instanceId());
                yield true;
            }
            case MISSED -> {
                memory().predictionMissed();
                exitReason = EncounterStopReason.PREDICTION_MISSED;
                // A miss starts a normal exit and passes the waiting glow to beginExit.
                timeline.beginExit(false, PredictiveObservationConfig.WAITING_GLOW);
                DontLetItLearn.LOGGER.debug("[PredictiveObservation] Prediction missed encounter={}", instanceId());
                yield true;
            }
        };
    }

    @Override
    protected boolean hasSight(ServerPlayer player, TheHollowEntity hollow) {
        // There is no sight until the prediction matches. After that, sight needs a clear line
        // between the two m_146892_ positions.
        return predictionMatched()
                && PlayerAttentionTracker.hasClearSight(level, hollow.m_146892_(), player.m_146892_(), hollow);
    }

    @Override
    protected void validateContext(ServerPlayer player, TheHollowEntity hollow) {
        // Beyond MAX_DISTANCE (48) the encounter exits quietly with PLAYER_OUT_OF_RANGE, and
        // quietExit ignores repeat calls once exiting.
        if (player.m_20270_(hollow) > PredictiveObservationConfig.MAX_DISTANCE) {
            quietExit(EncounterStopReason.PLAYER_OUT_OF_RANGE);
        }
    }

}
