/*
 * Sets up the mod's single network channel and sends server-to-client packets over it. `register`
 * binds six packet classes to the channel, each with its encoder, decoder and handler.
 * `sendToPlayer` then delivers any of those packets to one player. `register` must run before any
 * send, because unregistered packet classes have no id on the channel.
 */
package com.calrozo.dontletitlearn.network;

import com.calrozo.dontletitlearn.network.packet.ClientboundCameraControlPacket;
import com.calrozo.dontletitlearn.network.packet.ClientboundMovementLockPacket;
import com.calrozo.dontletitlearn.network.packet.ClientboundRedFlashPacket;
import com.calrozo.dontletitlearn.network.packet.ClientboundScanLightDebugPacket;
import com.calrozo.dontletitlearn.network.packet.ClientboundScanVisualPacket;
import com.calrozo.dontletitlearn.network.packet.ClientboundScriptedLiftPacket;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ModNetwork {
    /**
     * Both the client and the server accept a peer only if its version string is exactly equal to
     * this one. Changing it makes older builds unable to connect.
     */
    private static final String PROTOCOL_VERSION = "4";
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("dontletitlearn", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    /**
     * Each registered packet takes the current value and then increments it. The six packets get
     * ids 0 through 5 in the order they appear below, so reordering them changes the ids that both
     * sides must agree on.
     */
    private static int nextPacketId;
    /**
     * Guards `register` so that repeated calls return early instead of registering the same
     * packets again under new ids.
     */
    private static boolean registered;

    private ModNetwork() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;

        // Every packet here is `PLAY_TO_CLIENT`, so it is only sent from server to client.
        // `consumerMainThread` runs each handler on the client's main thread instead of the
        // network thread.
        CHANNEL.messageBuilder(ClientboundMovementLockPacket.class, nextPacketId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundMovementLockPacket::encode)
                .decoder(ClientboundMovementLockPacket::decode)
                .consumerMainThread(ClientboundMovementLockPacket::handle)
                .add();

        CHANNEL.messageBuilder(ClientboundCameraControlPacket.class, nextPacketId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundCameraControlPacket::encode)
                .decoder(ClientboundCameraControlPacket::decode)
                .consumerMainThread(ClientboundCameraControlPacket::handle)
                .add();

        CHANNEL.messageBuilder(ClientboundScanVisualPacket.class, nextPacketId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundScanVisualPacket::encode)
                .decoder(ClientboundScanVisualPacket::decode)
                .consumerMainThread(ClientboundScanVisualPacket::handle)
                .add();

        CHANNEL.messageBuilder(ClientboundScriptedLiftPacket.class, nextPacketId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundScriptedLiftPacket::encode)
                .decoder(ClientboundScriptedLiftPacket::decode)
                .consumerMainThread(ClientboundScriptedLiftPacket::handle)
                .add();

        CHANNEL.messageBuilder(ClientboundScanLightDebugPacket.class, nextPacketId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundScanLightDebugPacket::encode)
                .decoder(ClientboundScanLightDebugPacket::decode)
                .consumerMainThread(ClientboundScanLightDebugPacket::handle)
                .add();

        CHANNEL.messageBuilder(ClientboundRedFlashPacket.class, nextPacketId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClientboundRedFlashPacket::encode)
                .decoder(ClientboundRedFlashPacket::decode)
                .consumerMainThread(ClientboundRedFlashPacket::handle)
                .add();
    }

    public static void sendToPlayer(ServerPlayer player, Object packet) {
        // The packet is delivered only to the given player. It must be an instance of one of the
        // classes registered above for the channel to encode it.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
}
