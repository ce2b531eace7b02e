// Stand-in for Minecraft chat: net.minecraft.ChatFormatting, holding only what the mod calls.
package net.minecraft;

public enum ChatFormatting {
    GREEN, RED, YELLOW;
}
