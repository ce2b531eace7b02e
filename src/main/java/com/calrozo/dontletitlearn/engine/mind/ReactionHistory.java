/*
 * Keeps a bounded list of recent building-scan reactions with their times, plus a lifetime count
 * and a last time for each reaction kind. record appends to the list, trims the oldest entries
 * beyond MemoryConfig.HISTORY_LIMIT and updates both maps. Because of this, counts keep growing
 * after the list drops entries. save writes all three structures, and load rebuilds them under the
 * same bound.
 */
package com.calrozo.dontletitlearn.engine.mind;

import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanReaction;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class ReactionHistory {
public record Entry(BuildingScanReaction reaction,long time){} private final List<Entry> recent=new ArrayList<>(); private final EnumMap<BuildingScanReaction,Long> counts=new EnumMap<>(BuildingScanReaction.class),lastTimes=new EnumMap<>(BuildingScanReaction.class);
/**
 * Trimming removes from the front, so with a limit of 3 a fourth record drops the first one. last
 * returns null and lastTime returns -1 when nothing has been recorded.
 */
public void record(BuildingScanReaction r,long t){recent.add(new Entry(r,t)); while(recent.size()>MemoryConfig.HISTORY_LIMIT)recent.remove(0); counts.merge(r,1L,Long::sum); lastTimes.put(r,t);} public List<BuildingScanReaction> recentReactions(){return recent.stream().map(Entry::reaction).toList();} public BuildingScanReaction last(){return recent.isEmpty()?null:recent.get(recent.size()-1).reaction();} public long count(BuildingScanReaction r){return counts.getOrDefault(r,0L);} public long lastTime(BuildingScanReaction r){return lastTimes.getOrDefault(r,-1L);}
/**
 * A count and a last time are written for every enum value, so reactions never recorded are saved
 * as 0 and -1.
 */
public CompoundTag save(){CompoundTag t=new CompoundTag();ListTag list=new ListTag();for(Entry e:recent){CompoundTag x=new CompoundTag();x.m_128359_("Reaction",e.reaction().name());x.m_128356_("Time",e.time());list.add(x);}t.m_128365_("Recent",list);CompoundTag c=new CompoundTag(),l=new CompoundTag();for(BuildingScanReaction r:BuildingScanReaction.values()){c.m_128356_(r.name(),count(r));l.m_128356_(r.name(),lastTime(r));}t.m_128365_("Counts",c);t.m_128365_("LastTimes",l);return t;}
/**
 * Only the last HISTORY_LIMIT list entries are read, and names that are no longer enum constants
 * are skipped. Counts are clamped at 0, and a missing last time becomes -1.
 */
public static ReactionHistory load(CompoundTag t){ReactionHistory h=new ReactionHistory();ListTag list=t.m_128437_("Recent",10);for(int i=Math.max(0,list.size()-MemoryConfig.HISTORY_LIMIT);i<list.size();i++){CompoundTag e=list.m_128728_(i);try{h.recent.add(new Entry(BuildingScanReaction.valueOf(e.m_128461_("Reaction")),e.m_128454_("Time")));}catch(IllegalArgumentException ignored){}}for(BuildingScanReaction r:BuildingScanReaction.values()){h.counts.put(r,Math.max(0,t.m_128469_("Counts").m_128454_(r.name())));CompoundTag l=t.m_128469_("LastTimes");h.lastTimes.put(r,l.m_128441_(r.name())?l.m_128454_(r.name()):-1L);}return h;}}
