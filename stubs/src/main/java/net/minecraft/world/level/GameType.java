// Stand-in for Minecraft world: net.minecraft.world.level.GameType, holding only what the mod calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;
}
