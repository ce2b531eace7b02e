// Stand-in for Minecraft world: net.minecraft.world.level.BlockGetter, holding only what the mod calls.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
    BlockState m_8055_(BlockPos pos); // getBlockState

    default FluidState m_6425_(BlockPos pos) { // getFluidState
        return m_8055_(pos).m_60819_();
    }

    /** clip: the first block or fluid shape the context's ray meets, else a miss at its end. */
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.from();
        Vec3 to = context.to();
        return m_151361_(from, to, context, (ctx, pos) -> {
            BlockState state = m_8055_(pos);
            FluidState fluid = m_6425_(pos);
            BlockHitResult blockHit = m_45558_(from, to, pos, ctx.m_45694_(state, this, pos), state);
            BlockHitResult fluidHit = ctx.m_45698_(fluid, this, pos).m_83220_(from, to, pos);
            if (blockHit == null) return fluidHit;
            if (fluidHit == null) return blockHit;
            return from.m_82557_(blockHit.m_82450_()) <= from.m_82557_(fluidHit.m_82450_()) ? blockHit : fluidHit;
        }, ctx -> {
            Vec3 back = from.m_82546_(to);
            return BlockHitResult.m_82426_(to, VoxelShape.nearest(back.f_82479_, back.f_82480_, back.f_82481_),
                    BlockPos.m_274446_(to));
        });
    }

    /** clipWithInteractionOverride: the stand-in's interaction shape is the given shape, so this clips it. */
    @Nullable
    default BlockHitResult m_45558_(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape, BlockState state) {
        return shape.m_83220_(from, to, pos);
    }

    /**
     * traverseBlocks: visits each block the segment from -> to passes through, in order, starting with the one
     * holding from. The first non-null answer of visitor ends the walk and is returned; else onMiss's answer.
     */
    static <T, C> T m_151361_(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> visitor, Function<C, T> onMiss) {
        if (from.equals(to)) return onMiss.apply(context);
        double x0 = from.f_82479_, y0 = from.f_82480_, z0 = from.f_82481_;
        double dx = to.f_82479_ - x0, dy = to.f_82480_ - y0, dz = to.f_82481_ - z0;
        int x = (int) Math.floor(x0), y = (int) Math.floor(y0), z = (int) Math.floor(z0);
        T found = visitor.apply(context, new BlockPos(x, y, z));
        if (found != null) return found;
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        // Per axis: the fraction of the segment between two block boundaries, and where the next boundary lies.
        double spanX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double spanY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double spanZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double nextX = stepX == 0 ? Double.MAX_VALUE : spanX * (stepX > 0 ? x + 1 - x0 : x0 - x);
        double nextY = stepY == 0 ? Double.MAX_VALUE : spanY * (stepY > 0 ? y + 1 - y0 : y0 - y);
        double nextZ = stepZ == 0 ? Double.MAX_VALUE : spanZ * (stepZ > 0 ? z + 1 - z0 : z0 - z);
        while (nextX < 1 || nextY < 1 || nextZ < 1) {
            if (nextX <= nextY && nextX <= nextZ) {
                x += stepX;
                nextX += spanX;
            } else if (nextY <= nextZ) {
                y += stepY;
                nextY += spanY;
            } else {
                z += stepZ;
                nextZ += spanZ;
            }
            found = visitor.apply(context, new BlockPos(x, y, z));
            if (found != null) return found;
        }
        return onMiss.apply(context);
    }
}
