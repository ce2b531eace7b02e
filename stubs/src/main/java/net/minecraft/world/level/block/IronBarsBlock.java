// Stand-in for Minecraft blocks: net.minecraft.world.level.block.IronBarsBlock, holding only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Bars and panes: a thin centre post plus a thin arm toward each side whose neighbour is another pane or
 * bars, or offers a full face. The arms are worked out from the neighbours each time the shape is asked for.
 */
public class IronBarsBlock extends Block {
    private static final double LOW = 7.0 / 16.0;
    private static final double HIGH = 9.0 / 16.0;

    public IronBarsBlock(Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape shape = Shapes.box(LOW, 0, LOW, HIGH, 1, HIGH);
        if (level == null || pos == null) return shape;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (!connects(level, pos, side)) continue;
            VoxelShape arm = switch (side) {
                case NORTH -> Shapes.box(LOW, 0, 0, HIGH, 1, LOW);
                case SOUTH -> Shapes.box(LOW, 0, HIGH, HIGH, 1, 1);
                case WEST -> Shapes.box(0, 0, LOW, LOW, 1, HIGH);
                default -> Shapes.box(HIGH, 0, LOW, 1, 1, HIGH);
            };
            shape = Shapes.or(shape, arm);
        }
        return shape;
    }

    private static boolean connects(BlockGetter level, BlockPos pos, Direction side) {
        BlockPos next = new BlockPos(pos.m_123341_() + side.m_122429_(), pos.m_123342_(), pos.m_123343_() + side.m_122431_());
        BlockState neighbour = level.m_8055_(next);
        if (neighbour.m_60734_() instanceof IronBarsBlock) return true;
        Direction facingUs = switch (side) {
            case NORTH -> Direction.SOUTH;
            case SOUTH -> Direction.NORTH;
            case WEST -> Direction.EAST;
            default -> Direction.WEST;
        };
        return neighbour.m_60783_(level, next, facingUs);
    }
}
