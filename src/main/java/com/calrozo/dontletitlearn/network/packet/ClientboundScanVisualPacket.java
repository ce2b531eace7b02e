/*
 * Drives the client's scan visual through one of three actions: begin for an entity, end with or
 * without a fade, or a debug whiteout at a given intensity. Each factory sets only the fields its
 * action uses and fills the others with fixed values, so every packet keeps the same four-field
 * layout on the wire. handle switches on the action, calls the matching client bridge method, then
 * marks the packet handled.
 */
package com.calrozo.dontletitlearn.network.packet;

import com.calrozo.dontletitlearn.network.ClientPacketBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record ClientboundScanVisualPacket(
        Action action,
        int entityId,
        float intensity,
        boolean fadeOut
) {
    public enum Action {
        BEGIN,
        END,
        DEBUG_WHITEOUT
    }

    public static ClientboundScanVisualPacket begin(int entityId) {
        return new ClientboundScanVisualPacket(Action.BEGIN, entityId, 0.0F, false);
    }

    public static ClientboundScanVisualPacket end(boolean fadeOut) {
        return new ClientboundScanVisualPacket(Action.END, -1, 0.0F, fadeOut);
    }

    public static ClientboundScanVisualPacket debugWhiteout(float intensity) {
        return new ClientboundScanVisualPacket(Action.DEBUG_WHITEOUT, -1, intensity, false);
    }

    public static void encode(ClientboundScanVisualPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.action);
        buffer.m_130130_(packet.entityId);
        buffer.writeFloat(packet.intensity);
        buffer.writeBoolean(packet.fadeOut);
    }

    public static ClientboundScanVisualPacket decode(FriendlyByteBuf buffer) {
        return new ClientboundScanVisualPacket(
                buffer.m_130066_(Action.class),
                buffer.m_130242_(),
                buffer.readFloat(),
                buffer.readBoolean()
        );
    }

    public static void handle(ClientboundScanVisualPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        switch (packet.action) {
            // Each case reads only its own field: entityId for BEGIN, fadeOut for END, intensity
            // for DEBUG_WHITEOUT.
            case BEGIN -> ClientPacketBridge.beginScanVisual(packet.entityId);
            case END -> ClientPacketBridge.endScanVisual(packet.fadeOut);
            case DEBUG_WHITEOUT -> ClientPacketBridge.debugWhiteout(packet.intensity);
        }
        contextSupplier.get().setPacketHandled(true);
    }
}
