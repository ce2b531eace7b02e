/*
 * Walks the block cells along a segment in order and stops at the first ordinary collision
 * surface. Blocks tagged HOLLOW_SCAN_TRANSMISSIVE are passed through instead, and each one the ray
 * actually clips multiplies a running transmission factor. A Traversal made for each call carries
 * the counter, transmission, crossing lists and terminal hit through the callback, where returning
 * true ends the walk and null continues it. The result is frozen into a Trace, and terminalHit
 * stays null if the segment ends, a cell is unloaded or either cap is reached.
 */
package com.calrozo.dontletitlearn.engine.glaresight.raycast;

import com.calrozo.dontletitlearn.registry.ModBlockTags;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Deterministic bounded trace that honours ordinary collision while recording
 * whether it crosses window/Hollow-transparent blocks on the way to a solid
 * fallback surface.
 */
public final class GlaresightRayTracer {
    /**
     * Reaching this many cells ends the trace with no terminal hit.
     */
    private static final int MAX_VISITED_CELLS = 128;
    private static final int MAX_TRANSMISSIVE_LAYERS = 32;
    private static final float PANE_TRANSMISSION = 0.92F;
    private static final float FULL_BLOCK_TRANSMISSION = 0.85F;

    private GlaresightRayTracer() {
    }

    public static Trace trace(ServerLevel level, Entity source, Vec3 origin, Vec3 end) {
        // Uses collider shapes and ignores fluids, so water never stops the ray; the context also
        // supplies the block shapes used below.
        final ClipContext clip = new ClipContext(origin, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source);
        final Traversal traversal = new Traversal();
        BlockGetter.m_151361_(origin, end, traversal, (current, pos) -> {
            if (++current.visitedCells > MAX_VISITED_CELLS) {
                return true;
            }
            if (!level.m_46749_(pos)) {
                return true;
            }
            final BlockState state = level.m_8055_(pos);
            final VoxelShape shape = clip.m_45694_(state, level, pos);
            if (state.m_204336_(ModBlockTags.HOLLOW_SCAN_TRANSMISSIVE)) {
                // A transmissive block counts only if the segment clips its collision shape; a ray
                // can miss a pane's thin shape, and the walk then continues without counting it.
                final BlockHitResult crossing = shape.m_83220_(origin, end, pos);
                if (crossing == null) {
                    return null;
                }
                // Past 32 counted layers the trace stops without a terminal hit.
                if (current.crossings.size() >= MAX_TRANSMISSIVE_LAYERS) {
                    return true;
                }
                current.crossings.add(crossing.m_82450_());
                final boolean pane = state.m_60734_() instanceof IronBarsBlock;
                // Example: a glass block followed by a pane leaves 1.0 × 0.85 × 0.92 = 0.782, and
                // each Crossing records the value left after its own layer.
                current.transmission *= pane ? PANE_TRANSMISSION : FULL_BLOCK_TRANSMISSION;
                current.crossingDetails.add(new Crossing(pos.m_7949_(), BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()),
                        current.transmission, pane));
                return null;
            }
            // Non-transmissive blocks use the level's clip with interaction override; an empty
            // shape such as air returns null, and the walk moves on.
            final BlockHitResult hit = level.m_45558_(origin, end, pos, shape, state);
            if (hit != null) {
                current.terminalHit = hit;
                return true;
            }
            return null;
        }, current -> false);
        // The lists are copied so the Trace does not share the traversal's mutable lists.
        return new Trace(traversal.terminalHit, traversal.transmission, List.copyOf(traversal.crossings),
                List.copyOf(traversal.crossingDetails));
    }

    public record Trace(@Nullable BlockHitResult terminalHit, float transmission, List<Vec3> crossings,
                        List<Crossing> crossingDetails) {
    }
    public record Crossing(BlockPos pos, ResourceLocation block, float transmissionAfter, boolean pane) {
    }

    // Mutable sub-state for a single trace operation; never shared across
    // threads.
    private static final class Traversal {
        private int visitedCells;
        private float transmission = 1.0F;
        private final List<Vec3> crossings = new ArrayList<>();
        private final List<Crossing> crossingDetails = new ArrayList<>();

        @Nullable
        private BlockHitResult terminalHit;
    }
}
