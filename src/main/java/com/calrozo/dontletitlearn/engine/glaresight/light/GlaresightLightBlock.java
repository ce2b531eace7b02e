/*
 * An invisible block with an empty collision shape and a LEVEL state, which removes itself unless
 * GlaresightLightManager still claims its position. Placing it where level.f_46443_ is false
 * starts a check every OWNERSHIP_CHECK_TICKS ticks. Each check either schedules the next one or
 * deletes the block.
 */
package com.calrozo.dontletitlearn.engine.glaresight.light;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class GlaresightLightBlock extends Block {
    /**
     * Set to 15 in the default state built by the constructor.
     */
    public static final IntegerProperty LEVEL = BlockStateProperties.f_61422_;
    /**
     * Delay between checks, so a block whose ownership has ended can linger up to 20 ticks before
     * removal.
     */
    private static final int OWNERSHIP_CHECK_TICKS = 20;

    public GlaresightLightBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(this.f_49792_.m_61090_().m_61124_(LEVEL, 15));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(LEVEL);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83040_();
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        super.m_6807_(state, level, pos, oldState, moved);
        // Skipped when the old state was already this block, such as when only LEVEL changes, so a
        // second check chain is not started beside the one already running.
        if (!level.f_46443_ && !oldState.m_60713_(this)) level.m_186460_(pos, this, OWNERSHIP_CHECK_TICKS);
    }

    // Keeps rescheduling while owned by the light manager, otherwise removes itself
    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (GlaresightLightManager.INSTANCE.owns(level, pos)) {
            level.m_186460_(pos, this, OWNERSHIP_CHECK_TICKS);
        } else if (level.m_8055_(pos).m_60713_(this)) {
            level.m_7471_(pos, false);
        }
    }
}
