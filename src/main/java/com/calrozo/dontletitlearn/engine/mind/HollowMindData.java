/*
 * Saved store that maps each player's UUID to their HollowMindState, kept in the server's
 * saved-data storage under one fixed name. get loads the store or creates it, state creates
 * entries the first time they are asked for, and changed lets sessions flag the store for saving
 * after they change an entry.
 */
package com.calrozo.dontletitlearn.engine.mind;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class HollowMindData extends SavedData {
    private static final String DATA_NAME="dontletitlearn_hollowmind_v1";
    private final Map<UUID, HollowMindState> players=new HashMap<>();

    public static HollowMindData get(MinecraftServer server){return server.m_129783_().m_8895_().m_164861_(HollowMindData::load, HollowMindData::new, DATA_NAME);}
    /**
     * A newly created state flags the data for saving at once, so the new entry is written even if
     * nothing changes it afterwards.
     */
    public HollowMindState state(UUID id){HollowMindState existing=players.get(id); if(existing!=null)return existing; HollowMindState created=new HollowMindState(); players.put(id,created); m_77762_(); return created;}
    public void changed(){m_77762_();}

    /**
     * Entries without a Player UUID are skipped rather than given a fresh id.
     */
    public static HollowMindData load(CompoundTag tag){HollowMindData data=new HollowMindData(); ListTag entries=tag.m_128437_("Players",10); for(int i=0;i<entries.size();i++){CompoundTag entry=entries.m_128728_(i); if(entry.m_128403_("Player"))data.players.put(entry.m_128342_("Player"), HollowMindState.load(entry.m_128469_("State")));} return data;}
    @Override public CompoundTag m_7176_(CompoundTag tag){ListTag entries=new ListTag(); players.forEach((id,state)->{CompoundTag entry=new CompoundTag(); entry.m_128362_("Player",id); entry.m_128365_("State",state.save()); entries.add(entry);}); tag.m_128405_("DataVersion", 5); tag.m_128365_("Players",entries); return tag;}
}
