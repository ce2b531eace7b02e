/*
 * Tests the checks in a fixed order and returns at the first failure, so a Result reports the
 * earliest problem: bounds, then per-cell loading and fluid, then collision shapes, a second
 * whole-box block test, entities, and finally the ground cells. Each Result carries the box that
 * was tested and the cell that failed, so callers can log or choose another spot.
 */
package com.calrozo.dontletitlearn.engine.encounter.observation;

import com.calrozo.dontletitlearn.registry.ModEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Checks whether the Hollow's collision box fits at a position: inside the
 * world border and build height, all overlapped cells loaded and free of
 * fluid, no block or entity collisions, and sturdy ground under the feet
 * block and its four horizontal neighbours.
 */
public final class ObservationSpawnSafety {
    private ObservationSpawnSafety() {}

    public enum Reason {
        SAFE,
        UNLOADED,
        WORLD_BORDER_OR_HEIGHT,
        FLUID,
        UNSAFE_GROUND,
        INSUFFICIENT_CLEARANCE,
        BLOCK_COLLISION,
        ENTITY_COLLISION
    }

    /**
     * cell is null only for SAFE; every failing Result names a block position.
     */
    public record Result(Reason reason, AABB box, @Nullable BlockPos cell) {
        public boolean safe() { return reason == Reason.SAFE; }
    }

    public static Result inspect(ServerLevel level, Vec3 center) {
        return inspect(level, center, null);
    }

    public static Result inspect(ServerLevel level, Vec3 center,
                                 @Nullable Entity ignoredActor) {
        BlockPos feet = BlockPos.m_274446_(center);
        AABB box = ModEntities.THE_HOLLOW.get().m_20680_().m_20393_(center);
        if (!level.m_6857_().m_61935_(box)
                || feet.m_123342_() < level.m_141937_()
                || box.f_82292_ >= level.m_151558_()) {
            return new Result(Reason.WORLD_BORDER_OR_HEIGHT, box, feet);
        }
        // Walks every block cell that the box's corners span. Loading is tested before fluid, so
        // an unloaded cell always reports UNLOADED.
        for (BlockPos cell : BlockPos.m_121940_(
                BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))) {
            if (!level.m_46805_(cell)) {
                return new Result(Reason.UNLOADED, box, cell.m_7949_());
            }
            if (!level.m_6425_(cell).m_76178_()) {
                return new Result(Reason.FLUID, box, cell.m_7949_());
            }
        }
        // The first non-empty shape decides the result. If its bottom is at least 1.8 above the
        // feet block's Y (for example, feet at 64 and an obstruction starting at 65.8), it counts
        // as INSUFFICIENT_CLEARANCE; a lower obstruction counts as BLOCK_COLLISION.
        for (VoxelShape shape : level.m_186434_(null, box)) {
            if (shape.m_83281_()) continue;
            AABB obstruction = shape.m_83215_();
            Reason reason = obstruction.f_82289_ >= feet.m_123342_() + 1.8D
                    ? Reason.INSUFFICIENT_CLEARANCE
                    : Reason.BLOCK_COLLISION;
            return new Result(reason, box,
                    BlockPos.m_274446_(obstruction.m_82399_()));
        }
        if (!level.m_45772_(box)) {
            return new Result(Reason.BLOCK_COLLISION, box, feet);
        }
        // ignoredActor lets a caller leave one entity out of the test, such as an actor that is
        // already standing at the spot.
        if (!level.m_6249_(null, box,
                entity -> entity != ignoredActor && !entity.m_213877_()).isEmpty()) {
            return new Result(Reason.ENTITY_COLLISION, box, feet);
        }
        // Ground support is the block under the feet plus its four horizontal neighbours, and each
        // must be loaded, free of fluid and sturdy on its upward face.
        BlockPos floor = feet.m_7495_();
        for (BlockPos support : new BlockPos[]{floor, floor.m_122012_(),
                floor.m_122019_(), floor.m_122029_(), floor.m_122024_()}) {
            if (!level.m_46805_(support)) {
                return new Result(Reason.UNLOADED, box, support);
            }
            if (!level.m_6425_(support).m_76178_()) {
                return new Result(Reason.FLUID, box, support);
            }
            if (!level.m_8055_(support)
                    .m_60783_(level, support, Direction.UP)) {
                return new Result(Reason.UNSAFE_GROUND, box, support);
            }
        }
        return new Result(Reason.SAFE, box, null);
    }
}
