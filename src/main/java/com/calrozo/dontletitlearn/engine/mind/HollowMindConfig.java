/*
 * Scheduling constants given as tick counts written as seconds times 20, the standard server tick
 * rate. For example, MIN_COOLDOWN_TICKS is 8 * 60 * 20 = 9600 ticks, which is eight minutes.
 * MIN/MAX pairs mark the ends of a range, and the TEST_ values are shorter versions of the same
 * ranges.
 */
package com.calrozo.dontletitlearn.engine.mind;

public final class HollowMindConfig {
    public static final int MIN_EVALUATION_TICKS = 20 * 20;
    public static final int MAX_EVALUATION_TICKS = 40 * 20;
    public static final int STARTUP_GRACE_TICKS = 80 * 20;
    public static final int MIN_COOLDOWN_TICKS = 8 * 60 * 20;
    public static final int MAX_COOLDOWN_TICKS = 14 * 60 * 20;
    public static final int MIN_FAILURE_BACKOFF_TICKS = 30 * 20;
    public static final int MAX_FAILURE_BACKOFF_TICKS = 90 * 20;
    /**
     * These night bounds are positions within the 24000-tick day, not durations, so they are not
     * written as seconds times 20.
     */
    public static final int NIGHT_START_TICK = 13000;
    public static final int NIGHT_END_TICK = 22500;
    /**
     * The weights are plain numbers with no unit, named after the HollowMindDecision values.
     */
    public static final int NOTHING_WEIGHT = 70;
    public static final int BUILDING_SCAN_WEIGHT = 18;
    public static final int DISTANT_OBSERVATION_WEIGHT = 36;

    public static final int MIN_OBSERVATION_COOLDOWN_TICKS = 2 * 60 * 20;
    public static final int MAX_OBSERVATION_COOLDOWN_TICKS = 4 * 60 * 20;

    public static final int TEST_MIN_EVALUATION_TICKS = 5 * 20;
    public static final int TEST_MAX_EVALUATION_TICKS = 10 * 20;
    public static final int TEST_STARTUP_GRACE_TICKS = 5 * 20;
    public static final int TEST_MIN_COOLDOWN_TICKS = 30 * 20;
    public static final int TEST_MAX_COOLDOWN_TICKS = 60 * 20;
    public static final int PREDICTIVE_OBSERVATION_WEIGHT=6;
    public static final int WINDOW_OBSERVATION_WEIGHT=8;

    private HollowMindConfig() {}
}
