// Stand-in for Minecraft server: net.minecraft.server.network.ServerGamePacketListenerImpl, a player's connection.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

/** The server end of a player's connection; the network channel delivers packets to this player's client. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Puts the player at the place and facing; the local player follows the server player. */
    public void m_9774_(double x, double y, double z, float yaw, float pitch) { // teleport
        player.m_7678_(x, y, z, yaw, pitch);
    }
}
