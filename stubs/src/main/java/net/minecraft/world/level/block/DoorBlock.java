// Stand-in for Minecraft blocks: net.minecraft.world.level.block.DoorBlock, holding only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Two-block door; each half is a 3/16 thick panel, along the back edge when closed and a side edge when open. */
public class DoorBlock extends Block {
    public static final EnumProperty<DoubleBlockHalf> f_52730_ = BlockStateProperties.DOUBLE_BLOCK_HALF; // HALF
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    private static final double THICKNESS = 3.0 / 16.0;

    public DoorBlock(Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(OPEN, false)
                .m_61124_(f_52730_, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Minecraft's door also has hinge and powered properties; they are absent here, so states
        // naming them fail to parse.
        builder.m_61104_(f_52730_, FACING, OPEN);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.m_61143_(FACING);
        // An open panel always takes the clockwise side edge; in Minecraft the hinge decides which
        // side edge it takes.
        Direction edge = state.m_61143_(OPEN) ? clockwise(facing) : opposite(facing);
        return switch (edge) {
            case NORTH -> Shapes.box(0, 0, 0, 1, 1, THICKNESS);
            case SOUTH -> Shapes.box(0, 0, 1 - THICKNESS, 1, 1, 1);
            case WEST -> Shapes.box(0, 0, 0, THICKNESS, 1, 1);
            default -> Shapes.box(1 - THICKNESS, 0, 0, 1, 1, 1);
        };
    }

    private static Direction opposite(Direction d) {
        return switch (d) {
            case NORTH -> Direction.SOUTH;
            case SOUTH -> Direction.NORTH;
            case WEST -> Direction.EAST;
            default -> Direction.WEST;
        };
    }

    private static Direction clockwise(Direction d) {
        return switch (d) {
            case NORTH -> Direction.EAST;
            case EAST -> Direction.SOUTH;
            case SOUTH -> Direction.WEST;
            default -> Direction.NORTH;
        };
    }
}
