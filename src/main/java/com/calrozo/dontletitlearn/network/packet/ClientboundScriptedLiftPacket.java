/*
 * Sends the lift as a start point, a height and a duration in ticks, with an active flag that
 * chooses between starting and ending it. encode writes the flag, the three start coordinates, the
 * height and the duration in that order, and decode reads them back the same way into a new Vec3.
 * handle passes the three values to the bridge when active and otherwise ends the lift, then marks
 * the packet handled.
 */
package com.calrozo.dontletitlearn.network.packet;

import com.calrozo.dontletitlearn.network.ClientPacketBridge;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Starts (or ends) the server-owned first-person lift. The lift contains
 * no yaw or pitch data.
 */
public record ClientboundScriptedLiftPacket(
        boolean active,
        Vec3 start,
        double height,
        int durationTicks
) {

    public static ClientboundScriptedLiftPacket begin(Vec3 start, double height, int durationTicks) {
        return new ClientboundScriptedLiftPacket(true, start, height, durationTicks);
    }

    public static ClientboundScriptedLiftPacket end() {
        // The end packet still carries a start vector, a height and a duration of 1 because encode
        // reads start's coordinates unconditionally, so start must not be null; handle ignores all
        // three when active is false.
        return new ClientboundScriptedLiftPacket(false, Vec3.f_82478_, 0.0, 1);
    }

    public static void encode(ClientboundScriptedLiftPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.active);
        buffer.writeDouble(packet.start.f_82479_);
        buffer.writeDouble(packet.start.f_82480_);
        buffer.writeDouble(packet.start.f_82481_);
        buffer.writeDouble(packet.height);
        buffer.m_130130_(packet.durationTicks);
    }

    public static ClientboundScriptedLiftPacket decode(FriendlyByteBuf buffer) {
        return new ClientboundScriptedLiftPacket(
                buffer.readBoolean(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.readDouble(),
                buffer.m_130242_()
        );
    }

    public static void handle(ClientboundScriptedLiftPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        if (packet.active) {
            ClientPacketBridge.beginScriptedLift(packet.start, packet.height, packet.durationTicks);
        } else {
            ClientPacketBridge.endScriptedLift();
        }
        contextSupplier.get().setPacketHandled(true);
    }
}
