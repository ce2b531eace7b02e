/*
 * Shared tuning for passive observations, including the attention settings and the schedule for
 * the red warning flashes.
 */
package com.calrozo.dontletitlearn.engine.encounter.observation;

import com.calrozo.dontletitlearn.engine.encounter.building.PlayerAttentionTracker;

/** Shared passive-observation tuning. */
public final class ObservationConfig {
    public static final int LOS_GRACE_TICKS = 60;
    public static final float WEAK_GLOW = 0.4F;
    public static final float NOTICED_GLOW = 0.6F;
    public static final float HEAD_TURN_DEGREES_PER_TICK = 0.65F;
    public static final double NOTICED_THRESHOLD = 0.30;
    public static final double WARNING_THRESHOLD = 0.70;
    public static final int WARNING_COMMIT_TICKS = 50;
    public static final int FINAL_RED_TICKS = 6;
    public static final int FADE_TICKS = 20;
    public static final int DARK_PAUSE_TICKS = 12;
    /**
     * The second argument is the cosine of 12 degrees, about 0.978.
     */
    public static final PlayerAttentionTracker.Settings ATTENTION = new PlayerAttentionTracker.Settings(
            56.0, Math.cos(Math.toRadians(12.0)), 0.005, 0.0125);

    private ObservationConfig() {}

    /**
     * True for ticks 0 to 5 and 24 to 29, two red windows of six ticks each; for example, tick 27
     * is red and tick 12 is not. Negative ticks also return true.
     */
    public static boolean warningRed(int tick) {
        return tick < FINAL_RED_TICKS || tick >= 24 && tick < 30;
    }
}
