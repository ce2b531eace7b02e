// Stand-in for Minecraft world: net.minecraft.world.level.ClipContext, holding only what the mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A ray from -> to and which shapes of blocks and fluids it tests. */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    // The entity only chooses a collision context in the host; the stand-in's shapes are the same for everyone.
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 from() {
        return from;
    }

    public Vec3 to() {
        return to;
    }

    public VoxelShape m_45694_(BlockState state, BlockGetter level, BlockPos pos) { // getBlockShape
        return block == Block.OUTLINE ? state.outlineShape(level, pos) : state.m_60812_(level, pos);
    }

    public VoxelShape m_45698_(FluidState state, BlockGetter level, BlockPos pos) { // getFluidShape
        return fluid == Fluid.ANY ? state.m_76183_(level, pos) : Shapes.m_83040_();
    }

    public enum Block {
        COLLIDER, // collision shape
        OUTLINE, // the block's own shape
        VISUAL // what the view stops at; the stand-in's visual shape is the collision shape
    }

    public enum Fluid {
        NONE, ANY
    }
}
