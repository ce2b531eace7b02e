// Stand-in for Minecraft sounds: net.minecraft.sounds.SoundSource, holding only what the mod calls.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, HOSTILE, NEUTRAL, AMBIENT, BLOCKS, PLAYERS;
}
