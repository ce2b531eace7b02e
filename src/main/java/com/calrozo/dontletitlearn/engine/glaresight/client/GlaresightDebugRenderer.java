/*
 * Draws client-side debug lines for Glaresight scans of TheHollowEntity instances, using the
 * latest ClientboundScanLightDebugPacket kept for each entity. accept stores each packet, stamped
 * with the level's m_46467_ value, in a map keyed by entity id. render runs from
 * RenderLevelStageEvent and walks that map each frame. It prunes entries and emits line segments
 * for whichever parts the entity's GlaresightDebugMode selects. cross and line reduce every shape
 * to vertex pairs written by vertex, and clear empties the map, which render also does when no
 * level is loaded.
 */
package com.calrozo.dontletitlearn.engine.glaresight.client;

import com.calrozo.dontletitlearn.engine.glaresight.raycast.GlaresightLightSampler;
import com.calrozo.dontletitlearn.engine.glaresight.state.GlaresightDebugMode;
import com.calrozo.dontletitlearn.engine.glaresight.state.GlaresightLookState;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;
import com.calrozo.dontletitlearn.network.packet.ClientboundScanLightDebugPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public final class GlaresightDebugRenderer {
    /**
     * Snapshots older than this many m_46467_ units are discarded; one received at 100 is still
     * drawn at 110 and removed at 111.
     */
    private static final long SNAPSHOT_LIFETIME_TICKS = 10L;
    /**
     * Half the length of each cross arm, so every arm spans 0.26 blocks centred on its point.
     */
    private static final double CROSS_RADIUS = 0.13D;
    /**
     * Keyed by entity id, so a newer packet for the same entity replaces the older one; only
     * accept, clear and render touch it.
     */
    private static final Map<Integer, Snapshot> SNAPSHOTS = new HashMap<>();

    private GlaresightDebugRenderer() {
    }

    public static void accept(ClientboundScanLightDebugPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Packets arriving while no level is loaded are dropped, since there is no value to stamp
        // them with.
        if (level != null) SNAPSHOTS.put(packet.entityId(), new Snapshot(packet, level.m_46467_()));
    }

    public static void clear() {
        SNAPSHOTS.clear();
    }

    public static void render(RenderLevelStageEvent event) {
        // Drawing happens only at the AFTER_ENTITIES stage; the event's other stages, or an empty
        // map, return at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || SNAPSHOTS.isEmpty()) return;

        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            clear();
            return;
        }

        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        pose.m_85836_();
        // Translating by the negated camera position lets the world positions carried in packets
        // be passed to vertex unchanged.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());

        // An explicit iterator is used so entries can be removed while the map is being walked.
        Iterator<Map.Entry<Integer, Snapshot>> iterator = SNAPSHOTS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Snapshot> item = iterator.next();
            Snapshot snapshot = item.getValue();
            Entity entity = level.m_6815_(item.getKey());
            // Drop snapshots that are stale or whose entity is gone
            if (level.m_46467_() - snapshot.receivedAtTick() > SNAPSHOT_LIFETIME_TICKS
                    || !(entity instanceof TheHollowEntity hollow)
                    || !hollow.m_6084_()) {
                iterator.remove();
                continue;
            }

            // The mode is read from the live entity each frame, so switching it to NORMAL discards
            // the snapshot even before it expires.
            GlaresightDebugMode mode = hollow.getScanLightDebugMode();
            if (mode == GlaresightDebugMode.NORMAL) {
                iterator.remove();
                continue;
            }
            ClientboundScanLightDebugPacket packet = snapshot.packet();
            if (mode == GlaresightDebugMode.SAMPLE_RAYS || mode == GlaresightDebugMode.ALL) {
                for (GlaresightLightSampler.RaySample ray : packet.rays()) {
                    line(lines, matrix, ray.origin(), ray.end(), 0.0F, 1.0F, 0.0F);
                    for (Vec3 crossing : ray.crossings()) cross(lines, matrix, crossing, 0.0F, 1.0F, 1.0F);
                }
                // The white segment shows the entity's current look, 2.5 blocks long from its look
                // origin, interpolated with the frame's partial tick rather than taken from the
                // packet.
                GlaresightLookState.Look look = GlaresightLookState.look(hollow, event.getPartialTick());
                line(lines, matrix, look.origin(), look.origin().m_82549_(look.direction().m_82490_(2.5D)),
                        1.0F, 1.0F, 1.0F);
            }
            if (mode == GlaresightDebugMode.HIT_POINTS || mode == GlaresightDebugMode.ALL) {
                // Only the first ray's hit is marked; an empty ray list or a first ray without a
                // hit draws nothing here.
                if (!packet.rays().isEmpty() && packet.rays().get(0).hit() != null) {
                    cross(lines, matrix, packet.rays().get(0).hit(), 1.0F, 1.0F, 0.0F);
                }
            }
            if (mode == GlaresightDebugMode.LIGHT_POSITIONS || mode == GlaresightDebugMode.ALL) {
                for (BlockPos pos : packet.lightPositions()) cross(lines, matrix, Vec3.m_82512_(pos), 1.0F, 0.5F, 0.0F);
            }
        }

        // All vertices share one buffer that is flushed once after the loop, before the final pose
        // call that pairs with the one made before the camera translation.
        buffers.m_109912_(RenderType.m_110504_());
        pose.m_85849_();
    }

    /**
     * Draws three axis-aligned segments through center, one per axis, each running from minus to
     * plus CROSS_RADIUS.
     */
    private static void cross(VertexConsumer out, Matrix4f matrix, Vec3 center,
                              float red, float green, float blue) {
        line(out, matrix, center.m_82520_(-CROSS_RADIUS, 0.0D, 0.0D), center.m_82520_(CROSS_RADIUS, 0.0D, 0.0D), red, green, blue);
        line(out, matrix, center.m_82520_(0.0D, -CROSS_RADIUS, 0.0D), center.m_82520_(0.0D, CROSS_RADIUS, 0.0D), red, green, blue);
        line(out, matrix, center.m_82520_(0.0D, 0.0D, -CROSS_RADIUS), center.m_82520_(0.0D, 0.0D, CROSS_RADIUS), red, green, blue);
    }

    private static void line(VertexConsumer out, Matrix4f matrix, Vec3 start, Vec3 end,
                             float red, float green, float blue) {
        // The normal is the unit direction from start to end and is shared by both vertices of the
        // segment.
        Vec3 normal = end.m_82546_(start).m_82541_();
        vertex(out, matrix, start, normal, red, green, blue);
        vertex(out, matrix, end, normal, red, green, blue);
    }

    private static void vertex(VertexConsumer out, Matrix4f matrix, Vec3 point, Vec3 normal,
                               float red, float green, float blue) {
        // Every vertex is fully opaque; only the colour channels differ between shapes.
        out.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(red, green, blue, 1.0F)
                .m_5601_((float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }

    /**
     * Pairs a packet with the m_46467_ value read when it arrived, which the age check in render
     * compares against.
     */
    private record Snapshot(ClientboundScanLightDebugPacket packet, long receivedAtTick) {
    }
}
