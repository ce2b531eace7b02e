/*
 * Keeps one player's interaction counters, a familiarity score and the history of building-scan
 * reactions. Each event method bumps its counter and then raises familiarity by a configured gain.
 * Familiarity is only changed through setFamiliarity, which clamps it with
 * MemoryConfig.finiteClamp into 0 to MAX_FAMILIARITY. save writes every field plus the nested
 * reactions, and load rebuilds the object through the same setter, clamping the counters to be
 * non-negative.
 */
package com.calrozo.dontletitlearn.engine.mind;

import net.minecraft.nbt.CompoundTag;

/**
 * The last-event times start at -1, meaning no provocation or scan has happened yet.
 */
public final class PlayerMemory { private double familiarity; private long provocations, warnings, escalations, scans, attentionDetections, lastProvocation=-1, lastScan=-1; private ReactionHistory reactions = new ReactionHistory();
/**
 * provoke counts both a provocation and an escalation and stamps the time. completeObservation
 * adds a fixed 1.0 rather than a configured gain, so familiarity 3.5 becomes 4.5 unless the
 * maximum clamps it.
 */
public double familiarity(){return familiarity;}public long provocations(){return provocations;}public long warnings(){return warnings;}public long escalations(){return escalations;}public long scans(){return scans;}public long attentionDetections(){return attentionDetections;}public long lastProvocation(){return lastProvocation;}public long lastScan(){return lastScan;}public ReactionHistory reactions(){return reactions;}public void resetReactions(){reactions=new ReactionHistory();}public void setFamiliarity(double v){familiarity=MemoryConfig.finiteClamp(v,0.0,MemoryConfig.MAX_FAMILIARITY);}public void setProvocations(long v){provocations=Math.max(0,v);} private void gain(double b){setFamiliarity(familiarity+b);} public void notice(){attentionDetections++;gain(MemoryConfig.ATTENTION_GAIN);} public void warn(){warnings++;gain(MemoryConfig.WARNING_GAIN);} public void provoke(long time){provocations++;escalations++;lastProvocation=time;gain(MemoryConfig.ESCALATION_GAIN);} public void completeScan(long time){scans++;lastScan=time;gain(MemoryConfig.PLAYER_SCAN_GAIN);} public void completeObservation(){gain(1.0);}
/**
 * Snapshot captures only familiarity and provocations, not the other counters or the reactions.
 */
public record Snapshot(double familiarity,long provocations){} public Snapshot snapshot(){return new Snapshot(familiarity,provocations);}
/**
 * On load a missing last-time key restores -1 instead of 0, and the reactions are rebuilt by
 * ReactionHistory.load, which applies its own history limit.
 */
public CompoundTag save(){CompoundTag t=new CompoundTag();t.m_128347_("Familiarity",familiarity);t.m_128356_("Provocations",provocations);t.m_128356_("Warnings",warnings);t.m_128356_("Escalations",escalations);t.m_128356_("PlayerScans",scans);t.m_128356_("AttentionDetections",attentionDetections);t.m_128356_("LastProvocation",lastProvocation);t.m_128356_("LastPlayerScan",lastScan);t.m_128365_("Reactions",reactions.save());return t;} public static PlayerMemory load(CompoundTag t){PlayerMemory m=new PlayerMemory();m.setFamiliarity(t.m_128459_("Familiarity"));m.setProvocations(t.m_128454_("Provocations"));m.warnings=Math.max(0,t.m_128454_("Warnings"));m.escalations=Math.max(0,t.m_128454_("Escalations"));m.scans=Math.max(0,t.m_128454_("PlayerScans"));m.attentionDetections=Math.max(0,t.m_128454_("AttentionDetections"));m.lastProvocation=t.m_128441_("LastProvocation")?t.m_128454_("LastProvocation"):-1;m.lastScan=t.m_128441_("LastPlayerScan")?t.m_128454_("LastPlayerScan"):-1;m.reactions=ReactionHistory.load(t.m_128469_("Reactions"));return m;}}
