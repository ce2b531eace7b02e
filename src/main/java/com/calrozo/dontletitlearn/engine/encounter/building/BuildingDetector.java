/*
 * Scans loaded columns in a circle around a point for blocks that hint at a home, groups them into
 * nearby clusters, scores each cluster and decides whether it counts as a building. inspect runs
 * the pipeline: classify turns each block state into a feature or null, group builds clusters
 * greedily, and qualify combines score, category count and StructuralEvidence into a
 * ClusterReport. cluster offers the same grouping with only the score-and-category rule and no
 * level access. rank, select and selectionScore order finished candidates by score, distance and
 * whether the origin lies inside them.
 */
package com.calrozo.dontletitlearn.engine.encounter.building;

import com.calrozo.dontletitlearn.registry.ModBlockTags;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Finds player-built structure evidence. A cluster must have several distinct
 * feature categories and a moderate score, or an enclosed door-and-window
 * structure; isolated common blocks do not qualify.
 */
public final class BuildingDetector {
    /**
     * Horizontal radius of the circular search; with SEARCH_BELOW and SEARCH_ABOVE it fixes a
     * scanned cylinder 113 blocks across and up to 33 blocks tall.
     */
    public static final int SEARCH_RADIUS = 56;
    public static final int SEARCH_BELOW = 12;
    public static final int SEARCH_ABOVE = 20;
    /**
     * Hard stop for the scan: once this many indicators are found, inspect reads no further blocks
     * and Survey.indicatorLimit is set.
     */
    public static final int MAX_INDICATORS = 900;
    public static final int MIN_CANDIDATE_FEATURES = 3;
    public static final double MIN_CANDIDATE_SCORE = 12.0;
    /**
     * Clustering limits used by Cluster.canJoin: an indicator must lie within 10 blocks of some
     * member and within 8 blocks of the cluster's y range, and must not stretch any axis past 24.
     */
    private static final int CLUSTER_NEIGHBOR_DISTANCE = 10;
    private static final int CLUSTER_VERTICAL_DISTANCE = 8;
    private static final int MAX_CLUSTER_SPAN = 24;
    /** Bounds are approximations of the built footprint, not infinite active distance bands. */
    private static final int BOUNDS_HORIZONTAL_PADDING = 3;
    /**
     * Per-feature caps: only the first N of each kind count toward score, so ten beds score the
     * same as two.
     */
    private static final int BED_SCORE_CAP = 2;
    private static final int DOOR_SCORE_CAP = 2;
    private static final int WINDOW_SCORE_CAP = 6;
    private static final int STORAGE_SCORE_CAP = 3;
    private static final int UTILITY_SCORE_CAP = 4;
    private static final int LIGHT_SCORE_CAP = 5;
    private static final double BED_SCORE = 6.0;
    private static final double DOOR_SCORE = 5.0;
    private static final double WINDOW_SCORE = 1.4;
    private static final double STORAGE_SCORE = 2.0;
    private static final double UTILITY_SCORE = 2.0;
    private static final double LIGHT_SCORE = 0.4;
    private static final double DIVERSITY_BONUS = 1.5;
    private static final double MAX_COMPACTNESS_BONUS = 3.0;
    /**
     * Compactness: a density at or above 0.20 indicators per horizontal block earns the full 3.0
     * bonus; below 0.04 the cluster is instead penalised by up to 4.0.
     */
    private static final double COMPACTNESS_TARGET_DENSITY = 0.20;
    private static final double SPARSE_DENSITY_THRESHOLD = 0.04;
    private static final double SPARSE_CLUSTER_PENALTY = 4.0;
    /**
     * Selection penalties: 0.12 per block between the origin and the candidate midpoint, plus 8.0
     * when the origin lies inside the candidate's bounds.
     */
    private static final double DISTANCE_PENALTY_PER_BLOCK = 0.12;
    private static final double INSIDE_BUILDING_PENALTY = 8.0;

    private BuildingDetector() {}

    /**
     * The reason-preserving result for one cluster. Both accepted and rejected
     * clusters are reported so diagnostics can show why a feature cluster did
     * not become a house.
     */
    public record ClusterReport(List<BuildingIndicator> indicators, AABB featureBounds, AABB structuralBounds, double score,
                                long categories, boolean legacyQualified, StructuralEvidence evidence, boolean accepted,
                                String reason) {
        /**
         * Prefers the clipped structural box when enclosure evidence produced one, otherwise the
         * padded feature box.
         */
        public BuildingCandidate candidate() {
            return new BuildingCandidate(indicators, score, structuralBounds == null ? featureBounds : structuralBounds);
        }
    }

