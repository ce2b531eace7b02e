/*
 * Tick numbers, durations and scale values for the scan encounter, counted in elapsed encounter
 * ticks; ScanEncounterInstance fires one-shot events when elapsedTicks equals these constants.
 */
package com.calrozo.dontletitlearn.engine.encounter.scan;

public final class ScanEncounterTimeline {
    public static final int HUMAN_SCAN_ANIMATION_BEGIN_TICK = 20;
    public static final int HUMAN_SCAN_ANIMATION_TICKS = 200;
    public static final int HUMAN_SCAN_ARM_RAISE_TICKS = 20;
    public static final int PLAYER_LIFT_BEGIN_TICK = 40;
    public static final int PLAYER_LIFT_DURATION_TICKS = 50;
    public static final double PLAYER_LIFT_HEIGHT = 3.0;
    public static final int CAMERA_BEGIN_TICK = 50;
    /**
     * Lift-only mode ends after the lift plus this hold: 40 + 50 + 40 = 130.
     */
    public static final int LIFT_DEBUG_HOLD_TICKS = 40;
    private static final int POST_ANIMATION_DELAY_TICKS = 10;
    public static final int FOCUS_REACHED_TICK = 75;
    public static final int HUM_BEGIN_TICK = 80;
    public static final int LIGHT_BEGIN_TICK = 90;
    public static final int SCAN_PEAK_TICK = 205;
    /**
     * Starting at LIGHT_BEGIN_TICK 90, this duration ends exactly at SCAN_PEAK_TICK 205.
     */
    public static final int LIGHT_RAMP_DURATION_TICKS = 115;
    public static final int ENCOUNTER_END_TICK = 230;
    public static final float CAMERA_INTERPOLATION = 0.12F;
    public static final float AGGRESSIVE_INITIAL_GLOW = 0.72F;
    public static final int AGGRESSIVE_RED_FLASH_LEAD_TICKS = 8;
    public static final int AGGRESSIVE_RED_FLASH_DURATION_TICKS = 20;

    private ScanEncounterTimeline() {
    }
}
