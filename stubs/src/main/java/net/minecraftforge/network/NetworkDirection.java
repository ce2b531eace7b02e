// Stand-in for Forge network: net.minecraftforge.network.NetworkDirection, holding only what the mod calls.
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_SERVER, PLAY_TO_CLIENT;
}
