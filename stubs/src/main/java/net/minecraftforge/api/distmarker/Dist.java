// Stand-in for Forge: net.minecraftforge.api.distmarker.Dist, holding only what the mod calls.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;
}
