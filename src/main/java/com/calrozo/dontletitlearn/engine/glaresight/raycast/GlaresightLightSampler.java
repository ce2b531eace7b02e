/*
 * Casts either no rays or thirteen rays in a cone around the Hollow's look direction and turns
 * each one into a RaySample. sample builds a right/up basis at right angles to the forward vector.
 * castOffset then tilts forward by a fraction of the cone tangent, and cast sends each ray through
 * GlaresightRayTracer. A ray's light level is its base level scaled by glow intensity and by the
 * tracer's transmission. Its candidate cell sits in front of the struck face and is kept only if
 * it passes the level, height, loading and occupancy checks, and Diagnostics records why a
 * candidate was dropped.
 */
package com.calrozo.dontletitlearn.engine.glaresight.raycast;

import com.calrozo.dontletitlearn.engine.glaresight.state.GlaresightLookState;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;
import com.calrozo.dontletitlearn.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Samples a cone of rays from the Hollow's look direction and derives a light
 * level and candidate light cell for each ray.
 */
public final class GlaresightLightSampler {
    public static final double MAX_DISTANCE = 24.0D;
    public static final double CONE_HALF_ANGLE_DEGREES = 9.5D;
    public static final int CENTER_LIGHT_LEVEL = 9;
    public static final int INNER_LIGHT_LEVEL = 6;
    public static final int OUTER_LIGHT_LEVEL = 4;

    /**
     * About 0.1673, so an offset of 1.0 along right or up tilts a ray onto the cone edge and 0.5
     * tilts it to half the radius.
     */
    private static final double CONE_TANGENT = Math.tan(Math.toRadians(CONE_HALF_ANGLE_DEGREES));
    private static final Vec3 WORLD_UP = new Vec3(0.0D, 1.0D, 0.0D);

    private GlaresightLightSampler() {
    }

    public static List<RaySample> sample(ServerLevel level, TheHollowEntity hollow) {
        final var look = GlaresightLookState.look(hollow, 0.0F);
        final Vec3 forward = look.direction();
        // A unit direction has squared length 1, so a value under 0.5 means there is no usable
        // look vector, and an empty list is returned instead of rays along a zero axis.
        if (forward.m_82556_() < 0.5D) {
            return List.of();
        }

        Vec3 right = forward.m_82537_(WORLD_UP);
        // When the Hollow looks almost straight up or down, the cross product with world up
        // shrinks toward zero, so the X axis is used instead to keep the basis defined.
        if (right.m_82556_() < 0.01D) {
            right = forward.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        }
        right = right.m_82541_();
        // Crossing right with forward gives an up axis at right angles to both, so the offsets in
        // castOffset move within a plane normal to forward.
        final Vec3 up = right.m_82537_(forward).m_82541_();
        final Vec3 origin = look.origin();
        final float intensity = hollow.getInteriorGlowIntensity();
        // One centre ray, four inner rays and eight outer rays.
        final List<RaySample> rays = new ArrayList<>(13);

        rays.add(cast(level, hollow, origin, forward, CENTER_LIGHT_LEVEL, intensity));

        // Four inner rays along the right/up axes at half the cone radius.
        for (int index = 0; index < 4; index++) {
            // The angles are 0, 90, 180 and 270 degrees, and the 0.5 factor puts these rays at
            // half the tangent, about 0.084.
            final double angle = index * Math.PI / 2.0D;
            rays.add(castOffset(level, hollow, origin, forward, right, up, Math.cos(angle) * 0.5D, Math.sin(angle) * 0.5D, INNER_LIGHT_LEVEL, intensity));
        }

        // Eight outer rays on the edge of the 19° cone.
        for (int index = 0; index < 8; index++) {
            // The half-step places the outer rays at 22.5, 67.5 degrees and so on, between the
            // inner rays' axes; for index 0 the offsets are about 0.924 and 0.383.
            final double angle = (index + 0.5D) * Math.PI / 4.0D;
            rays.add(castOffset(level, hollow, origin, forward, right, up, Math.cos(angle), Math.sin(angle), OUTER_LIGHT_LEVEL, intensity));
        }
        return rays;
    }

