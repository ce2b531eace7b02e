// Stand-in for Minecraft blocks: net.minecraft.world.level.block.state.properties.BedPart, holding only what the mod calls.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD, FOOT;
}
