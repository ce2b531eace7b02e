/*
 * Tests whether a sight line passes through at least one chosen transparent block while nothing
 * else stops it. inspect walks the cells along the segment and stops at the first unloaded cell,
 * clipped fluid or clipped non-transmissive block, or after 128 cells, storing the reason and
 * position in State. Transmissive blocks are counted and checked against the selected set, and the
 * window overloads reduce the Result to a boolean.
 */
package com.calrozo.dontletitlearn.engine.glaresight.raycast;

import com.calrozo.dontletitlearn.registry.ModBlockTags;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Checks whether a line of sight passes through a selected transparent group
 * without being blocked by fluid or opaque blocks.
 */
public final class GlassSightCorridor {
    public enum Reason { VISIBLE, UNLOADED, TRAVERSAL_LIMIT, FLUID, OPAQUE_OBSTRUCTION, MISSED_WINDOW_GROUP }
    public record Result(Reason reason, BlockPos obstruction, int glassCrossings) {
        public boolean visible() { return reason == Reason.VISIBLE; }
    }
    private GlassSightCorridor() {}

    public static boolean window(ServerLevel level, Entity context, Vec3 from, Vec3 to, BlockPos selected) {
        return window(level, context, from, to, Set.of(selected));
    }

    public static boolean window(ServerLevel level, Entity context, Vec3 from, Vec3 to, Set<BlockPos> selected) {
        return inspect(level, context, from, to, selected).visible();
    }

    public static Result inspect(ServerLevel level, Entity context, Vec3 from, Vec3 to, Set<BlockPos> selected) {
        // Fluid.ANY makes fluid shapes available for clipping below, unlike the light tracer,
        // which ignores fluids.
        final ClipContext clip = new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, context);
        final State state = new State();
        BlockGetter.m_151361_(from, to, state, (current, pos) -> {
            if (++current.visited > 128) { current.reason = Reason.TRAVERSAL_LIMIT; current.block = pos.m_7949_(); return true; }
            if (!level.m_46805_(pos)) { current.reason = Reason.UNLOADED; current.block = pos.m_7949_(); return true; }
            final BlockState block = level.m_8055_(pos);
            // A non-empty fluid blocks the line only if the segment actually intersects its shape
            // in this cell.
            if (!level.m_6425_(pos).m_76178_() && clip.m_45698_(level.m_6425_(pos), level, pos).m_83220_(from, to, pos) != null) {
                current.reason = Reason.FLUID; current.block = pos.m_7949_(); return true;
            }
            // Blocks whose collision shape the segment misses, including air, are passed over
            // without being counted.
            if (clip.m_45694_(block, level, pos).m_83220_(from, to, pos) == null) return null;
            if (block.m_204336_(ModBlockTags.HOLLOW_SCAN_TRANSMISSIVE)) {
                current.crossings++;
                // Crossing any one selected position is enough, and other transmissive blocks
                // still add to the count.
                if (selected.contains(pos)) current.selectedCrossed = true;
                return null;
            }
            current.reason = Reason.OPAQUE_OBSTRUCTION; current.block = pos.m_7949_(); return true;
        }, current -> false);
        // A recorded stop takes precedence; otherwise the segment reached its end and is VISIBLE
        // only if a selected block was crossed, so a clear line that bypasses the window gives
        // MISSED_WINDOW_GROUP, and obstruction is null in both of these cases.
        return new Result(state.reason != null ? state.reason : state.selectedCrossed ? Reason.VISIBLE : Reason.MISSED_WINDOW_GROUP,
                state.block, state.crossings);
    }

    /**
     * reason and block stay null until a stop condition sets them.
     */
    private static final class State { int visited, crossings; boolean selectedCrossed; Reason reason; BlockPos block; }
}
