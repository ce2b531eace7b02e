/*
 * Picks up to MAX_ACTIVE_LIGHTS light cells and levels from one Hollow's ray samples. The first
 * ray is the center ray: its own light is taken first if valid. The remaining slots are filled by
 * trying every combination of the other valid, distinct candidates and keeping the one whose
 * level-weighted centroid, measured in the plane across the center ray, lies nearest the center
 * hit. A ray is valid only if it shares the center's normal, hits within MAX_TARGET_SPREAD of the
 * center hit, and, on walls, has no floor directly below. rejectionReason repeats these checks to
 * explain why a ray was left out.
 */
package com.calrozo.dontletitlearn.engine.glaresight.light;

import com.calrozo.dontletitlearn.engine.glaresight.raycast.GlaresightLightSampler.Diagnostics;
import com.calrozo.dontletitlearn.engine.glaresight.raycast.GlaresightLightSampler.RaySample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class GlaresightLightSelector {
    /**
     * Limit for one selection, counting the center ray's light.
     */
    public static final int MAX_ACTIVE_LIGHTS = 4;
    /** Maximum distance between a ray's terminal hit and the center ray's terminal hit. */
    public static final double MAX_TARGET_SPREAD = 2.1;
    /**
     * Number of blocks below a wall light that are checked for a floor. With 1, only the block
     * directly beneath is checked.
     */
    public static final int MIN_WALL_FLOOR_CLEARANCE = 1;

    private GlaresightLightSelector() {
    }

    public static Map<BlockPos, Integer> select(final ServerLevel level, final List<RaySample> rays) {
        // Same selection, without the set of chosen rays.
        return selectDetailed(level, rays).lights();
    }

    public static Selection selectDetailed(final ServerLevel level, final List<RaySample> rays) {
        // Uses an identity set so that chosen rays are matched by reference, even when two samples
        // are equal as records.
        final Set<RaySample> selectedRays = Collections.newSetFromMap(new IdentityHashMap<>());
        if (rays.isEmpty()) return new Selection(Map.of(), selectedRays);
        final RaySample center = rays.get(0);
        // Without a center hit and normal, nothing can be compared, so the selection is empty.
        if (center.hit() == null || center.normal() == null)
            return new Selection(Map.of(), selectedRays);
        final Map<BlockPos, Integer> selected = new LinkedHashMap<>();
        // The center is checked against itself, so only a missing light position or the floor test
        // can reject it.
        tryAdd(level, center, center, selected, selectedRays);
        addCenteredSources(level, rays, center, selected, selectedRays);
        return new Selection(selected, selectedRays);
    }

    /**
     * Fills the remaining slots with the combination of candidate lights whose level-weighted
     * centroid, projected onto the plane facing the center ray, lies closest to the center hit.
     */
    private static void addCenteredSources(
            final ServerLevel level,
            final List<RaySample> rays,
            final RaySample center,
            final Map<BlockPos, Integer> selected,
            final Set<RaySample> selectedRays
    ) {
        final int slots = MAX_ACTIVE_LIGHTS - selected.size();
        if (slots <= 0) return;
        // Builds a basis facing the center ray: right = forward × world up, up = right × forward.
        // When the ray points almost straight up or down, that cross product has a squared length
        // below 0.01, so the X axis is used for right instead.
        final Vec3 forward = center.end().m_82546_(center.origin()).m_82541_();
        Vec3 right = forward.m_82537_(new Vec3(0.0, 1.0, 0.0));
        right = right.m_82556_() < 0.01 ? new Vec3(1.0, 0.0, 0.0) : right.m_82541_();
        final Vec3 up = right.m_82537_(forward).m_82541_();
        final Map<BlockPos, RaySample> uniqueCandidates = new LinkedHashMap<>();
        // Index 0 is the center and is skipped. For each cell, the strongest ray is kept, and on a
        // tie the earlier ray wins.
        for (int index = 1; index < rays.size(); index++) {
            final RaySample ray = rays.get(index);
            if (!valid(level, center, ray) || selected.containsKey(ray.lightPosition()))
                continue;
            final RaySample previous = uniqueCandidates.get(ray.lightPosition());
            if (previous == null || ray.level() > previous.level())
                uniqueCandidates.put(ray.lightPosition(), ray);
        }
        final List<RaySample> candidates = new ArrayList<>(uniqueCandidates.values());
        if (candidates.isEmpty()) return;
        // The search is exhaustive: 3 slots over 10 candidates scores C(10,3) = 120 combinations.
        final int sourceCount = Math.min(slots, candidates.size());
        // Starts at infinity so that the first finite score is always taken.
        final Combination best = new Combination(Double.POSITIVE_INFINITY, List.of());
        findBestCombination(candidates, 0, sourceCount, new ArrayList<>(), center, selected, right, up, best);
        // tryAdd checks each ray again before adding it.
        for (final RaySample ray : best.rays) tryAdd(level, center, ray, selected, selectedRays);
    }

    private static void findBestCombination(
            final List<RaySample> candidates, final int index, final int remaining, final List<RaySample> chosen,
            final RaySample center, final Map<BlockPos, Integer> selected, final Vec3 right, final Vec3 up,
            final Combination best) {
        // A full combination has been chosen, so it is scored.
        if (remaining == 0) {
            final double score = centroidOffsetSquared(center, selected, chosen, right, up);
            // The strict comparison keeps the earliest combination when scores tie.
            if (score < best.score) {
                best.score = score;
                best.rays = List.copyOf(chosen);
            }
            return;
        }
        // Stops early when too few candidates remain to fill the combination.
        if (candidates.size() - index < remaining) return;
        for (int candidateIndex = index; candidateIndex <= candidates.size() - remaining; candidateIndex++) {
            chosen.add(candidates.get(candidateIndex));
            findBestCombination(candidates, candidateIndex + 1, remaining - 1, chosen, center, selected, right, up, best);
            chosen.remove(chosen.size() - 1);
        }
    }

    /**
     * Returns the squared distance of the weighted centroid of the selected lights plus the chosen
     * ones, measured on the right/up axes, from the center hit. Weights are at least 1. Example: a
     * light at right offset 2 with level 10 and one at -1 with level 5 give meanRight = (20 - 5) /
     * 15 = 1, so the score is 1 when up is 0.
     */
    private static double centroidOffsetSquared(
            final RaySample center, final Map<BlockPos, Integer> selected, final List<RaySample> candidates,
            final Vec3 right, final Vec3 up) {
        double weightedRight = 0.0;
        double weightedUp = 0.0;
        double totalWeight = 0.0;
        for (final var entry : selected.entrySet()) {
            final double weight = Math.max(1, entry.getValue());
            final Vec3 offset = Vec3.m_82512_(entry.getKey()).m_82546_(center.hit());
            weightedRight += offset.m_82526_(right) * weight;
            weightedUp += offset.m_82526_(up) * weight;
            totalWeight += weight;
        }
        for (final RaySample ray : candidates) {
            final double weight = Math.max(1, ray.level());
            final Vec3 offset = Vec3.m_82512_(ray.lightPosition()).m_82546_(center.hit());
            weightedRight += offset.m_82526_(right) * weight;
            weightedUp += offset.m_82526_(up) * weight;
            totalWeight += weight;
        }
        // This happens only when both the selected map and the candidate list are empty.
        if (totalWeight == 0.0) return Double.POSITIVE_INFINITY;
        final double meanRight = weightedRight / totalWeight;
        final double meanUp = weightedUp / totalWeight;
        return meanRight * meanRight + meanUp * meanUp;
    }

    private static boolean tryAdd(
            final ServerLevel level, final RaySample center, final RaySample ray,
            final Map<BlockPos, Integer> selected, final Set<RaySample> selectedRays) {
        final BlockPos pos = ray.lightPosition();
        // Invalid rays are rejected, and so are cells already taken, so the first ray to claim a
        // cell keeps it.
        if (!valid(level, center, ray) || selected.containsKey(pos)) return false;
        selected.put(pos, ray.level());
        selectedRays.add(ray);
        return true;
    }

    /**
     * lights keeps insertion order: the center light first, then the best combination.
     */
    public record Selection(Map<BlockPos, Integer> lights, Set<RaySample> selectedRays) {
        public boolean selected(final RaySample ray) {
            return this.selectedRays.contains(ray);
        }

        /**
         * Returns null for a selected ray. Otherwise it returns the first failing check, in the
         * same order selection applies them; the diagnostics failure from the sampler comes first.
         */
        public @Nullable String rejectionReason(final ServerLevel level, final List<RaySample> rays, final int index) {
            final RaySample ray = rays.get(index);
            if (selected(ray)) return null;
            final Diagnostics diagnostics = ray.diagnostics();
            if (diagnostics != null && diagnostics.candidateFailure() != null) return diagnostics.candidateFailure();
            if (rays.isEmpty() || rays.get(0).hit() == null || rays.get(0).normal() == null)
                return "center ray has no terminal hit";
            final RaySample center = rays.get(0);
            // Normals are compared by reference, the same way valid compares them.
            if (ray.normal() != center.normal()) return "different terminal surface normal";
            if (ray.hit().m_82557_(center.hit()) > MAX_TARGET_SPREAD * MAX_TARGET_SPREAD)
                return "outside clustering spread";
            if (center.normal().m_122434_().m_122479_()
                    && GlaresightLightSelector.tooCloseToFloor(level, ray.lightPosition()))
                return "wall light too close to floor";
            if (this.lights.containsKey(ray.lightPosition())) return "duplicate selected light cell";
            // Finds another ray for the same cell that the deduplication would keep instead: one
            // that is stronger, or equal in level and earlier. Example: if rays 2 and 5 both have
            // level 9 at one cell, ray 5 gets this reason.
            for (int otherIndex = 1; otherIndex < rays.size(); otherIndex++) {
                if (otherIndex == index) continue;
                final RaySample other = rays.get(otherIndex);
                if (ray.lightPosition().equals(other.lightPosition())
                        && (other.level() >= ray.level() && (otherIndex < index || other.level() > ray.level())))
                    return "duplicate candidate cell with equal or stronger ray";
            }
            // A ray that passed every check was left out by the combination search.
            return this.lights.size() >= MAX_ACTIVE_LIGHTS ? "clustering choice / MAX_ACTIVE_LIGHTS=4" : "not selected by clustering";
        }
    }
    /**
     * Mutable holder for the best score and combination found by the recursion.
     */
    private static final class Combination {
        private double score;
        private List<RaySample> rays;
        private Combination(final double score, final List<RaySample> rays) {
            this.score = score;
            this.rays = rays;
        }
    }

    private static boolean valid(final ServerLevel level, final RaySample center, final RaySample ray) {
        final BlockPos pos = ray.lightPosition();
        // The spread is checked on squared distance: 2.1² = 4.41.
        return pos != null && ray.hit() != null && ray.normal() == center.normal()
                && ray.hit().m_82557_(center.hit()) <= MAX_TARGET_SPREAD * MAX_TARGET_SPREAD
                && (!center.normal().m_122434_().m_122479_() || !tooCloseToFloor(level, pos));
    }

    private static boolean tooCloseToFloor(final ServerLevel level, final BlockPos lightPos) {
        // A block counts as floor when it passes both the m_46749_ and the m_60804_ checks.
        for (int depth = 1; depth <= MIN_WALL_FLOOR_CLEARANCE; depth++) {
            final BlockPos below = lightPos.m_6625_(depth);
            if (level.m_46749_(below) && level.m_8055_(below).m_60804_(level, below))
                return true;
        }
        return false;
    }
}
