/*
 * Tuning for the predictive encounter: wait and observation lengths in ticks, distance thresholds
 * for arrival, the proximity exit and range, offset and distance bounds, and the glow level shown
 * while waiting.
 */
package com.calrozo.dontletitlearn.engine.encounter.predictive;

public final class PredictiveObservationConfig {
    public static final int MIN_WAIT_TICKS = 240;
    public static final int MAX_WAIT_TICKS = 500;
    public static final int OBSERVATION_TICKS = 500;
    public static final double ARRIVAL_RADIUS = 10.0;
    public static final double PROXIMITY_RADIUS = 6.0;
    public static final double MIN_OFFSET = 5.0;
    public static final double MAX_OFFSET = 12.0;
    public static final double PREFERRED_MIN_DISTANCE = 20.0;
    public static final double PREFERRED_MAX_DISTANCE = 35.0;
    public static final double MIN_DISTANCE = 12.0;
    public static final double MAX_DISTANCE = 48.0;
    public static final float WAITING_GLOW = 0.16f;

    private PredictiveObservationConfig() {}
}
