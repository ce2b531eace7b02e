/*
 * Computes and records the weight of a predictive-observation encounter for one player at a given
 * tick. evaluate runs eligibility checks, asks the player's routine memory for a prediction,
 * records it in the debug snapshots, and multiplies the configured base weight by repetition,
 * familiarity and confidence multipliers. withPreparation then folds in the result of preparing
 * the observation and zeroes the weight if preparation failed. Only the reason and the numbers
 * survive save and load.
 */
package com.calrozo.dontletitlearn.engine.mind;

import com.calrozo.dontletitlearn.engine.encounter.EncounterType;
import com.calrozo.dontletitlearn.engine.encounter.predictive.PredictiveObservationPreparation;
import com.calrozo.dontletitlearn.engine.mind.routine.DebugPredictionSnapshots;
import com.calrozo.dontletitlearn.engine.mind.routine.PlayerRoutineMemory;
import com.calrozo.dontletitlearn.engine.mind.routine.RoutineConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * effectiveWeight is 0 whenever the prediction is unavailable or a preparation attempt did not
 * succeed.
 */
public record PredictiveDecisionTrace(HollowMindReason reason, PlayerRoutineMemory.Prediction prediction, double history, double familiarity, double confidence, double effectiveWeight, PredictiveObservationPreparation.Attempt prepared) {
    /**
     * All multipliers are 0 and the prediction is null, so availability() also returns 0.
     */
    public static PredictiveDecisionTrace empty(HollowMindReason reason){return new PredictiveDecisionTrace(reason,null,0,0,0,0,null);}
    /**
     * The checks run in order, alive non-spectator, then overworld, then surface, and the first
     * failure becomes the reason. The prediction's reason string goes through valueOf, so it must
     * name a HollowMindReason constant. Example: with h=0.5, f=1.2 and c=0.8, the weight is the
     * base times 0.48.
     */
    public static PredictiveDecisionTrace evaluate(ServerPlayer player, HollowMindState state, long tick){if(player.m_5833_()||!player.m_6084_())return empty(HollowMindReason.INVALID_PLAYER);if(player.m_9236_().m_46472_()!=Level.f_46428_)return empty(HollowMindReason.DIMENSION_NOT_ELIGIBLE);if(!HollowMindManager.surfaceContext(player))return empty(HollowMindReason.PLAYER_NOT_SURFACE);var p=state.routine().predict(tick);DebugPredictionSnapshots.INSTANCE.observe(player.m_20148_(),state.routine().current(),p,tick);double h=MemoryConfig.directorRepetition(state.history().recentAutonomous(EncounterType.PREDICTIVE_OBSERVATION));double f=RoutineConfig.familiarityMultiplier(state.playerMemory().familiarity());double c=RoutineConfig.confidenceMultiplier(p.confidence());return new PredictiveDecisionTrace(HollowMindReason.valueOf(p.reason()),p,h,f,c,p.available()?HollowMindConfig.PREDICTIVE_OBSERVATION_WEIGHT*h*f*c:0,null);}
    /**
     * The preparation's reason replaces the evaluation reason while the multipliers are kept
     * unchanged.
     */
    public PredictiveDecisionTrace withPreparation(PredictiveObservationPreparation.Attempt a){return new PredictiveDecisionTrace(a.reason(),prediction,history,familiarity,confidence,a.success()?effectiveWeight:0,a);}
    /**
     * Keeps the reason and the weights; the prediction and the preparation are not saved.
     */
    public CompoundTag save(){CompoundTag t=new CompoundTag();t.m_128359_("Reason",reason.name());t.m_128347_("History",history);t.m_128347_("Familiarity",familiarity);t.m_128347_("Confidence",confidence);t.m_128347_("Weight",effectiveWeight);return t;}
    /**
     * A missing or unknown Reason loads as NOT_EVALUATED; the prediction and the preparation load as null.
     */
    public static PredictiveDecisionTrace load(CompoundTag t){return new PredictiveDecisionTrace(HollowMindState.parse(HollowMindReason.class,t.m_128461_("Reason"),HollowMindReason.NOT_EVALUATED),null,t.m_128459_("History"),t.m_128459_("Familiarity"),t.m_128459_("Confidence"),t.m_128459_("Weight"),null);}
    /**
     * Leaves out the base weight and the repetition history. It reads 0 after load because the
     * prediction is not restored.
     */
    public double availability(){return prediction!=null&&prediction.available()?familiarity*confidence:0.0;}
    /**
     * Prediction-dependent parts print N/A when the prediction is null, for example after load.
     * The source reads DEBUG_SNAPSHOT only when a selection exists and uses a snapshot.
     */
    @Override public String toString(){return "base=6; reason="+reason+"; history="+history+"; familiarity="+familiarity+"; confidence multiplier="+confidence+"; effective="+effectiveWeight+"; prediction confidence="+(prediction==null?"N/A":prediction.confidence())+"; predicted targets="+(prediction==null||prediction.cells().isEmpty()?"N/A":prediction.cells())+"; safe position="+(prepared==null?"N/A (not prepared)":prepared.preparation())+"; preparation prediction source="+(prepared==null?"N/A":(prepared.selection()!=null&&prepared.selection().usingSnapshot()?"DEBUG_SNAPSHOT (MANUAL_DEBUG only)":"LIVE"));}
}
