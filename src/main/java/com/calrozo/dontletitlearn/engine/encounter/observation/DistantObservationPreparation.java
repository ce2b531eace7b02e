/*
 * Picks where a distant observation starts. tryPrepare rejects every dimension but one and takes a
 * distance band from the player's familiarity. It then draws 96 random points in that band and
 * sets each on its block centre at the MOTION_BLOCKING_NO_LEAVES heightmap height. Of the points
 * that pass the spawn check and have clear sight to the player, it keeps the one with the highest
 * score. The returned Attempt pairs a start status with the preparation, which is null on failure.
 */
package com.calrozo.dontletitlearn.engine.encounter.observation;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanTimeline;
import com.calrozo.dontletitlearn.engine.encounter.building.PlayerAttentionTracker;
import com.calrozo.dontletitlearn.engine.mind.HollowMindData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Selects a safe surface position around the player that the player can see. */
public record DistantObservationPreparation(Vec3 position, double distance, int durationTicks) {
    public record Attempt(DistantObservationStartResult result, DistantObservationPreparation preparation) {}

    public static Attempt tryPrepare(ServerPlayer player) {
        // Only the dimension key Level.f_46428_ is eligible; any other returns
        // DIMENSION_NOT_ELIGIBLE with no preparation.
        if (player.m_284548_().m_46472_() != Level.f_46428_) {
            return new Attempt(DistantObservationStartResult.DIMENSION_NOT_ELIGIBLE, null);
        }
        DistantObservationConfig.DistanceRange range = DistantObservationConfig.distanceRange(
                HollowMindData.get(player.f_8924_).state(player.m_20148_()).playerMemory().familiarity());
        Vec3 best = null;
        double bestScore = -Double.MAX_VALUE;
        ServerLevel level = player.m_284548_();
        for (int i = 0; i < DistantObservationConfig.POSITION_SAMPLES; i++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2D;
            double radius = range.min() + player.m_217043_().m_188500_() * (range.max() - range.min());
            int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * radius);
            int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * radius);
            // Unloaded columns are skipped before the heightmap is read.
            if (!level.m_46805_(new BlockPos(x, player.m_146904_(), z))) continue;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            Vec3 candidate = new Vec3(x + 0.5, y, z + 0.5);
            double distance = candidate.m_82554_(player.m_20182_());
            // The distance is checked again on the final point, because flooring to a block and
            // taking the surface height move it away from the drawn radius; points that land
            // outside the band are dropped.
            if (distance < range.min() || distance > range.max() || !safe(level, candidate)) continue;
            if (!PlayerAttentionTracker.hasClearSight(level,
                    candidate.m_82520_(0, BuildingScanTimeline.OBSERVER_EYE_HEIGHT, 0), player.m_146892_(), player)) continue;
            // A random amount of up to 0.1 times the draw is added so near-equal candidates are
            // not always decided the same way; ties keep the earlier best.
            double score = visibilityPreference(player.m_20154_(), candidate.m_82546_(player.m_146892_()))
                    + player.m_217043_().m_188500_() * 0.1;
            if (score > bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        // Reached when all 96 samples fail.
        if (best == null) {
            return new Attempt(DistantObservationStartResult.NO_OBSERVATION_POSITION, null);
        }
        DistantObservationPreparation prepared = new DistantObservationPreparation(best,
                best.m_82554_(player.m_20182_()), DistantObservationConfig.duration(player.m_217043_()));
        DontLetItLearn.LOGGER.debug("[DistantObservation] Prepared position={} distance={} durationTicks={}",
                best, prepared.distance(), prepared.durationTicks());
        return new Attempt(DistantObservationStartResult.SUCCESS, prepared);
    }

    public static double visibilityPreference(Vec3 look, Vec3 toCandidate) {
        return 1.0 - look.m_82541_().m_82526_(toCandidate.m_82541_());
    }

    public static boolean safe(ServerLevel level, Vec3 position) {
        return ObservationSpawnSafety.inspect(level, position).safe();
    }
}
