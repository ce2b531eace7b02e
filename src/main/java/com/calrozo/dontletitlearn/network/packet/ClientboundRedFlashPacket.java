/*
 * Asks the client to show a red flash lasting a server-chosen number of ticks; encode and decode
 * touch only that one integer through the paired m_130130_ and m_130242_ calls, and handle
 * forwards it unchanged to the client bridge.
 */
package com.calrozo.dontletitlearn.network.packet;

import com.calrozo.dontletitlearn.network.ClientPacketBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record ClientboundRedFlashPacket(int durationTicks) {

    public static void encode(ClientboundRedFlashPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.durationTicks);
    }

    public static ClientboundRedFlashPacket decode(FriendlyByteBuf buffer) {
        return new ClientboundRedFlashPacket(buffer.m_130242_());
    }

    public static void handle(ClientboundRedFlashPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        ClientPacketBridge.flashRed(packet.durationTicks);
        contextSupplier.get().setPacketHandled(true);
    }
}
