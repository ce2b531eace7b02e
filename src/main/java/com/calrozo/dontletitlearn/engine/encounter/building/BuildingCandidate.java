/*
 * Holds one detected structure as its indicators, an evidence score and a box, and derives the box
 * midpoint and per-feature views from those values.
 */
package com.calrozo.dontletitlearn.engine.encounter.building;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A cluster of player-built signals that is compact and varied enough to be
 * presented as a recognizable structure.
 */
public record BuildingCandidate(List<BuildingIndicator> indicators, double score, AABB bounds) {
    /**
     * List.copyOf stores an unmodifiable copy and rejects a null list or null elements, so later
     * changes to the caller's list cannot alter the candidate.
     */
    public BuildingCandidate {
        indicators = List.copyOf(indicators);
    }

    public Vec3 center() {
        return new Vec3(
                (bounds.f_82288_ + bounds.f_82291_) * 0.5,
                (bounds.f_82289_ + bounds.f_82292_) * 0.5,
                (bounds.f_82290_ + bounds.f_82293_) * 0.5);
    }

    public List<BlockPos> positions(BuildingFeature feature) {
        return indicators.stream().filter(indicator -> indicator.feature() == feature)
                .map(BuildingIndicator::position).toList();
    }

    public long distinctFeatureCount() {
        return indicators.stream().map(BuildingIndicator::feature).distinct().count();
    }

    public int indicatorCount() {
        return indicators.size();
    }
}
