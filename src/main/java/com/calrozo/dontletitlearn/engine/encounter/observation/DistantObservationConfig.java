/*
 * Tuning constants for distant observations. Most values repeat ObservationConfig, ATTENTION is
 * the same instance and warningRed delegates to it, while the distance band and the duration are
 * defined here.
 */
package com.calrozo.dontletitlearn.engine.encounter.observation;

import com.calrozo.dontletitlearn.engine.encounter.building.PlayerAttentionTracker;

import net.minecraft.util.RandomSource;

/** Passive first-contact tuning. */
public final class DistantObservationConfig {
    public static final double HARD_MIN_DISTANCE = 18.0;
    public static final double MAX_PLAYER_DISTANCE = 56.0;
    public static final int POSITION_SAMPLES = 96;
    public static final int MIN_DURATION_TICKS = 300;
    public static final int MAX_DURATION_TICKS = 600;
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
    public static final double OBSERVATION_FAMILIARITY_GAIN = 1.0;
    public static final PlayerAttentionTracker.Settings ATTENTION = ObservationConfig.ATTENTION;

    public record DistanceRange(double min, double max) {}

    private DistantObservationConfig() {}

    /** Distance band moves closer as familiarity grows, from 30-40 down to 18-28. */
    public static DistanceRange distanceRange(double familiarity) {
        // Non-finite familiarity, including NaN and infinity, is treated as 0, and other values
        // are clamped to 0..100; for example, 65 falls in the third band, 22 to 32 blocks.
        double f = Double.isFinite(familiarity) ? Math.max(0, Math.min(100, familiarity)) : 0;
        if (f <= 20) return new DistanceRange(30, 40);
        if (f <= 50) return new DistanceRange(26, 36);
        if (f <= 80) return new DistanceRange(22, 32);
        return new DistanceRange(18, 28);
    }

    public static int duration(RandomSource random) {
        // The bound passed is 301, so with a draw in 0..300 the duration spans 300 to 600 ticks
        // inclusive.
        return MIN_DURATION_TICKS + random.m_188503_(MAX_DURATION_TICKS - MIN_DURATION_TICKS + 1);
    }

    public static boolean warningRed(int tick) {
        return ObservationConfig.warningRed(tick);
    }
}
