/*
 * Finds positions for the hollow's reactions around a player. safe applies the building
 * observation rules when a building is known and the general spawn-safety inspection when none is.
 * relocate samples rings around the player for a spot clearly closer than the hollow's current
 * one, with a clear ray to the player. approach walks the hollow straight toward the player in
 * fixed steps until a check fails. Both use safe for every spot they test.
 */
package com.calrozo.dontletitlearn.engine.encounter.building;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.engine.encounter.observation.ObservationSpawnSafety;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class BuildingReactionPositions {
    /**
     * Rings centred on the player, not the building: 3 radii * 24 angles * 5 heights give up to
     * 360 checked spots.
     */
    private static final double[] RELOCATION_RADII = {6.0D, 8.0D, 10.0D};
    private static final int ANGLES = 24;
    private static final int VERTICAL_SEARCH = 2;

    private BuildingReactionPositions() {
    }

    /**
     * Without a building only the general spawn-safety inspection applies; with one, isStillValid
     * applies, which leaves the player-separation rule to the caller.
     */
    public static boolean safe(ServerLevel level, @Nullable BuildingCandidate building,
            BlockPos feet, TheHollowEntity hollow) {
        return building != null
                ? BuildingObservationPlan.isStillValid(level, building, feet)
                : ObservationSpawnSafety.inspect(level, Vec3.m_82539_(feet), hollow).safe();
    }

    /**
     * Each passing spot scores minus its distance to the player minus 2 per block of height
     * offset, so near, level spots win: one 6.2 away at dy = 1 scores -8.2 and loses to one 7.5
     * away at dy = 0, which scores -7.5. Null when nothing passes.
     */
    @Nullable
    public static BlockPos relocate(ServerPlayer player, TheHollowEntity hollow,
            @Nullable BuildingCandidate building) {
        ServerLevel level = player.m_284548_();
        Vec3 playerPos = player.m_20182_();
        double oldDistance = hollow.m_20182_().m_82554_(playerPos);
        BlockPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        int checked = 0;
        for (double radius : RELOCATION_RADII) {
            for (int angle = 0; angle < ANGLES; angle++) {
                double radians = Math.PI * 2.0D * angle / ANGLES;
                int x = (int) Math.floor(playerPos.f_82479_ + Math.cos(radians) * radius);
                int z = (int) Math.floor(playerPos.f_82481_ + Math.sin(radians) * radius);
                for (int dy = -VERTICAL_SEARCH; dy <= VERTICAL_SEARCH; dy++) {
                    BlockPos feet = new BlockPos(x, player.m_20183_().m_123342_() + dy, z);
                    checked++;
                    double newDistance = feet.m_252807_().m_82554_(playerPos);
                    // A spot must be at least RELOCATE_MIN_CLOSER_BY nearer than the hollow is
                    // now, pass safe, and keep MIN_PLAYER_SEPARATION, compared squared; the cheap
                    // distance test runs before safe.
                    if (newDistance >= oldDistance - BuildingScanTimeline.RELOCATE_MIN_CLOSER_BY
                            || !safe(level, building, feet, hollow)
                            || feet.m_252807_().m_82557_(playerPos) < BuildingScanTimeline.MIN_PLAYER_SEPARATION
                                    * BuildingScanTimeline.MIN_PLAYER_SEPARATION) {
                        continue;
                    }
                    // The ray starts a fixed 5.5625 above the spot and ends at the player; any
                    // block collider in between rejects the spot, fluids are ignored, and the
                    // hollow is the ray's context entity.
                    Vec3 eye = feet.m_252807_().m_82520_(0.0D, 5.5625D, 0.0D);
                    BlockHitResult hit = level.m_45547_(new ClipContext(
                            eye, player.m_146892_(), ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, hollow));
                    if (hit.m_6662_() != HitResult.Type.MISS) {
                        continue;
                    }
                    double score = -newDistance - Math.abs(dy) * 2.0D;
                    if (score > bestScore) {
                        best = feet;
                        bestScore = score;
                    }
                }
            }
        }
        DontLetItLearn.LOGGER.debug(
                "BuildingScan RELOCATE original={} checked={} selected={}",
                hollow.m_20183_(), checked, best);
        return best;
    }

    @Nullable
    public static Vec3 approach(ServerPlayer player, TheHollowEntity hollow,
            @Nullable BuildingCandidate building) {
        return approach(player, hollow, building, hollow.m_20182_());
    }

    /**
     * Moves along the flat line from start to the player, ignoring the height gap, travelling at
     * most APPROACH_MAX_TRAVEL and stopping APPROACH_MIN_PLAYER_DISTANCE short; null when the
     * player is already that close.
     */
    @Nullable
    public static Vec3 approach(ServerPlayer player, TheHollowEntity hollow,
            @Nullable BuildingCandidate building, Vec3 start) {
        Vec3 toward = player.m_20182_().m_82546_(start);
        Vec3 horizontal = new Vec3(toward.f_82479_, 0.0D, toward.f_82481_);
        double distance = horizontal.m_82553_();
        double travel = Math.min(BuildingScanTimeline.APPROACH_MAX_TRAVEL,
                distance - BuildingScanTimeline.APPROACH_MIN_PLAYER_DISTANCE);
        if (travel <= 0.0D) {
            return null;
        }
        Vec3 direction = horizontal.m_82541_();
        Vec3 lastSafe = start;
        // Probes every APPROACH_STEP_CHECK; the 1e-4 slack lets a probe that lands on travel pass
        // despite rounding. With travel 5 and step 2 the probes are 2 and 4, then 6 ends the loop,
        // so 5 itself is never probed.
        for (double moved = BuildingScanTimeline.APPROACH_STEP_CHECK; moved <= travel + 1.0E-4D;
                moved += BuildingScanTimeline.APPROACH_STEP_CHECK) {
            Vec3 point = start.m_82549_(direction.m_82490_(Math.min(moved, travel)));
            BlockPos feet = BlockPos.m_274446_(point);
            // The first unsafe or blocked point ends the walk, so the result never jumps past an
            // obstacle; the box is the hollow's box shifted by point minus its current position,
            // so it matches point even when start differs.
            if (!safe(player.m_284548_(), building, feet, hollow)
                    || !player.m_284548_().m_45756_(hollow,
                            hollow.m_20191_().m_82383_(
                                    point.m_82546_(hollow.m_20182_())))) {
                break;
            }
            lastSafe = point;
        }
        // Null unless the walk covered at least APPROACH_MIN_TRAVEL, compared squared, so tiny
        // moves are not returned.
        return lastSafe.m_82557_(start) >= BuildingScanTimeline.APPROACH_MIN_TRAVEL
                * BuildingScanTimeline.APPROACH_MIN_TRAVEL ? lastSafe : null;
    }
}
