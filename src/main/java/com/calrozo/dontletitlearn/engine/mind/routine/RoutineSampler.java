/*
 * Runs once per server tick for each player, turning movement into route observations and
 * building-occupancy samples in PlayerRoutineMemory. Per-player Sampling state in the players map
 * holds the last positions and the next due ticks. Occupancy sampling and route sampling each run
 * on their own interval. Any ineligible tick or a position jump calls reset, which drops that
 * state and breaks continuity. The next tick then starts from a fresh baseline instead of learning
 * a false transition. Players in debugPlayers also get particles at their predicted cells and
 * extra log lines.
 */
package com.calrozo.dontletitlearn.engine.mind.routine;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.ReleaseRuntime;
import com.calrozo.dontletitlearn.engine.control.PlayerControl;
import com.calrozo.dontletitlearn.engine.control.PlayerControlLockManager;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemory;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemoryData;
import com.calrozo.dontletitlearn.engine.encounter.window.KnownBuildingContext;
import com.calrozo.dontletitlearn.engine.mind.HollowMindData;
import com.calrozo.dontletitlearn.engine.mind.HollowMindManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class RoutineSampler {
    public static final RoutineSampler INSTANCE=new RoutineSampler();
    /**
     * A player is only added while development tools are enabled; disabling debug removes them
     * either way.
     */
    private final Set<UUID> debugPlayers=new HashSet<>();
    public void debug(ServerPlayer player,boolean enabled){if(enabled&&ReleaseRuntime.developmentToolsEnabled())debugPlayers.add(player.m_20148_());else debugPlayers.remove(player.m_20148_());}
    /**
     * tick is the position seen last tick and sample the position at the last route sample. next
     * and nextBuilding are the due ticks for route and occupancy sampling. sleeping detects the
     * moment sleep starts, and building is the building the player was last inside.
     */
    private static final class Sampling{Vec3 tick,sample;long next,nextBuilding;boolean sleeping;BuildingMemory building;}
    private final Map<UUID,Sampling> players=new HashMap<>();
    private RoutineSampler(){}
    public static boolean eligible(boolean alive,boolean spectator,boolean flying,boolean overworld,boolean loaded,boolean surface,boolean scripted){
        return alive&&!spectator&&!flying&&overworld&&loaded&&surface&&!scripted;
    }
    /**
     * Compares squared distances to avoid a square root; a null start counts as discontinuous. For
     * example, maxDistance 3 allows a squared distance of up to 9.
     */
    public static boolean continuous(Vec3 from,Vec3 to,double maxDistance){return from!=null&&from.m_82557_(to)<=maxDistance*maxDistance;}
    public void reset(ServerPlayer player){
        DebugPredictionSnapshots.INSTANCE.clear(player.m_20148_());
        players.remove(player.m_20148_());
        HollowMindData data=HollowMindData.get(player.f_8924_);
        PlayerRoutineMemory routine=data.state(player.m_20148_()).routine();
        routine.breakContinuity();
        // An occupied anchor is closed with a null sample before continuity is broken, so a reset
        // also ends the current building stay.
        if(routine.anchors().occupied()!=null){routine.anchors().sample(null,null,null,player.f_8924_.m_129783_().m_46467_());data.changed();}
        routine.anchors().breakContinuity();
    }
    public void rebaseAfterDebugSeed(ServerPlayer player){
        // Both positions start at the player's current spot, so the next tick neither resets as a
        // jump nor treats the seeded route as broken.
        Sampling sampling=new Sampling();sampling.tick=sampling.sample=player.m_20182_();
        sampling.next=player.f_8924_.m_129783_().m_46467_()+RoutineConfig.SAMPLE_TICKS;players.put(player.m_20148_(),sampling);
    }
    public void clear(){DebugPredictionSnapshots.INSTANCE.clear();players.clear();debugPlayers.clear();}
    public void tick(ServerPlayer player){
        long tick=player.f_8924_.m_129783_().m_46467_();
        boolean eligible=player.m_6084_()&&!player.m_213877_()&&!player.m_5833_()&&!player.m_150110_().f_35935_
            &&player.m_9236_().m_46472_()==Level.f_46428_&&player.m_284548_().m_46805_(player.m_20183_());
        // Resetting only when state exists avoids redoing the reset on every ineligible tick.
        if(!eligible){if(players.containsKey(player.m_20148_()))reset(player);return;}
        HollowMindData data=HollowMindData.get(player.f_8924_);
        PlayerRoutineMemory routine=data.state(player.m_20148_()).routine();
        Sampling sampling=players.computeIfAbsent(player.m_20148_(),ignored->new Sampling());
        // The bed is recorded only on the tick sleep begins, not on every sleeping tick.
        if(player.m_5803_()&&!sampling.sleeping)player.m_21257_().ifPresent(bed->{routine.anchors().sleep(bed,tick);data.changed();});
        sampling.sleeping=player.m_5803_();
        Vec3 current=player.m_20182_();
        // A jump larger than MAX_TICK_MOVEMENT between ticks resets everything, and the removed
        // Sampling is rebuilt fresh on the next tick.
        if(sampling.tick!=null&&!continuous(sampling.tick,current,RoutineConfig.MAX_TICK_MOVEMENT)){reset(player);return;}
        sampling.tick=current;
        // nextBuilding starts at 0 for a new Sampling, so occupancy is sampled on the first
        // eligible tick.
        if(tick>=sampling.nextBuilding){
            sampling.nextBuilding=tick+RoutineConfig.OCCUPANCY_SAMPLE_TICKS;
            // Only familiar buildings in the player's dimension that are near the player or near
            // their bounds are considered, sorted by distance and capped at eight.
            List<BuildingMemory> candidates=BuildingMemoryData.get(player.m_284548_()).all().stream()
                .filter(b->b.dimension().equals(player.m_9236_().m_46472_().m_135782_().toString())&&b.familiarity()>0&&(
                    b.center().m_123331_(player.m_20183_())<=4096.0||KnownBuildingContext.bounds(b).m_82400_(12).m_82390_(current)))
                .sorted(Comparator.comparingDouble(b->b.center().m_123331_(player.m_20183_()))).limit(8).toList();
            BuildingMemory inside=KnownBuildingContext.select(player.m_284548_(),current,candidates);
            // The door near the previously occupied building and the door near the current one are
            // both passed, so the anchors see entries and exits.
            routine.anchors().sample(inside==null?null:inside.id(),nearestDoor(sampling.building,current),
                nearestDoor(inside,current),tick);sampling.building=inside;data.changed();
        }
        if(tick<sampling.next)return;
        sampling.next=tick+RoutineConfig.SAMPLE_TICKS;
        if(debugPlayers.contains(player.m_20148_()))draw(player,routine,tick);
        // Locked movement or sleeping counts as scripted, so those samples are not learned as
        // routine.
        boolean scripted=PlayerControlLockManager.isLocked(player.m_20148_(),PlayerControl.PLAYER_MOVEMENT)||player.m_5803_();
        // The dimension and loaded checks were already made above, so true is passed for them
        // here; surface context and scripted state still decide.
        if(!eligible(eligible,player.m_5833_(),player.m_150110_().f_35935_,true,true,
            HollowMindManager.surfaceContext(player),scripted)){
            DebugPredictionSnapshots.INSTANCE.clear(player.m_20148_());
            routine.breakContinuity();sampling.sample=null;return;
        }
        // The first sample, or a jump beyond MAX_SAMPLE_MOVEMENT, only sets a baseline cell and
        // learns no transition.
        if(sampling.sample==null||!continuous(sampling.sample,current,RoutineConfig.MAX_SAMPLE_MOVEMENT)){routine.baseline(RouteCell.at(current));sampling.sample=current;return;}
        // The small threshold keeps a standing player from producing visits or snapshots.
        if(current.m_82546_(sampling.sample).m_165925_()>0.01){
            RouteCell beforeCell=routine.current();RouteCell afterCell=RouteCell.at(current);
            // visit returning true is logged as a transition that has just become learned.
            if(routine.visit(afterCell,tick))DontLetItLearn.LOGGER.debug(
                "[RoutineMemory] Learned transition player={} {} -> {} observations={}",player.m_20148_(),
                beforeCell,afterCell,RoutineConfig.MIN_OBSERVATIONS);
            if(!afterCell.equals(beforeCell)){
                data.changed();
                if(debugPlayers.contains(player.m_20148_()))DontLetItLearn.LOGGER.debug(
                    "[RoutineMemory][Debug] player={} {} -> {} at={}",player.m_20148_(),beforeCell,afterCell,tick);
            }
            DebugPredictionSnapshots.INSTANCE.observe(player.m_20148_(),routine.current(),routine.predict(tick),tick);
        }
        // The sample position advances even when the player barely moved, so slow drift is judged
        // against the latest sample.
        sampling.sample=current;
    }
    private static void draw(ServerPlayer player,PlayerRoutineMemory memory,long tick){
        // The player's own cell comes first, followed by the predicted cells.
        ArrayList<RouteCell> cells=new ArrayList<>();cells.add(RouteCell.at(player.m_20182_()));cells.addAll(memory.predict(tick).cells());
        for(RouteCell cell:cells){Vec3 center=cell.center(player.m_20186_()+0.3);
            // Four particles sit at ±4 on each axis around each cell's center, 0.3 above the
            // player's height.
            for(int dx:new int[]{-4,4})for(int dz:new int[]{-4,4})player.m_284548_().m_8624_(player,
            ParticleTypes.f_123810_,true,center.f_82479_+dx,center.f_82480_,center.f_82481_+dz,1,0,0,0,0);}
    }
    private static BlockPos nearestDoor(BuildingMemory building,Vec3 point){
        // Returns the closest door within a squared distance of 36 of the point, or null when
        // there is no building or no door that close.
        return building==null?null:building.doors().stream().filter(door->door.m_203193_(point)<=36)
            .min(Comparator.comparingDouble(door->door.m_203193_(point))).orElse(null);
    }
}
