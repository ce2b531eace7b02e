/*
 * Sends a light scan's rays and light block positions for one entity to the client for debug
 * display through the client bridge. encode writes the entity id, the mode, a counted list of
 * rays, then a counted list of positions. decode reads the same sequence, rejects counts outside
 * fixed limits, and rebuilds each ray from only the fields that were sent.
 */
package com.calrozo.dontletitlearn.network.packet;

import com.calrozo.dontletitlearn.engine.glaresight.raycast.GlaresightLightSampler;
import com.calrozo.dontletitlearn.engine.glaresight.state.GlaresightDebugMode;
import com.calrozo.dontletitlearn.network.ClientPacketBridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record ClientboundScanLightDebugPacket(
        int entityId,
        GlaresightDebugMode mode,
        List<GlaresightLightSampler.RaySample> rays,
        List<BlockPos> lightPositions
) {
    /**
     * Accepts any Collection of positions, such as a set, and copies both lists into immutable
     * ones; List.copyOf throws NullPointerException on a null list or a null element, so neither
     * list may contain null.
     */
    public ClientboundScanLightDebugPacket(
            int entityId,
            GlaresightDebugMode mode,
            List<GlaresightLightSampler.RaySample> rays,
            Collection<BlockPos> lightPositions
    ) {
        this(entityId, mode, List.copyOf(rays), List.copyOf(lightPositions));
    }

    public static void encode(ClientboundScanLightDebugPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entityId);
        buffer.m_130068_(packet.mode);
        buffer.m_130130_(packet.rays.size());
        for (GlaresightLightSampler.RaySample ray : packet.rays) {
            writeVec(buffer, ray.origin());
            writeVec(buffer, ray.end());
            // A presence flag comes before the optional hit point because a null hit has no
            // coordinates to write; decode reads this flag to decide whether a vector follows.
            buffer.writeBoolean(ray.hit() != null);
            if (ray.hit() != null) {
                writeVec(buffer, ray.hit());
            }
            buffer.m_130130_(ray.crossings().size());
            for (Vec3 crossing : ray.crossings()) {
                writeVec(buffer, crossing);
            }
            buffer.writeFloat(ray.transmission());
        }
        buffer.m_130130_(packet.lightPositions.size());
        for (BlockPos pos : packet.lightPositions) {
            buffer.m_130064_(pos);
        }
    }

    public static ClientboundScanLightDebugPacket decode(FriendlyByteBuf buffer) {
        int entityId = buffer.m_130242_();
        GlaresightDebugMode mode = buffer.m_130066_(GlaresightDebugMode.class);
        int rayCount = buffer.m_130242_();
        // Each count is checked before an ArrayList is sized from it, so a negative value or 33
        // rays throws here. encode does not check these limits (32 rays, 32 crossings per ray, 64
        // lights), so the sender must stay within them.
        if (rayCount < 0 || rayCount > 32) {
            throw new IllegalArgumentException("Invalid Scan ray count: " + rayCount);
        }
        List<GlaresightLightSampler.RaySample> rays = new ArrayList<>(rayCount);
        for (int index = 0; index < rayCount; index++) {
            Vec3 origin = readVec(buffer);
            Vec3 end = readVec(buffer);
            Vec3 hit = buffer.readBoolean() ? readVec(buffer) : null;
            int crossingCount = buffer.m_130242_();
            if (crossingCount < 0 || crossingCount > 32) {
                throw new IllegalArgumentException("Invalid Scan crossing count: " + crossingCount);
            }
            List<Vec3> crossings = new ArrayList<>(crossingCount);
            for (int crossing = 0; crossing < crossingCount; crossing++) {
                crossings.add(readVec(buffer));
            }
            float transmission = buffer.readFloat();
            // Only origin, end, hit, crossings and transmission are sent, so the decoded sample
            // holds null, 0 and null in the three fields encode never writes; client code must not
            // rely on those fields.
            rays.add(new GlaresightLightSampler.RaySample(
                    origin,
                    end,
                    hit,
                    null,
                    0,
                    null,
                    List.copyOf(crossings),
                    transmission
            ));
        }
        int lightCount = buffer.m_130242_();
        if (lightCount < 0 || lightCount > 64) {
            throw new IllegalArgumentException("Invalid Scan light count: " + lightCount);
        }
        List<BlockPos> lights = new ArrayList<>(lightCount);
        for (int index = 0; index < lightCount; index++) {
            lights.add(buffer.m_130135_());
        }
        return new ClientboundScanLightDebugPacket(entityId, mode, rays, lights);
    }

    public static void handle(ClientboundScanLightDebugPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        ClientPacketBridge.showScanLightDebug(packet);
        contextSupplier.get().setPacketHandled(true);
    }

    /**
     * Writes the three components as doubles in the order readVec reads them, so the two helpers
     * must change together.
     */
    private static void writeVec(FriendlyByteBuf buffer, Vec3 vec) {
        buffer.writeDouble(vec.f_82479_);
        buffer.writeDouble(vec.f_82480_);
        buffer.writeDouble(vec.f_82481_);
    }

    private static Vec3 readVec(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }
}