    public record Survey(List<BuildingIndicator> indicators, List<ClusterReport> clusters, int unloadedChunks,
                         boolean indicatorLimit) {
        /**
         * Keeps only accepted clusters, ordered by raw evidence score, highest first; distance
         * plays no part here, unlike rank.
         */
        public List<BuildingCandidate> candidates() {
            return clusters.stream().filter(ClusterReport::accepted).map(ClusterReport::candidate)
                    .sorted(Comparator.comparingDouble(BuildingCandidate::score).reversed()).toList();
        }
    }

    public static List<BuildingCandidate> detect(ServerLevel level, Vec3 origin) {
        return inspect(level, origin).candidates();
    }

    /** Searches only loaded 16x16 columns around `origin`; it never forces chunk loading. */
    public static Survey inspect(ServerLevel level, Vec3 origin) {
        BlockPos base = BlockPos.m_274446_(origin);
        List<BuildingIndicator> found = new ArrayList<>();
        int minY = Math.max(level.m_141937_(), base.m_123342_() - SEARCH_BELOW);
        int maxY = Math.min(level.m_151558_() - 1, base.m_123342_() + SEARCH_ABOVE);
        // An arithmetic shift by 4 floors to a chunk index even for negative coordinates: a base x
        // of -5 gives chunks -4 ((-61)>>4) to 3 (51>>4).
        int minChunkX = (base.m_123341_() - SEARCH_RADIUS) >> 4;
        int maxChunkX = (base.m_123341_() + SEARCH_RADIUS) >> 4;
        int minChunkZ = (base.m_123343_() - SEARCH_RADIUS) >> 4;
        int maxChunkZ = (base.m_123343_() + SEARCH_RADIUS) >> 4;
        int r2 = SEARCH_RADIUS * SEARCH_RADIUS;
        int unloadedChunks = 0;
        outer:
        for (int cx = minChunkX; cx <= maxChunkX; cx++) for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
            // Columns whose chunk fails this check are only counted in unloadedChunks; none of
            // their blocks are read.
            if (!level.m_7232_(cx, cz)) {
                unloadedChunks++;
                continue;
            }
            // Clip the square search range to this chunk's 16 columns so each x,z pair is visited
            // exactly once across all chunks.
            int startX = Math.max(base.m_123341_() - SEARCH_RADIUS, cx << 4);
            int endX = Math.min(base.m_123341_() + SEARCH_RADIUS, (cx << 4) + 15);
            int startZ = Math.max(base.m_123343_() - SEARCH_RADIUS, cz << 4);
            int endZ = Math.min(base.m_123343_() + SEARCH_RADIUS, (cz << 4) + 15);
            for (int x = startX; x <= endX; x++) for (int z = startZ; z <= endZ; z++) {
                // Corners of the square that lie outside the 56-block circle are skipped.
                if ((long) (x - base.m_123341_()) * (x - base.m_123341_())
                        + (long) (z - base.m_123343_()) * (z - base.m_123343_()) > r2) continue;
                for (int y = minY; y <= maxY; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BuildingFeature feature = classify(level.m_8055_(pos));
                    if (feature != null) {
                        found.add(new BuildingIndicator(pos, feature));
                        // Leaves all three nested loops at once; chunks are walked by ascending x
                        // then z, so a truncated scan keeps indicators from the lowest-x chunks.
                        if (found.size() >= MAX_INDICATORS) break outer;
                    }
                }
            }
        }
        return new Survey(List.copyOf(found), group(found).stream()
                .map(c -> qualify(level, c.indicators, c.bounds())).toList(), unloadedChunks, found.size() >= MAX_INDICATORS);
    }

    /** Pure block-state classifier, directly testable without a running level. */
    public static BuildingFeature classify(BlockState state) {
        Block block = state.m_60734_();
        // Tests run in order and the first match wins. Only the lower half of a door and the foot
        // of a bed count, so each two-block door or bed yields one indicator.
        if (block instanceof DoorBlock && state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER) return BuildingFeature.DOOR;
        if (block instanceof BedBlock && state.m_61143_(BedBlock.f_49440_) == BedPart.FOOT) return BuildingFeature.BED;
        if (block instanceof AbstractGlassBlock || state.m_204336_(ModBlockTags.HOLLOW_SCAN_TRANSMISSIVE)) return BuildingFeature.WINDOW;
        if (state.m_60713_(Blocks.f_50087_) || state.m_60713_(Blocks.f_50325_) || state.m_60713_(Blocks.f_50618_)) return BuildingFeature.STORAGE;
        if (block instanceof AbstractFurnaceBlock || state.m_60713_(Blocks.f_50091_)
                || state.m_60713_(Blocks.f_50322_) || state.m_60713_(Blocks.f_50323_)
                || state.m_60713_(Blocks.f_50324_) || state.m_60713_(Blocks.f_50623_)
                || state.m_60713_(Blocks.f_50625_) || state.m_60713_(Blocks.f_50617_)
                || state.m_60713_(Blocks.f_50621_) || state.m_60713_(Blocks.f_50622_)
                || state.m_60713_(Blocks.f_50679_) || state.m_60713_(Blocks.f_50255_)) return BuildingFeature.UTILITY;
        if (block instanceof LanternBlock || block instanceof TorchBlock) return BuildingFeature.LIGHT;
        return null;
    }

    /** Strong home signals with capped counts, plus diversity/compactness. */
    public static double score(List<BuildingIndicator> indicators) {
        Map<BuildingFeature, Integer> counts = new EnumMap<>(BuildingFeature.class);
        // Counting through the map gives only present features an entry, so every key in counts
        // has a value of at least 1.
        for (BuildingIndicator indicator : indicators) counts.merge(indicator.feature(), 1, Integer::sum);
        // Worked example: 1 bed, 1 door, 4 windows, 1 storage and 10 lights give 6 + 5 + 5.6 + 2 +
        // 2 (lights capped at 5) = 20.6; five categories add 4 × 1.5 = 6, for 26.6 before
        // compactness.
        double score = Math.min(counts.getOrDefault(BuildingFeature.BED, 0), BED_SCORE_CAP) * BED_SCORE
                + Math.min(counts.getOrDefault(BuildingFeature.DOOR, 0), DOOR_SCORE_CAP) * DOOR_SCORE
                + Math.min(counts.getOrDefault(BuildingFeature.WINDOW, 0), WINDOW_SCORE_CAP) * WINDOW_SCORE
                + Math.min(counts.getOrDefault(BuildingFeature.STORAGE, 0), STORAGE_SCORE_CAP) * STORAGE_SCORE
                + Math.min(counts.getOrDefault(BuildingFeature.UTILITY, 0), UTILITY_SCORE_CAP) * UTILITY_SCORE
                + Math.min(counts.getOrDefault(BuildingFeature.LIGHT, 0), LIGHT_SCORE_CAP) * LIGHT_SCORE;
        long diverseFeatures = counts.values().stream().filter(count -> count > 0).count();
        // A single category earns no bonus; all six together earn 7.5.
        score += Math.max(0, diverseFeatures - 1) * DIVERSITY_BONUS;
        return score + compactnessAdjustment(indicators);
    }

    private static double compactnessAdjustment(List<BuildingIndicator> indicators) {
        // An empty list has no footprint and is left neutral.
        if (indicators.isEmpty()) return 0;
        int minX = indicators.stream().mapToInt(item -> item.position().m_123341_()).min().orElse(0);
        int maxX = indicators.stream().mapToInt(item -> item.position().m_123341_()).max().orElse(0);
        int minZ = indicators.stream().mapToInt(item -> item.position().m_123343_()).min().orElse(0);
        int maxZ = indicators.stream().mapToInt(item -> item.position().m_123343_()).max().orElse(0);
        // Footprint is the inclusive x-by-z rectangle of the indicators; height is ignored.
        double footprint = (maxX - minX + 1.0) * (maxZ - minZ + 1.0);
        double density = indicators.size() / footprint;
        // Example: 4 indicators over a 20×20 footprint give density 0.01 and a penalty of -4 × (1
        // − 0.25) = -3; at density 0 the penalty reaches -4.
        if (density < SPARSE_DENSITY_THRESHOLD) {
            return -SPARSE_CLUSTER_PENALTY * (1.0 - density / SPARSE_DENSITY_THRESHOLD);
        }
        // Example: 10 indicators in a 9×9 footprint give density about 0.123 and a bonus of about
        // 1.85; a lone indicator has density 1 and gets the full 3.0.
        return MAX_COMPACTNESS_BONUS * Math.min(1.0, density / COMPACTNESS_TARGET_DENSITY);
    }

    private static List<Cluster> group(List<BuildingIndicator> indicators) {
        // Sorting by x, then z, then y makes grouping independent of the order in which the scan
        // found blocks.
        List<BuildingIndicator> ordered = indicators.stream().sorted(
                Comparator.comparingInt((BuildingIndicator i) -> i.position().m_123341_())
                        .thenComparingInt(i -> i.position().m_123343_())
                        .thenComparingInt(i -> i.position().m_123342_())
        ).toList();
        List<Cluster> clusters = new ArrayList<>();
        for (BuildingIndicator indicator : ordered) {
            Cluster closest = null;
            double closestDistance = Double.MAX_VALUE;
            // Among clusters that accept the indicator, pick the one with the nearest member; on a
            // tie the earlier cluster wins because the test is strict.
            for (Cluster cluster : clusters) {
                if (!cluster.canJoin(indicator)) continue;
                double distance = cluster.distanceSquared(indicator.position());
                if (distance < closestDistance) {
                    closest = cluster;
                    closestDistance = distance;
                }
            }
            // No cluster accepts it, so it starts a new one; clusters are never merged afterwards,
            // even if later members bring two of them close.
            if (closest == null) clusters.add(new Cluster(indicator));
            else closest.add(indicator);
        }
        return clusters;
    }

    public static ClusterReport qualify(ServerLevel level, List<BuildingIndicator> indicators, AABB featureBounds) {
        double score = score(indicators);
        long categories = indicators.stream().map(BuildingIndicator::feature).distinct().count();
        // Legacy acceptance needs at least three categories and a score of 12; structural
        // acceptance needs a door, a window and enclosed StructuralEvidence, and a null result
        // counts as not enclosed.
        boolean legacy = categories >= MIN_CANDIDATE_FEATURES && score >= MIN_CANDIDATE_SCORE;
        StructuralEvidence evidence = StructuralEvidence.find(level, indicators, featureBounds);
        boolean door = indicators.stream().anyMatch(i -> i.feature() == BuildingFeature.DOOR);
        boolean window = indicators.stream().anyMatch(i -> i.feature() == BuildingFeature.WINDOW);
        boolean structural = door && window && evidence != null && evidence.enclosed();
        String reason = legacy ? "LEGACY_FEATURE_EVIDENCE"
                : structural ? "ENCLOSED_DOOR_WINDOW_STRUCTURE"
                : categories < MIN_CANDIDATE_FEATURES ? "TOO_FEW_CATEGORIES (" + categories + " < " + MIN_CANDIDATE_FEATURES + "); structural enclosure=" + (evidence != null && evidence.enclosed())
                : "SCORE_BELOW_THRESHOLD (" + score + " < " + MIN_CANDIDATE_SCORE + "); structural enclosure=" + (evidence != null && evidence.enclosed());
        // Clip the structural bounds to the feature bounds with the horizontal padding removed.
        AABB structuralBounds = evidence != null && evidence.enclosed()
                ? evidence.structuralBounds().m_82367_(new AABB(
                featureBounds.f_82288_ + BOUNDS_HORIZONTAL_PADDING, featureBounds.f_82289_,
                featureBounds.f_82290_ + BOUNDS_HORIZONTAL_PADDING, featureBounds.f_82291_ - BOUNDS_HORIZONTAL_PADDING,
                featureBounds.f_82292_, featureBounds.f_82293_ - BOUNDS_HORIZONTAL_PADDING)) : null;
        return new ClusterReport(List.copyOf(indicators), featureBounds, structuralBounds, score, categories, legacy,
                evidence, legacy || structural, reason);
    }

    /** Groups indicators without exceeding a modest footprint, then filters weak clusters. */
    public static List<BuildingCandidate> cluster(List<BuildingIndicator> indicators) {
        // Unlike inspect, this applies only the category-and-score rule, so a cluster accepted
        // through enclosure alone is not returned here, and bounds are always the padded feature
        // box.
        List<Cluster> clusters = group(indicators);
        List<BuildingCandidate> candidates = new ArrayList<>();
        for (Cluster c : clusters) {
            double score = score(c.indicators);
            long categories = c.indicators.stream().map(BuildingIndicator::feature).distinct().count();
            if (categories < MIN_CANDIDATE_FEATURES || score < MIN_CANDIDATE_SCORE) continue;
            candidates.add(new BuildingCandidate(c.indicators, score, c.bounds()));
        }
        candidates.sort(Comparator.comparingDouble(BuildingCandidate::score).reversed());
        return List.copyOf(candidates);
    }

    /** Balances evidence strength with a preference for nearer candidates. */
    public static BuildingCandidate select(List<BuildingCandidate> candidates, Vec3 origin) {
        return rank(candidates, origin).stream().findFirst().orElse(null);
    }

    /** Ranks candidates with the same occupancy-aware formula used by best-candidate selection. */
    public static List<BuildingCandidate> rank(List<BuildingCandidate> candidates, Vec3 origin) {
        // Sorted by selectionScore, highest first; the sort is stable, so ties keep their input
        // order.
        return candidates.stream().sorted(Comparator.comparingDouble((BuildingCandidate candidate) -> selectionScore(candidate, origin)).reversed()).toList();
    }

    /** Returns the candidate's evidence score minus distance and occupancy penalties. */
    public static double selectionScore(BuildingCandidate candidate, Vec3 origin) {
        // Example: a score of 30 with its midpoint 25 blocks away gives 30 − 3 = 27, or 19 if the
        // origin is inside the bounds.
        double distance = Math.sqrt(candidate.center().m_82557_(origin));
        double occupiedPenalty = candidate.bounds().m_82390_(origin) ? INSIDE_BUILDING_PENALTY : 0.0;
        return candidate.score() - distance * DISTANCE_PENALTY_PER_BLOCK - occupiedPenalty;
    }

    /**
     * Mutable grouping state: the indicator list plus running integer extents, which add keeps in
     * step so canJoin and bounds need no rescan.
     */
    private static final class Cluster {
        private final List<BuildingIndicator> indicators = new ArrayList<>();
        private int minX, maxX, minY, maxY, minZ, maxZ;

        private Cluster(BuildingIndicator first) {
            add(first);
        }

        private boolean canJoin(BuildingIndicator candidate) {
            BlockPos p = candidate.position();
            if (p.m_123342_() < minY - CLUSTER_VERTICAL_DISTANCE || p.m_123342_() > maxY + CLUSTER_VERTICAL_DISTANCE) {
                return false;
            }
            // The squared block distance is compared with 10², so some existing member must be
            // within 10 blocks.
            boolean near = indicators.stream().anyMatch(i -> i.position().m_123331_(p) <= CLUSTER_NEIGHBOR_DISTANCE * CLUSTER_NEIGHBOR_DISTANCE);
            if (!near) return false;
            // Span is checked as if the indicator were already added: with members at x 100 to
            // 120, one at x 126 is refused (26 > 24) even when it is near a member.
            return Math.max(maxX, p.m_123341_()) - Math.min(minX, p.m_123341_()) <= MAX_CLUSTER_SPAN
                    && Math.max(maxZ, p.m_123343_()) - Math.min(minZ, p.m_123343_()) <= MAX_CLUSTER_SPAN
                    && Math.max(maxY, p.m_123342_()) - Math.min(minY, p.m_123342_()) <= MAX_CLUSTER_SPAN;
        }

        private double distanceSquared(BlockPos p) {
            return indicators.stream().mapToDouble(i -> i.position().m_123331_(p)).min().orElse(Double.MAX_VALUE);
        }

        private void add(BuildingIndicator indicator) {
            BlockPos p = indicator.position();
            if (indicators.isEmpty()) {
                minX = maxX = p.m_123341_();
                minY = maxY = p.m_123342_();
                minZ = maxZ = p.m_123343_();
            } else {
                minX = Math.min(minX, p.m_123341_()); maxX = Math.max(maxX, p.m_123341_());
                minY = Math.min(minY, p.m_123342_()); maxY = Math.max(maxY, p.m_123342_());
                minZ = Math.min(minZ, p.m_123343_()); maxZ = Math.max(maxZ, p.m_123343_());
            }
            indicators.add(indicator);
        }

        private AABB bounds() {
            // Block extents become a box covering whole blocks, with one extra block below and
            // above, then padded by 3 horizontally: a lone indicator at (10, 64, 5) gives x 7 to
            // 14, y 63 to 66 and z 2 to 9.
            return new AABB(minX, minY - 1, minZ, maxX + 1, maxY + 2, maxZ + 1)
                    .m_82377_(BOUNDS_HORIZONTAL_PADDING, 0, BOUNDS_HORIZONTAL_PADDING);
        }
    }
}
