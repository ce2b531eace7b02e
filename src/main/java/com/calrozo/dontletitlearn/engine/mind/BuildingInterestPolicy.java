/*
 * Scores how worth scanning a remembered building is by multiplying novelty, which comes from its
 * familiarity, by recency, which recovers after its last completed scan. candidateScore applies
 * that product to a base score floored at 0.1, and a building with no memory or no completed scans
 * keeps full interest of 1.0.
 */
package com.calrozo.dontletitlearn.engine.mind;

import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemory;

public final class BuildingInterestPolicy {
    private BuildingInterestPolicy() {}

    public static double recency(BuildingMemory memory, long now) {
        if (memory == null || memory.completedScans() == 0L) return 1.0;
        // Interest recovers linearly over one in-game day since the last scan
        double days = Math.max(0L, now - memory.lastScanGameTime()) / (double) MemoryConfig.RECENCY_FADE_TICKS;
        double progress = Math.min(1.0, days);
        // Recency climbs from RECENCY_MINIMUM right after a scan to RECENCY_MINIMUM + 0.6 once the
        // fade period has passed, and elapsed time below zero counts as zero.
        return MemoryConfig.RECENCY_MINIMUM + 0.6 * progress;
    }

    public static double novelty(BuildingMemory memory) {
        return memory == null ? 1.0 : MemoryConfig.novelty(memory.familiarity());
    }

    public static double candidateScore(double baseScore, BuildingMemory memory, long now) {
        return Math.max(0.1, baseScore) * interest(memory, now);
    }

    public static double interest(BuildingMemory memory, long now) {
        return novelty(memory) * recency(memory, now);
    }
}
