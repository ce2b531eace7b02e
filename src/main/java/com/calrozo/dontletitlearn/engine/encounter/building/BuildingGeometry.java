/*
 * Validates and derives geometry for remembered buildings. Bounds are accepted only when, on every
 * axis, the max exceeds the min by 1 to 256 blocks, and the center is the block holding the
 * midpoint of those bounds. inspect builds a Report that compares a memory's stored center and
 * feature positions with its bounds. BuildingMemoryData uses that Report when loading, matching
 * and restoring memories, and uses recenter to replace a center that fell outside bounds the
 * features still support. The helpers keep no state.
 */
package com.calrozo.dontletitlearn.engine.encounter.building;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Pure invariant helpers for remembered building geometry. */
public final class BuildingGeometry {
    /**
     * Upper limit, in blocks, on max minus min along any one axis; a box from 0 to 256 passes,
     * while one from 0 to 257 fails.
     */
    private static final int MAX_STORED_SPAN = 256;
    /**
     * The horizontal value grows the diagnostic box on x and z, and the vertical value below grows
     * it on y.
     */
    private static final double HORIZONTAL_DIAGNOSTIC_TOLERANCE = 2.0D;
    private static final double VERTICAL_DIAGNOSTIC_TOLERANCE = 3.0D;

    private BuildingGeometry() {
    }

    public static boolean validBounds(BlockPos min, BlockPos max) {
        return validAxis(min.m_123341_(), max.m_123341_())
                && validAxis(min.m_123342_(), max.m_123342_())
                && validAxis(min.m_123343_(), max.m_123343_());
    }

    private static boolean validAxis(int min, int max) {
        // Widening to long keeps the subtraction from overflowing near the int limits, so a very
        // negative min paired with a very positive max is rejected instead of wrapping to a small
        // span. A zero span, such as min and max both at 10, fails, so flat and inverted boxes
        // never pass.
        long span = (long) max - min;
        return span > 0L && span <= MAX_STORED_SPAN;
    }

    /**
     * Returns the center block of the supplied bounds.
     * Throws if the bounds are empty, inverted or larger than the stored span limit.
     */
    public static BlockPos center(BlockPos min, BlockPos max) {
        // Invalid bounds throw here, so recenter and recordCompletedScan stop before building a
        // memory from them.
        if (!validBounds(min, max)) {
            throw new IllegalArgumentException("Invalid building bounds: " + min + " -> " + max);
        }
        // The midpoint of the box is mapped to the block containing it; for x from 0 to 10, the
        // midpoint 5.0 gives block x 5.
        return BlockPos.m_274446_(new AABB(min, max).m_82399_());
    }

    /** Diagnostic comparison of a memory's center and features against its stored bounds. */
    public record Report(boolean validBounds, boolean centerInsideRaw, boolean centerInsideExpanded,
                         double rawDistance, double expandedDistance, int containedFeatures, int features) {
        /**
         * Only the raw box decides consistency; the expanded flag and both distances are
         * diagnostics.
         */
        public boolean consistent() {
            return validBounds && centerInsideRaw;
        }

        /** Bounds are trusted when at least half of the remembered features lie inside them. */
        public boolean boundsTrustworthy() {
            // With 5 features, 3 inside gives 6 >= 5 and passes, while 2 inside gives 4 < 5 and
            // fails; a memory with no features is never trusted.
            return validBounds && features > 0 && containedFeatures * 2 >= features;
        }
    }

    public static Report inspect(BuildingMemory memory) {
        boolean valid = validBounds(memory.minBounds(), memory.maxBounds());
        AABB raw = new AABB(memory.minBounds(), memory.maxBounds());
        AABB expanded = raw.m_82377_(HORIZONTAL_DIAGNOSTIC_TOLERANCE, VERTICAL_DIAGNOSTIC_TOLERANCE, HORIZONTAL_DIAGNOSTIC_TOLERANCE);
        Vec3 center = Vec3.m_82512_(memory.center());
        // The five lists are concatenated without removing duplicates, so a position stored under
        // two roles counts twice in both containedFeatures and features.
        List<BlockPos> features = Stream
                .of(memory.doors(), memory.windows(), memory.beds(), memory.storage(), memory.utilities())
                .flatMap(Collection::stream)
                .toList();
        // Both containment flags are forced false for invalid bounds, but the distances are still
        // measured from the box as given.
        return new Report(valid,
                valid && raw.m_82390_(center),
                valid && expanded.m_82390_(center),
                distance(raw, center),
                distance(expanded, center),
                (int) features.stream().filter(position -> raw.m_82390_(Vec3.m_82512_(position))).count(),
                features.size());
    }

    private static double distance(AABB box, Vec3 point) {
        // Per axis, the gap is how far the point lies below the min or above the max, and it is
        // never negative. For x from 0 to 10 and a point at 12, the terms are -12 and 2, so the
        // gap is 2; a point inside the box gives a total distance of 0.
        double x = Math.max(box.f_82288_ - point.f_82479_, Math.max(0.0D, point.f_82479_ - box.f_82291_));
        double y = Math.max(box.f_82289_ - point.f_82480_, Math.max(0.0D, point.f_82480_ - box.f_82292_));
        double z = Math.max(box.f_82290_ - point.f_82481_, Math.max(0.0D, point.f_82481_ - box.f_82293_));
        return Math.sqrt(x * x + y * y + z * z);
    }

    /** Keeps bounds, features and window memory; only recomputes the center from the bounds. */
    public static BuildingMemory recenter(BuildingMemory memory) {
        // center throws when the bounds are invalid, which is why load checks boundsTrustworthy
        // first. Window memory is reapplied because the thirteen-argument constructor resets it.
        return new BuildingMemory(memory.id(), memory.dimension(), center(memory.minBounds(), memory.maxBounds()),
                memory.minBounds(), memory.maxBounds(), memory.lastScanGameTime(), memory.familiarity(),
                memory.completedScans(), memory.doors(), memory.windows(), memory.beds(), memory.storage(), memory.utilities())
                .withWindowMemory(memory.windowObservationCount(), memory.lastWindowObservationGameTime(), memory.lastObservedWindowPos());
    }
}
