/*
 * Holds what is remembered about one scanned building: its id, dimension, center, bounds, scan
 * counters, five role-specific position lists and its latest window observation. The compact
 * constructor normalizes every instance, so records created by loading, scanning or
 * withWindowMemory all share the same ranges. A change is made by building a new record rather
 * than by altering an existing one.
 */
package com.calrozo.dontletitlearn.engine.encounter.building;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** Persisted knowledge about one scanned building. */
public record BuildingMemory(UUID id, String dimension, BlockPos center, BlockPos minBounds, BlockPos maxBounds,
                             long lastScanGameTime, int familiarity,int completedScans, List<BlockPos> doors,
                             List<BlockPos> windows, List<BlockPos> beds, List<BlockPos> storage, List<BlockPos> utilities,
                             int windowObservationCount, long lastWindowObservationGameTime, BlockPos lastObservedWindowPos) {
    /**
     * Starts with no window history: a count of 0, a timestamp of -1 and no position. These are
     * the same defaults the loader keeps when those keys are absent.
     */
    public BuildingMemory(UUID id, String dimension, BlockPos center, BlockPos minBounds, BlockPos maxBounds,
                          long lastScanGameTime, int familiarity,int completedScans, List<BlockPos> doors,
                          List<BlockPos> windows, List<BlockPos> beds, List<BlockPos> storage, List<BlockPos> utilities) {
        this(id, dimension, center, minBounds, maxBounds, lastScanGameTime, familiarity, completedScans,
                doors, windows, beds, storage, utilities, 0, -1L, null);
    }

    public BuildingMemory {
        // A negative count becomes 0 and a null window position is allowed, but a null center,
        // bound or feature list throws when its method is called below.
        windowObservationCount = Math.max(0, windowObservationCount);
        if (lastObservedWindowPos != null) {
            lastObservedWindowPos = lastObservedWindowPos.m_7949_();
        }
        // Familiarity is clamped to the range 0 to 5, so 7 becomes 5 and -2 becomes 0.
        familiarity = Math.max(0, Math.min(5, familiarity));
        center = center.m_7949_();
        minBounds = minBounds.m_7949_();
        maxBounds = maxBounds.m_7949_();
        // Stream.toList produces unmodifiable lists, so feature changes need a new record.
        doors = immutable(doors);
        windows = immutable(windows);
        beds = immutable(beds);
        storage = immutable(storage);
        utilities = immutable(utilities);
    }

    /**
     * Because the values pass through the canonical constructor, a negative observation count is
     * still clamped to 0.
     */
    public BuildingMemory withWindowMemory(int observations, long timestamp, BlockPos position) {
        return new BuildingMemory(id, dimension, center, minBounds, maxBounds, lastScanGameTime, familiarity,
                completedScans, doors, windows, beds, storage, utilities, observations, timestamp, position);
    }

    private static List<BlockPos> immutable(List<BlockPos> positions) {
        return positions.stream().map(BlockPos::m_7949_).toList();
    }
}
