// Stand-in for Minecraft entities: net.minecraft.world.entity.MobCategory, holding only what the mod calls.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER, CREATURE, AMBIENT, MISC;
}
