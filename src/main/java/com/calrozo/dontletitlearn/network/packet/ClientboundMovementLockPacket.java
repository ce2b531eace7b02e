/*
 * Tells the client to lock or unlock player movement through a single boolean, which encode and
 * decode move as one value and handle passes straight to the client bridge before marking the
 * packet handled.
 */
package com.calrozo.dontletitlearn.network.packet;

import com.calrozo.dontletitlearn.network.ClientPacketBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record ClientboundMovementLockPacket(boolean locked) {

    public static void encode(ClientboundMovementLockPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.locked);
    }

    public static ClientboundMovementLockPacket decode(FriendlyByteBuf buffer) {
        return new ClientboundMovementLockPacket(buffer.readBoolean());
    }

    public static void handle(ClientboundMovementLockPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        ClientPacketBridge.setMovementLocked(packet.locked);
        contextSupplier.get().setPacketHandled(true);
    }
}
