/*
 * Chooses which building a scan should target for a player and bundles it with its observation
 * plan. prepare merges freshly detected buildings with remembered ones nearby that detection
 * missed, ranks them all cheaply by interest, and runs the costly observation search on the top
 * MAX_OBSERVATION_CANDIDATES only. It keeps the highest selection score and returns an Attempt
 * whose result code explains any missing preparation.
 */
package com.calrozo.dontletitlearn.engine.encounter.building;

import com.calrozo.dontletitlearn.engine.mind.BuildingInterestPolicy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * reusedMemoryId is the id of the memory matching the chosen building, or null when no memory
 * matched.
 */
public record BuildingScanPreparation(BuildingCandidate candidate,
        BuildingObservationPlan observation, double selectionScore,
        @Nullable UUID reusedMemoryId) {
    public static Attempt prepare(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // Stops early when the player's own block fails the level test, before any detection runs.
        if (!level.m_46805_(player.m_20183_())) {
            return new Attempt(
                    BuildingScanStartResult.CHUNKS_UNAVAILABLE, null);
        }
        BuildingMemoryData memories = BuildingMemoryData.get(level);
        List<BuildingCandidate> candidates = new ArrayList<>(
                BuildingDetector.detect(level, player.m_20182_()));
        // Ids of memories already matched by a detected candidate, so the loop below doesn't
        // restore a second copy of the same building.
        Set<UUID> represented = new HashSet<>();
        for (BuildingCandidate candidate : candidates) {
            BuildingMemory memory = memories.findMatching(level, candidate);
            if (memory != null) {
                represented.add(memory.id());
            }
        }
        for (BuildingMemory memory : memories.near(level, player.m_20183_(), BuildingDetector.SEARCH_RADIUS)) {
            if (represented.contains(memory.id())) {
                continue;
            }
            // restoreCandidate may return null, and such memories are skipped.
            BuildingCandidate candidate = BuildingMemoryData.restoreCandidate(level, memory);
            if (candidate != null) {
                candidates.add(candidate);
            }
        }
        if (candidates.isEmpty()) {
            return new Attempt(BuildingScanStartResult.NO_BUILDING, null);
        }
        long now = level.m_7654_().m_129783_().m_46467_();
        Vec3 origin = player.m_20182_();
        // Rank cheaply by interest first, then run the expensive observation
        // search only on the best few.
        List<BuildingCandidate> ranked = candidates.stream()
                .sorted(Comparator.comparingDouble((BuildingCandidate candidate) ->
                        interestScore(candidate, origin,
                                memories.findMatching(level, candidate), now)).reversed())
                .limit(BuildingScanTimeline.MAX_OBSERVATION_CANDIDATES).toList();
        BuildingScanPreparation best = null;
        // The ranking only limits which candidates are tried; the final pick uses the recomputed
        // score, which adds the plan's visible targets.
        for (BuildingCandidate candidate : ranked) {
            BuildingObservationPlan plan = BuildingObservationPlan
                    .find(level, candidate, origin);
            if (plan == null || plan.targets().isEmpty()) {
                continue;
            }
            BuildingMemory memory = memories.findMatching(level, candidate);
            // Visible targets add to the selection score before memory adjusts it.
            double score = BuildingInterestPolicy.candidateScore(
                    BuildingDetector.selectionScore(candidate, origin)
                            + plan.visibleTargetCount() * BuildingScanTimeline.VISIBLE_TARGET_SELECTION_WEIGHT, memory,
                    now);
            // A strict greater-than keeps the earlier, higher-interest candidate when two scores
            // are equal.
            if (best == null || score > best.selectionScore()) {
                best = new BuildingScanPreparation(candidate, plan, score,
                        memory == null ? null : memory.id());
            }
        }
        // NO_OBSERVATION_POSITION covers both a null plan and a plan with no targets for every
        // tried candidate.
        return best == null
                ? new Attempt(BuildingScanStartResult.NO_OBSERVATION_POSITION, null)
                : new Attempt(BuildingScanStartResult.SUCCESS, best);
    }

    /**
     * The same policy score as the final one but without the visible-target weight, because no
     * plan exists yet; memory is null for buildings with no match.
     */
    private static double interestScore(
            BuildingCandidate candidate, Vec3 origin,
            BuildingMemory memory,
            long now) {
        return BuildingInterestPolicy.candidateScore(
                BuildingDetector.selectionScore(candidate, origin), memory,
                now);
    }

    /**
     * preparation is non-null only together with SUCCESS; every other result carries null.
     */
    public record Attempt(BuildingScanStartResult result,
            @Nullable BuildingScanPreparation preparation) {
    }
}
