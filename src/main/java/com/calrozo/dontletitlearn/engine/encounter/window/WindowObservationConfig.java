/*
 * Fixed limits for window observation, plus helpers that scale by familiarity level and by time
 * since the building's last observation.
 */
package com.calrozo.dontletitlearn.engine.encounter.window;

import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemory;

public final class WindowObservationConfig {
    public static final int MIN_DISTANCE = 3, MAX_DISTANCE = 8, VERTICAL_RANGE = 6;
    public static final int MIN_DURATION_TICKS = 200, MAX_DURATION_TICKS = 500;
    public static final int MAX_WINDOWS = 128, MAX_SEARCH_CELLS = 32 * 32 * 32, MAX_POSITION_CHECKS = 16 * 32 * 32;
    public static final double PROXIMITY_DISTANCE = 6.0; public static final long RECENT_TICKS = 6000L;
    /**
     * Indexed by familiarity level 0 to 5.
     */
    private static final double[] FAMILIARITY = {0.0, 0.15, 0.40, 0.70, 0.95, 1.10};
    private WindowObservationConfig() {}
    /**
     * Out-of-range levels are clamped, so 7 gives 1.10 and -2 gives 0.0.
     */
    public static double familiarity(int value) { return FAMILIARITY[Math.max(0, Math.min(5, value))]; }
    /**
     * A null building or a negative last time gives 1.0. Otherwise the value rises linearly from
     * 0.25 to 1.0 over 6000 ticks; 3000 ticks elapsed gives 0.25 + 0.375 = 0.625. A clock earlier
     * than the stored time counts as zero elapsed.
     */
    public static double recency(BuildingMemory building, long now) {
        if (building == null || building.lastWindowObservationGameTime() < 0) return 1.0;
        double elapsed = Math.max(0, now - building.lastWindowObservationGameTime());
        return 0.25 + 0.75 * Math.min(1.0, elapsed / RECENT_TICKS);
    }
}
