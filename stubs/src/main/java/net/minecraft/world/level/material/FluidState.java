// Stand-in for Minecraft world: net.minecraft.world.level.material.FluidState, holding only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The fluid in a block: none, or a water source (the stand-in has no flowing water). */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState();
    public static final FluidState WATER_SOURCE = new FluidState();

    private FluidState() {
    }

    public boolean m_76178_() { // isEmpty
        return this == EMPTY;
    }

    public VoxelShape m_76183_(BlockGetter level, BlockPos pos) { // getShape: a source fills its block
        return m_76178_() ? Shapes.m_83040_() : Shapes.block();
    }
}
