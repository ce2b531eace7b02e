/*
 * Pairs a decision with its reason and an optional start result for a building scan or a distant
 * observation; the three-argument constructor leaves the observation result null.
 */
package com.calrozo.dontletitlearn.engine.mind;

import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanStartResult;
import com.calrozo.dontletitlearn.engine.encounter.observation.DistantObservationStartResult;

import javax.annotation.Nullable;

public record HollowMindDecisionResult(HollowMindDecision decision,HollowMindReason reason,@Nullable BuildingScanStartResult startResult,@Nullable DistantObservationStartResult observationStartResult){
    public HollowMindDecisionResult(HollowMindDecision decision,HollowMindReason reason,BuildingScanStartResult result){this(decision,reason,result,null);}
}
