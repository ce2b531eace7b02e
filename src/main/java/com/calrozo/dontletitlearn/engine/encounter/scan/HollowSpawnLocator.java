/*
 * Finds a standing spot for the Hollow just in front of the player. It steps along the player's
 * horizontal facing at a few short distances, and at each one scans a small band of heights from
 * the top down. It returns the first spot that passes four level checks, or empty if none of the
 * 30 candidates pass.
 */
package com.calrozo.dontletitlearn.engine.encounter.scan;

import com.calrozo.dontletitlearn.registry.ModEntities;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class HollowSpawnLocator {
    /**
     * These are tried in this order rather than sorted, so 1.75 is preferred and 2.5 is the last
     * resort.
     */
    private static final double[] DISTANCES = {1.75, 2.0, 1.5, 2.25, 2.5};
    private static final int MAX_VERTICAL_OFFSET = 2;
    private static final int MIN_VERTICAL_OFFSET = -3;

    private HollowSpawnLocator() { }

    public static Optional<Vec3> find(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // The yaw is converted to radians and turned into a flat unit vector (−sin, cos); a yaw of
        // 0 gives (0, 0, 1).
        float yawRadians = player.m_146908_() * ((float) Math.PI / 180F);
        Vec3 forward = new Vec3(-Mth.m_14031_(yawRadians), 0.0, Mth.m_14089_(yawRadians));
        EntityDimensions dimensions = ModEntities.THE_HOLLOW.get().m_20680_();
        for (double distance : DISTANCES) {
            double x = player.m_20185_() + forward.f_82479_ * distance;
            double z = player.m_20189_() + forward.f_82481_ * distance;
            // Heights are relative to the player's block y, not the exact y, so every candidate
            // sits on a block boundary.
            int centerY = player.m_20183_().m_123342_();
            // Counting down from +2 to −3 prefers the highest spot that passes the checks over
            // lower ones at the same distance.
            for (int offset = MAX_VERTICAL_OFFSET; offset >= MIN_VERTICAL_OFFSET; offset--) {
                BlockPos feet = BlockPos.m_274561_(x, centerY + offset, z);
                BlockPos floor = feet.m_7495_();
                // x and z keep the exact offset from the player rather than a block centre; only y
                // is aligned to a block.
                Vec3 position = new Vec3(x, feet.m_123342_(), z);
                AABB bounds = dimensions.m_20393_(position);
                // A spot is accepted only when all four checks pass: one on the feet block, one on
                // the floor block's upward face, one on the feet block's fluid, and one on the
                // entity's bounding box at this position.
                if (level.m_6857_().m_61937_(feet)
                        && level.m_8055_(floor).m_60783_(level, floor, Direction.UP)
                        && level.m_6425_(feet).m_76178_()
                        && level.m_45772_(bounds)) {
                    return Optional.of(position);
                }
            }
        }
        return Optional.empty();
    }
}
