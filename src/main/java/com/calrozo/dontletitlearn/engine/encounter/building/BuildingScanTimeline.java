/*
 * Holds the tick counts, glow levels, attention rates and search limits that the building scan
 * code reads. It also holds warningVisualAt, which turns elapsed warning ticks into a colour. Tick
 * values follow the server rate of 20 ticks per second.
 */
package com.calrozo.dontletitlearn.engine.encounter.building;

/** Authored timing and balance values for the Building Scan arc. */
public final class BuildingScanTimeline {
    public static final int SPAWN_OBSERVE_TICKS = 35; // 1.75 seconds
    public static final int TARGET_HOLD_TICKS = 35;
    public static final int MAX_SCAN_TARGETS = 8;
    public static final int NORMAL_FADE_TICKS = 35;
    public static final int NORMAL_EXIT_PAUSE_TICKS = 18;
    /**
     * The flash ramp and hold together span 18 ticks.
     */
    public static final int FLASH_RAMP_TICKS = 10;
    public static final int FLASH_HOLD_TICKS = 8;

    public static final float SPAWN_GLOW = 0.18F;
    /**
     * BuildingScanReactionRunner sets SCAN_GLOW when NOTHING resumes the scan and WARNING_RED_GLOW
     * when a relocated hollow reappears.
     */
    public static final float SCAN_GLOW = 0.62F;
    public static final float NOTICED_GLOW = 0.58F;
    public static final float WARNING_BLUE_GLOW = 0.72F;
    public static final float WARNING_RED_GLOW = 0.98F;
    public static final float FLASH_START_GLOW = 0.90F;

    /**
     * At these rates attention climbs from 0 to 1 in about 223 looking ticks and falls back in
     * about 167; PlayerAttentionTracker.advance keeps each step within 0..1.
     */
    public static final double ATTENTION_INCREASE_PER_TICK = 0.0045;
    public static final double ATTENTION_DECAY_PER_TICK = 0.006;
    /**
     * Starting from 0, steady looking reaches this threshold after 45 ticks, WARNING_THRESHOLD
     * after 123 and ESCALATION_THRESHOLD after 207.
     */
    public static final double HEAD_TURN_THRESHOLD = 0.20;
    public static final double WARNING_THRESHOLD = 0.55;
    public static final double ESCALATION_THRESHOLD = 0.93;
    /**
     * Each resume value sits below its matching trigger: 0.14 under 0.20 and 0.42 under 0.55.
     */
    public static final double HEAD_RESUME_THRESHOLD = 0.14;
    public static final double WARNING_RESUME_THRESHOLD = 0.42;
    public static final double LOOK_DOT_THRESHOLD = 0.9659258; // cos(15 degrees)
    /**
     * PlayerAttentionTracker.lookAligned compares squared distance, so the cut-off is 2304. It
     * aims at the hollow's position raised by OBSERVER_EYE_HEIGHT.
     */
    public static final double MAX_ATTENTION_DISTANCE = 48.0;
    public static final double HEAD_TURN_DEGREES_PER_TICK = 1.1;
    public static final double BUILDING_TURN_DEGREES_PER_TICK = 2.6;

    // Observer dimensions and eye height
    public static final double OBSERVER_CLEARANCE_WIDTH = 0.65F;
    public static final double OBSERVER_HEIGHT = 6.625;
    public static final double OBSERVER_EYE_HEIGHT = 6.0625;
    public static final double MIN_PLAYER_SEPARATION = 5.0;
    /**
     * hasClearSight adds this to the squared hit distance before comparing it with the squared
     * target distance.
     */
    public static final double ATTENTION_RAY_EPSILON = 0.05;
    public static final int OBSERVATION_HEIGHT_SEARCH = 3;
    public static final double INTERIOR_PROBE_DISTANCE = 12.0;

    public static final int MAX_WINDOW_TARGETS = 4;
    public static final int MAX_DOOR_TARGETS = 3;
    public static final int MAX_INTERIOR_TARGETS = 2;
    public static final int MAX_UTILITY_TARGETS = 2;
    public static final int MAX_STORAGE_TARGETS = 2;
    public static final int MAX_BED_TARGETS = 1;

    /**
     * Each value is the exclusive end of a band in warningVisualAt. Ticks 0 to 14 are pale blue
     * and 15 to 18 red, then 19 to 37 blue, 38 to 43 red, 44 to 59 blue and 60 to 67 red. Ticks 68
     * and 69 are off, 70 to 78 blue, and from 79 on it stays red.
     */
    public static final int WARNING_BLUE_BEGIN = 15;
    public static final int WARNING_RED_END = 19;
    public static final int WARNING_BLUE_AGAIN = 38;
    public static final int WARNING_RED_AGAIN = 44;
    public static final int WARNING_BLUE_LATER = 60;
    public static final int WARNING_RED_LATER = 68;
    public static final int WARNING_OFF_END = 70;
    public static final int WARNING_FINAL_RED = 79;

