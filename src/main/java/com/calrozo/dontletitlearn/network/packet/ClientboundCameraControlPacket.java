/*
 * Carries a server instruction that either starts client camera tracking of an entity or stops it.
 * The two factory methods build the variants, encode and decode move the three fields through the
 * buffer in one fixed order, and handle branches on the active flag to the client bridge before
 * marking the packet handled.
 */
package com.calrozo.dontletitlearn.network.packet;

import com.calrozo.dontletitlearn.network.ClientPacketBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Puts the client camera under server-dictated tracking of a target
 * entity (begin) or hands it back (end).
 */
public record ClientboundCameraControlPacket(boolean active, int targetEntityId, float interpolation) {

    public static ClientboundCameraControlPacket begin(int targetEntityId, float interpolation) {
        return new ClientboundCameraControlPacket(true, targetEntityId, interpolation);
    }

    public static ClientboundCameraControlPacket end() {
        // The end variant fills targetEntityId and interpolation with fixed values that handle
        // never reads when active is false; they are still written and read so both variants share
        // the same field layout on the wire.
        return new ClientboundCameraControlPacket(false, -1, 0.0F);
    }

    public static void encode(ClientboundCameraControlPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.active);
        buffer.m_130130_(packet.targetEntityId);
        buffer.writeFloat(packet.interpolation);
    }

    /**
     * Reads in exactly the order encode writes (boolean, the m_130242_ value that pairs with
     * m_130130_, then float); reordering either side shifts every later field.
     */
    public static ClientboundCameraControlPacket decode(FriendlyByteBuf buffer) {
        return new ClientboundCameraControlPacket(buffer.readBoolean(), buffer.m_130242_(), buffer.readFloat());
    }

    public static void handle(ClientboundCameraControlPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        if (packet.active) {
            ClientPacketBridge.beginCameraControl(packet.targetEntityId, packet.interpolation);
        } else {
            ClientPacketBridge.endCameraControl();
        }
        contextSupplier.get().setPacketHandled(true);
    }
}
