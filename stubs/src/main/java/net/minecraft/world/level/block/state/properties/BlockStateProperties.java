// Stand-in for Minecraft blocks: net.minecraft.world.level.block.state.properties.BlockStateProperties, holding only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    public static final IntegerProperty f_61422_ = IntegerProperty.create("level", 0, 15); // LEVEL (light block)
    /**
     * Order north, south, west, east; the game's own runs north, east, south, west.
     */
    public static final EnumProperty<Direction> HORIZONTAL_FACING =
            EnumProperty.create("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF =
            EnumProperty.create("half", DoubleBlockHalf.UPPER, DoubleBlockHalf.LOWER);
    public static final EnumProperty<BedPart> BED_PART = EnumProperty.create("part", BedPart.HEAD, BedPart.FOOT);
}
