/*
 * Shared tuning constants and score curves for the routine system, measured in ticks and grid
 * cells.
 */
package com.calrozo.dontletitlearn.engine.mind.routine;

public final class RoutineConfig {
	public static final int CELL_SIZE = 8;
	public static final int SAMPLE_TICKS = 20;
	public static final int MAX_CELLS = 128, MAX_TRANSITIONS = 256, MIN_OBSERVATIONS = 3;
	public static final int MAX_BUILDINGS = 32, MAX_ENTRANCES = 8, OCCUPANCY_SAMPLE_TICKS = 100;
	public static final long RECENCY_HALF_LIFE = 72_000L;
	public static final int MAX_LOOKAHEAD = 4, MIN_LOOKAHEAD = 2;
	public static final int RECENT_DIRECTION_TICKS = 200;
	public static final double MIN_CONFIDENCE = 0.55, MAX_TICK_MOVEMENT = 4.0, MAX_SAMPLE_MOVEMENT = 24.0;
	private RoutineConfig() {}
	/**
	 * Recency halves after RECENCY_HALF_LIFE: 72000 ticks elapsed gives 1/(1+1) = 0.5, and 144000
	 * gives one third. A last tick in the future counts as 1.0.
	 */
	public static double recency(long last, long now) { return 1.0 / (1.0 + Math.max(0L, now - last) / (double)RECENCY_HALF_LIFE); }
	/**
	 * Both multipliers are step functions, and NaN or infinity gives 0. For example, familiarity
	 * 45 gives 0.7 and confidence 0.6 gives 0.4.
	 */
	public static double familiarityMultiplier(double familiarity) { return !Double.isFinite(familiarity) || familiarity < 10.0 ? 0.0 : familiarity < 30.0 ? 0.4 : familiarity < 60.0 ? 0.7 : familiarity < 80.0 ? 0.9 : 1.1; }
	public static double confidenceMultiplier(double confidence) { return !Double.isFinite(confidence) || confidence < MIN_CONFIDENCE ? 0.0 : confidence < 0.7 ? 0.4 : confidence < 0.85 ? 0.7 : 1.0; }
}
