/*
 * Mutable state of one encounter: its id, type, origin, start and end ticks, result, building,
 * prediction data, and boolean flags for what happened and how the player left. The event flags
 * are only ever set, never cleared, except handoff, which finish derives from the stop reason. The
 * exit methods OR new values into the flags. save and load move every field through a CompoundTag
 * by key name, using -1 and missing keys for absent values.
 */
package com.calrozo.dontletitlearn.engine.mind;

import com.calrozo.dontletitlearn.engine.encounter.EncounterOrigin;
import com.calrozo.dontletitlearn.engine.encounter.EncounterStopReason;
import com.calrozo.dontletitlearn.engine.encounter.EncounterType;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanReaction;
import com.calrozo.dontletitlearn.engine.mind.routine.RouteCell;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class EncounterRecord {
    private final UUID id; private final EncounterType type; private final EncounterOrigin origin; private final long start;
    /**
     * end stays -1 and result stays RUNNING until finish is called.
     */
    private long end=-1; private HollowMindEncounterResult result=HollowMindEncounterResult.RUNNING; private UUID building;
    private boolean noticed, warning, escalation, handoff, studied, debugSuppressed, sustainedAttention, lineOfSightLost, playerMovedOutOfRange, playerLeftBuilding, windowInvalidated, proximityExit;
    /**
     * A predictionConfidence of -1 means no prediction. save skips any negative value and load
     * restores -1 when the key is missing.
     */
    private double predictionConfidence=-1; private boolean predictionMatched, waitExpired, playerApproached; private RouteCell predictedCell;
    private BuildingScanReaction reaction;
    public EncounterRecord(UUID id, EncounterType type, EncounterOrigin origin, long start, UUID building) { this.id=id; this.type=type; this.origin=origin; this.start=start; this.building=building; }

    public UUID id() { return id; }
    public EncounterType type() { return type; }
    /**
     * Once suppressed, this reports MANUAL_DEBUG. save writes the raw origin and DebugSuppressed
     * as separate keys, so the override still applies after load.
     */
    public EncounterOrigin origin() { return debugSuppressed ? EncounterOrigin.MANUAL_DEBUG : origin; }
    public void suppressLearning() { debugSuppressed=true; }
    public long start() { return start; } public long end() { return end; }
    public HollowMindEncounterResult result() { return result; }
    public UUID building() { return building; } public boolean noticed() { return noticed; }
    public boolean warning() { return warning; } public boolean escalation() { return escalation; }
    public boolean handoff() { return handoff; }
    public boolean studied() { return studied; }
    public BuildingScanReaction reaction() { return reaction; }
    public boolean sustainedAttention() { return sustainedAttention; }
    public boolean lineOfSightLost() { return lineOfSightLost; }
    public boolean playerMovedOutOfRange() { return playerMovedOutOfRange; }
    public boolean playerLeftBuilding() { return playerLeftBuilding; }
    public boolean windowInvalidated() { return windowInvalidated; }
    public boolean proximityExit() { return proximityExit; }
    /**
     * The flags are ORed, so exit reasons add up across calls and passing false never clears one.
     */
    public void windowExit(boolean left, boolean invalid, boolean proximity) { playerLeftBuilding |= left; windowInvalidated |= invalid; proximityExit |= proximity; }
    public void recordSustainedAttention() { sustainedAttention=true; }
    public void observationExit(boolean sightLost, boolean outOfRange) { lineOfSightLost |= sightLost; playerMovedOutOfRange |= outOfRange; }
    public double predictionConfidence() { return predictionConfidence; } public boolean predictionMatched() { return predictionMatched; }
    public boolean waitExpired() { return waitExpired; } public boolean playerApproached(){return playerApproached;}
    public void prediction(double confidence, RouteCell cell){ predictionConfidence=confidence; predictedCell=cell; }
    public void matchPrediction(){ predictionMatched=true; }
    /**
     * A missed prediction is stored as waitExpired; there is no separate missed flag.
     */
    public void missPrediction(){ waitExpired=true; }
    public void approachPrediction(){ playerApproached=true; }
    public void notice() { noticed=true; } public void warn() { warning=true; } public void escalate() { escalation=true; }
    public void reaction(BuildingScanReaction value) { reaction=value; }
    /**
     * Overwrites building, so the id given at construction is replaced by the resolved one.
     */
    public void studied(UUID resolved) { studied=true; building=resolved; }
    /**
     * Maps HANDOFF to HANDED_OFF, COMPLETED to COMPLETED and ERROR to FAILED; any other reason
     * becomes CANCELLED. handoff is true only for HANDOFF.
     */
    public void finish(long now, EncounterStopReason reason) { end=now; handoff=reason==EncounterStopReason.HANDOFF; result=handoff?HollowMindEncounterResult.HANDED_OFF:reason==EncounterStopReason.COMPLETED?HollowMindEncounterResult.COMPLETED:reason==EncounterStopReason.ERROR?HollowMindEncounterResult.FAILED:HollowMindEncounterResult.CANCELLED; }

    /**
     * Optional keys are left out when absent: PredictionConfidence when negative, and
     * PredictedCell and Building when null. A missing reaction is written as an empty name.
     */
    public CompoundTag save() { CompoundTag tag=new CompoundTag(); tag.m_128362_("Id",id); tag.m_128359_("Type",type.name()); if(predictionConfidence>=0)tag.m_128347_("PredictionConfidence",predictionConfidence); if(predictedCell!=null)tag.m_128365_("PredictedCell",predictedCell.save()); tag.m_128379_("PredictionMatched",predictionMatched); tag.m_128379_("WaitExpired",waitExpired); tag.m_128379_("PlayerApproached",playerApproached); tag.m_128359_("Origin", origin.name()); tag.m_128356_("Start",start); tag.m_128356_("End",end); tag.m_128359_("Result",result.name()); if(building!=null)tag.m_128362_("Building",building); tag.m_128379_("PlayerLeftBuilding",playerLeftBuilding); tag.m_128379_("WindowInvalidated",windowInvalidated); tag.m_128379_("ProximityExit",proximityExit); tag.m_128379_("SustainedAttention",sustainedAttention); tag.m_128379_("LineOfSightLost",lineOfSightLost); tag.m_128379_("PlayerMovedOutOfRange",playerMovedOutOfRange); tag.m_128379_("Noticed",noticed); tag.m_128379_("Warning",warning); tag.m_128379_("Escalation",escalation); tag.m_128379_("DebugSuppressed",debugSuppressed); tag.m_128379_("Handoff",handoff); tag.m_128379_("Studied",studied); tag.m_128359_("Reaction",reaction==null?"":reaction.name()); return tag; }
    /**
     * Reverses save: a missing End gives -1 and a missing Building gives null. A Reaction name
     * that matches no constant makes valueOf throw IllegalArgumentException, which is caught and
     * leaves reaction null.
     */
    public static EncounterRecord load(CompoundTag tag) { EncounterRecord r=new EncounterRecord(tag.m_128342_("Id"),EncounterType.valueOf(tag.m_128461_("Type")),EncounterOrigin.valueOf(tag.m_128461_("Origin")),tag.m_128454_("Start"),tag.m_128403_("Building")?tag.m_128342_("Building"):null); r.predictionConfidence=tag.m_128441_("PredictionConfidence")?tag.m_128459_("PredictionConfidence"):-1; if(tag.m_128441_("PredictedCell"))r.predictedCell=RouteCell.load(tag.m_128469_("PredictedCell")); r.predictionMatched=tag.m_128471_("PredictionMatched"); r.waitExpired=tag.m_128471_("WaitExpired"); r.playerApproached=tag.m_128471_("PlayerApproached"); r.end=tag.m_128441_("End")?tag.m_128454_("End"):-1; r.result=HollowMindEncounterResult.valueOf(tag.m_128461_("Result")); r.playerLeftBuilding=tag.m_128471_("PlayerLeftBuilding"); r.windowInvalidated=tag.m_128471_("WindowInvalidated"); r.proximityExit=tag.m_128471_("ProximityExit"); r.debugSuppressed=tag.m_128471_("DebugSuppressed"); r.sustainedAttention=tag.m_128471_("SustainedAttention"); r.lineOfSightLost=tag.m_128471_("LineOfSightLost"); r.playerMovedOutOfRange=tag.m_128471_("PlayerMovedOutOfRange"); r.noticed=tag.m_128471_("Noticed"); r.warning=tag.m_128471_("Warning"); r.escalation=tag.m_128471_("Escalation"); r.handoff=tag.m_128471_("Handoff"); r.studied=tag.m_128471_("Studied"); try { r.reaction=BuildingScanReaction.valueOf(tag.m_128461_("Reaction")); } catch(IllegalArgumentException ignored) {} return r; }
}