    private static RaySample castOffset(ServerLevel level, TheHollowEntity hollow, Vec3 origin, Vec3 forward, Vec3 right, Vec3 up, double horizontal, double vertical, int baseLevel, float intensity) {
        // Adding the scaled offsets to the unit forward vector and renormalising gives a ray at
        // atan(radius × CONE_TANGENT) from forward, which is 9.5 degrees for the outer ring.
        final Vec3 direction = forward.m_82549_(right.m_82490_(horizontal * CONE_TANGENT)).m_82549_(
                up.m_82490_(vertical * CONE_TANGENT)).m_82541_();
        return cast(level, hollow, origin, direction, baseLevel, intensity);
    }

    private static RaySample cast(ServerLevel level, TheHollowEntity hollow, Vec3 origin, Vec3 direction, int baseLevel, float intensity) {
        final Vec3 end = origin.m_82549_(direction.m_82490_(MAX_DISTANCE));
        final GlaresightRayTracer.Trace trace = GlaresightRayTracer.trace(level, hollow, origin, end);
        final BlockHitResult result = trace.terminalHit();
        // Example: the centre ray at intensity 1.0 through one full transmissive block gives 9 ×
        // 1.0 × 0.85 = 7.65, which rounds to 8.
        final float rawLevel = baseLevel * intensity * trace.transmission();
        // With no terminal hit, because the ray is open for 24 blocks or the tracer stopped early,
        // the sample keeps the full-length end point and has no hit, no cell and level 0.
        if (result == null) {
            return new RaySample(origin, end, null, null, 0, null, trace.crossings(), trace.transmission(),
                    new Diagnostics(intensity, baseLevel, rawLevel, null, null, trace.crossingDetails(), "no terminal hit"));
        }

        // The candidate is the struck block's neighbour on the side of the hit face, the space the
        // ray arrived through, copied as an immutable position.
        BlockPos cell = result.m_82425_().m_121945_(result.m_82434_()).m_7949_();
        // The level is clamped to 0..15; an outer ray at intensity 0.1 gives 4 × 0.1 = 0.4, which
        // rounds to 0 and is rejected below.
        final int lightLevel = Mth.m_14045_(Math.round(rawLevel), 0, 15);
        String candidateFailure = null;
        if (lightLevel <= 0) {
            candidateFailure = "rounded light level is zero";
            cell = null;
        } else if (level.m_151570_(cell)) {
            candidateFailure = "candidate outside build height";
            cell = null;
        } else if (!level.m_46749_(cell)) {
            candidateFailure = "candidate cell not loaded";
            cell = null;
        } else {
            final BlockState state = level.m_8055_(cell);
            // Only air or an existing SCAN_LIGHT block is accepted, so a light already placed
            // there can be reused, while any other block rejects the cell.
            if (!state.m_60795_() && !state.m_60713_(ModBlocks.SCAN_LIGHT.get())) {
                candidateFailure = "candidate cell occupied by " + BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
                cell = null;
            }
        }
        // Even a rejected candidate keeps the hit point, face and level, and the terminal block
        // and its registry id are recorded for diagnostics.
        return new RaySample(origin, result.m_82450_(), result.m_82450_(), cell, lightLevel, result.m_82434_(),
                trace.crossings(), trace.transmission(), new Diagnostics(intensity, baseLevel, rawLevel,
                result.m_82425_().m_7949_(),
                BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(result.m_82425_()).m_60734_()),
                trace.crossingDetails(), candidateFailure));
    }

    /**
     * lightPosition is null whenever a candidate check failed, even when level is positive.
     */
    public record RaySample(Vec3 origin, Vec3 end, @Nullable Vec3 hit, @Nullable BlockPos lightPosition, int level,
                            @Nullable Direction normal, List<Vec3> crossings, float transmission,
                            @Nullable Diagnostics diagnostics) {
        /**
         * The shorter forms default to no normal, no crossings, full transmission of 1.0 and no
         * diagnostics.
         */
        public RaySample(Vec3 origin, Vec3 end, @Nullable Vec3 hit, @Nullable BlockPos lightPosition, int level) {
            this(origin, end, hit, lightPosition, level, null, List.of(), 1.0F, null);
        }
        public RaySample(Vec3 origin, Vec3 end, @Nullable Vec3 hit, @Nullable BlockPos lightPosition, int level, @Nullable Direction normal, List<Vec3> crossings, float transmission) {
            this(origin, end, hit, lightPosition, level, normal, crossings, transmission, null);
        }
    }

    public record Diagnostics(float initialIntensity, int baseLevel, float rawLevel, @Nullable BlockPos terminalBlock,
                              @Nullable ResourceLocation terminalBlockId, List<GlaresightRayTracer.Crossing> glassCrossings,
                              @Nullable String candidateFailure) {
    }
}
