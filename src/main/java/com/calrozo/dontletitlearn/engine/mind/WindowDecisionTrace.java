/*
 * Records how the weight of a window-observation encounter was derived and how preparing it turned
 * out. eligible takes a resolved known-building context, a history multiplier and a tick, and
 * derives familiarity and recency multipliers from the building memory. It gives a nonzero weight
 * only when the context resolved to SUCCESS. prepared copies those numbers and adds the window,
 * the actor position and the start result from a preparation attempt. save and load round-trip
 * through NBT, leaving out a null building and null positions.
 */
package com.calrozo.dontletitlearn.engine.mind;

import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemory;
import com.calrozo.dontletitlearn.engine.encounter.window.KnownBuildingContext;
import com.calrozo.dontletitlearn.engine.encounter.window.WindowObservationConfig;
import com.calrozo.dontletitlearn.engine.encounter.window.WindowObservationPreparation;
import com.calrozo.dontletitlearn.engine.encounter.window.WindowObservationStartResult;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * reason and startResult hold enum names as strings, and a startResult of N/A means no preparation
 * has been applied yet.
 */
public record WindowDecisionTrace(UUID building,int familiarity,double history,double familiarityMultiplier,double recency,double effectiveWeight,String reason,BlockPos window,BlockPos actor,String startResult) {
    /**
     * History and recency are 1 here, but the familiarity multiplier and the weight are 0.
     */
    public static WindowDecisionTrace empty(String r){return new WindowDecisionTrace(null,0,1,0,1,0,r,null,null,"N/A");}
    /**
     * Weight is WINDOW_OBSERVATION_WEIGHT × history × fam × rec, so history 1, fam 0.5 and rec 0.8
     * give 0.4 of the base. With no building, fam is 0 and the weight is 0.
     */
    public static WindowDecisionTrace eligible(KnownBuildingContext.Resolution context,double history,long tick){BuildingMemory b=context.building();double fam=b==null?0:WindowObservationConfig.familiarity(b.familiarity()),rec=WindowObservationConfig.recency(b,tick);boolean e=context.result()==WindowObservationStartResult.SUCCESS;return new WindowDecisionTrace(b==null?null:b.id(),b==null?0:b.familiarity(),history,fam,rec,e?HollowMindConfig.WINDOW_OBSERVATION_WEIGHT*history*fam*rec:0,context.result().name(),null,null,"N/A");}
    /**
     * Both reason and startResult take the attempt's result name. The weight is carried over
     * unchanged even when the attempt failed, and the actor is the preparation position turned
     * into a block position.
     */
    public WindowDecisionTrace prepared(WindowObservationPreparation.Attempt attempt){WindowObservationPreparation p=attempt.preparation();return new WindowDecisionTrace(building,familiarity,history,familiarityMultiplier,recency,effectiveWeight,attempt.result().name(),p==null?null:p.window(),p==null?null:BlockPos.m_274446_(p.position()),attempt.result().name());}
    public CompoundTag save(){CompoundTag t=new CompoundTag();if(building!=null)t.m_128362_("Building",building);t.m_128405_("Familiarity",familiarity);t.m_128347_("History",history);t.m_128347_("FamiliarityMultiplier",familiarityMultiplier);t.m_128347_("Recency",recency);t.m_128347_("Weight",effectiveWeight);t.m_128359_("Reason",reason);t.m_128359_("StartResult",startResult);if(window!=null)t.m_128356_("Window",window.m_121878_());if(actor!=null)t.m_128356_("Actor",actor.m_121878_());return t;}
    /**
     * The Reason key alone decides whether anything is read; without it the trace loads as empty
     * NOT_EVALUATED.
     */
    public static WindowDecisionTrace load(CompoundTag t){if(!t.m_128441_("Reason"))return empty("NOT_EVALUATED");return new WindowDecisionTrace(t.m_128403_("Building")?t.m_128342_("Building"):null,t.m_128451_("Familiarity"),t.m_128459_("History"),t.m_128459_("FamiliarityMultiplier"),t.m_128459_("Recency"),t.m_128459_("Weight"),t.m_128461_("Reason"),t.m_128441_("Window")?BlockPos.m_122022_(t.m_128454_("Window")):null,t.m_128441_("Actor")?BlockPos.m_122022_(t.m_128454_("Actor")):null,t.m_128461_("StartResult"));}
    /**
     * Familiarity prints N/A when there is no building, because it is 0 in that case.
     */
    @Override public String toString(){return "WINDOW_OBSERVATION: base=8; building="+(building==null?"N/A":building)+"; familiarity="+(building==null?"N/A":familiarity)+"; history="+history+"; familiarityMultiplier="+familiarityMultiplier+"; recency="+recency+"; weight="+effectiveWeight+"; reason="+reason+"; window="+(window==null?"N/A":window)+"; actor="+(actor==null?"N/A":actor)+"; start="+startResult;}
}
