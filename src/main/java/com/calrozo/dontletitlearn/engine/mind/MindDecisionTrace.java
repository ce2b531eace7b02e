/*
 * Records the inputs and outcome of one building-scan decision, and optionally a distant
 * observation, so they can be stored in and restored from an NBT compound tag. The short
 * constructor fills the four observation fields with defaults: multiplier 1.0, the configured
 * distant-observation weight, no position and distance 0. withObservation copies the building part
 * and replaces only those four fields. save and load map each component to a named key, and load
 * falls back to the same defaults when observation keys are absent.
 */
package com.calrozo.dontletitlearn.engine.mind;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public record MindDecisionTrace(double historyMultiplier, double effectiveBuildingWeight, UUID building, BlockPos center, int familiarity, double novelty, double recency, double chance, double roll, double observationMultiplier, double effectiveObservationWeight, BlockPos observationPosition, double observationDistance) {
    public MindDecisionTrace(double h, double b, UUID id, BlockPos c, int f, double n, double r, double ch, double roll) { this(h,b,id,c,f,n,r,ch,roll,1.0,HollowMindConfig.DISTANT_OBSERVATION_WEIGHT,null,0.0); }
    public MindDecisionTrace withObservation(double m,double w,BlockPos p,double d){return new MindDecisionTrace(historyMultiplier,effectiveBuildingWeight,building,center,familiarity,novelty,recency,chance,roll,m,w,p,d);}
    /**
     * Neutral trace for when nothing was evaluated; load also returns it whenever the tag has no
     * HistoryMultiplier key.
     */
    public static MindDecisionTrace empty(){return new MindDecisionTrace(1,HollowMindConfig.BUILDING_SCAN_WEIGHT,null,null,0,1,1,1,-1);}
    /**
     * A null building, center or observation position is skipped rather than written, and each
     * position is packed into a single long.
     */
    public CompoundTag save(){CompoundTag t=new CompoundTag();t.m_128347_("ObservationMultiplier",observationMultiplier);t.m_128347_("ObservationWeight",effectiveObservationWeight);if(observationPosition!=null)t.m_128356_("ObservationPosition",observationPosition.m_121878_());t.m_128347_("ObservationDistance",observationDistance);t.m_128347_("HistoryMultiplier",historyMultiplier);t.m_128347_("BuildingWeight",effectiveBuildingWeight);if(building!=null)t.m_128362_("Building",building);if(center!=null)t.m_128356_("Center",center.m_121878_());t.m_128405_("Familiarity",familiarity);t.m_128347_("Novelty",novelty);t.m_128347_("Recency",recency);t.m_128347_("Chance",chance);t.m_128347_("Roll",roll);return t;}
    /**
     * Each observation key is checked on its own, so a tag holding only the building fields still
     * loads with the short constructor's observation defaults.
     */
    public static MindDecisionTrace load(CompoundTag t){if(!t.m_128441_("HistoryMultiplier"))return empty();return new MindDecisionTrace(t.m_128459_("HistoryMultiplier"),t.m_128459_("BuildingWeight"),t.m_128403_("Building")?t.m_128342_("Building"):null,t.m_128441_("Center")?BlockPos.m_122022_(t.m_128454_("Center")):null,t.m_128451_("Familiarity"),t.m_128459_("Novelty"),t.m_128459_("Recency"),t.m_128459_("Chance"),t.m_128459_("Roll"),t.m_128441_("ObservationMultiplier")?t.m_128459_("ObservationMultiplier"):1,t.m_128441_("ObservationWeight")?t.m_128459_("ObservationWeight"):HollowMindConfig.DISTANT_OBSERVATION_WEIGHT,t.m_128441_("ObservationPosition")?BlockPos.m_122022_(t.m_128454_("ObservationPosition")):null,t.m_128459_("ObservationDistance"));}
}
