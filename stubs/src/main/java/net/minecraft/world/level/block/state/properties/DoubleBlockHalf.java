// Stand-in for Minecraft blocks: net.minecraft.world.level.block.state.properties.DoubleBlockHalf, holding only what the mod calls.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER, LOWER;
}
