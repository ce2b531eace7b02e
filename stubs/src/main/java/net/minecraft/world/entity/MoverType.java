// Stand-in for Minecraft entities: net.minecraft.world.entity.MoverType, holding only what the mod calls.
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER;
}
