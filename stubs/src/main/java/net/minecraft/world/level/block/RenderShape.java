// Stand-in for Minecraft blocks: net.minecraft.world.level.block.RenderShape, holding only what the mod calls.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL;
}
