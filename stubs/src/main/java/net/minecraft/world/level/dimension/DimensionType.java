// Stand-in for Minecraft world: net.minecraft.world.level.dimension.DimensionType, holding only what the mod calls.
package net.minecraft.world.level.dimension;

/** f_223549_: whether the dimension is a natural, sky-lit one (the overworld); the mod reads it as "world suitable". */
public record DimensionType(boolean f_223549_) {
}