    public static final int SPAWN_GLOW_RAMP_TICKS = 30;
    public static final int SCAN_GLOW_RAMP_TICKS = 24;
    public static final int NOTICED_GLOW_RAMP_TICKS = 18;
    public static final int MAX_OBSERVATION_CANDIDATES = 12;
    public static final double VISIBLE_TARGET_SELECTION_WEIGHT = 2.5;
    public static final double VISIBLE_TARGET_POSITION_WEIGHT = 6.0;
    public static final double IDEAL_BUILDING_DISTANCE = 11.0;
    public static final double BUILDING_DISTANCE_PENALTY = 0.22;
    public static final double PLAYER_DISTANCE_BONUS = 0.12;
    public static final double PLAYER_DISTANCE_BONUS_CAP = 16.0;

    // Reaction-specific timing and behaviour tuning
    public static final int NOTHING_STARE_TICKS = 30;
    public static final double NOTHING_RESUME_ATTENTION = 0.30;
    public static final int NOTHING_REACTION_COOLDOWN_TICKS = 70;

    /**
     * The relocated hollow reappears on tick call 5. Both stare limits count from there, so the
     * stare ends between tick calls 205 and 405.
     */
    public static final int RELOCATE_HIDE_TICKS = 5;
    public static final int RELOCATE_MIN_STARE_TICKS = 200;   // 10 seconds minimum
    public static final int RELOCATE_MAX_STARE_TICKS = 400;   // 20 seconds maximum
    public static final double RELOCATE_RELEASE_DISTANCE = 18.0;
    public static final float RELOCATE_HEAD_TURN_DEGREES_PER_TICK = 2.4F;
    public static final float RELOCATE_HEAD_MAX_YAW_DEGREES = 115.0F;
    /**
     * Checked when the hollow returns, against the player's position at that moment and the
     * distance from where the hollow started.
     */
    public static final double RELOCATE_MAX_DISTANCE = 10.5;
    public static final double RELOCATE_MIN_CLOSER_BY = 1.5;

    /**
     * APPROACH runs 15 pause + 80 move + 45 stare = 140 tick calls, with RED_FLASH 8 ticks before
     * the end.
     */
    public static final int APPROACH_PAUSE_TICKS = 15;
    public static final int APPROACH_MOVE_TICKS = 80;         // 4 seconds slow walk
    public static final int APPROACH_STARE_TICKS = 45;
    public static final int APPROACH_RED_FLASH_LEAD_TICKS = 8;
    public static final int APPROACH_RED_FLASH_DURATION_TICKS = 20;
    public static final double APPROACH_MAX_TRAVEL = 3.5;
    public static final double APPROACH_MIN_TRAVEL = 0.4;
    public static final double APPROACH_STEP_CHECK = 0.25;
    public static final double APPROACH_MIN_PLAYER_DISTANCE = 3.5;

    /** Colours of the timed pale blue/red warning program. */
    public enum WarningVisual { OFF, PALE_BLUE, RED }

    /** Returns the warning colour for the given number of ticks since the warning started. */
    public static WarningVisual warningVisualAt(int ticksSinceWarningStarted) {
        // Negative input also falls in this first band. For example, 40 passes the first three
        // checks and stops at the < 44 test, so it is RED.
        if (ticksSinceWarningStarted < WARNING_BLUE_BEGIN) return WarningVisual.PALE_BLUE;
        if (ticksSinceWarningStarted < WARNING_RED_END) return WarningVisual.RED;
        if (ticksSinceWarningStarted < WARNING_BLUE_AGAIN) return WarningVisual.PALE_BLUE;
        if (ticksSinceWarningStarted < WARNING_RED_AGAIN) return WarningVisual.RED;
        if (ticksSinceWarningStarted < WARNING_BLUE_LATER) return WarningVisual.PALE_BLUE;
        if (ticksSinceWarningStarted < WARNING_RED_LATER) return WarningVisual.RED;
        if (ticksSinceWarningStarted < WARNING_OFF_END) return WarningVisual.OFF;
        if (ticksSinceWarningStarted < WARNING_FINAL_RED) return WarningVisual.PALE_BLUE;
        return WarningVisual.RED;
    }

    private BuildingScanTimeline() {}
}
