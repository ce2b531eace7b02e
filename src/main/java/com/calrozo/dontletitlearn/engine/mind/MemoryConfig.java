/*
 * Constant tuning values for the memory and scheduling code, plus three lookup helpers that clamp
 * their input before use. novelty and directorRepetition index fixed falloff tables with the index
 * pinned to the table's range. finiteClamp bounds a double and maps non-finite input to the
 * minimum.
 */
package com.calrozo.dontletitlearn.engine.mind;

public final class MemoryConfig {
	public static final double MAX_FAMILIARITY = 100.0D;
	public static final double ATTENTION_GAIN = 1.0D;
	public static final double WARNING_GAIN = 2.0D;
	public static final double ESCALATION_GAIN = 3.0D;
	public static final double PLAYER_SCAN_GAIN = 10.0D;
	public static final int HISTORY_LIMIT = 32;
	public static final int REACTION_WINDOW = 4;
	public static final double PROVOCATION_NORMALIZER = 8.0D;
	public static final double FLASH_PROVOCATION = 0.15D;
	public static final double NOTHING_PROVOCATION = 0.3D;
	public static final double NOTHING_FAMILIARITY = 0.15D;
	public static final double RELOCATE_FAMILIARITY = 0.2D;
	public static final double SCAN_PROVOCATION = 0.35D;
	public static final double SCAN_FAMILIARITY = 0.5D;
	public static final double APPROACH_PROVOCATION = 1.0D;
	public static final double APPROACH_FAMILIARITY = 0.4D;
	public static final double IMMEDIATE_REPEAT = 0.35D;
	public static final double OTHER_RECENT_REPEAT = 0.8D;
	public static final double MIN_REACTION_WEIGHT = 0.5D;
	public static final double MAX_REACTION_WEIGHT = 100.0D;
	public static final double MAX_APPROACH_WEIGHT = 12.0D;
	/**
	 * Indexed by familiarity from 0 to 5; any value above 5 reads 0.15, and any negative value
	 * reads 1.00.
	 */
	private static final double[] NOVELTY = {1.00D, 0.95D, 0.80D, 0.60D, 0.35D, 0.15D};
	/**
	 * Indexed by recent count; three or more recent runs all give 0.60, and a negative count reads
	 * 1.00.
	 */
	private static final double[] DIRECTOR_REPETITION = {1.00D, 0.80D, 0.70D, 0.60D};
	public static final int RECENCY_FADE_TICKS = 24_000;
	public static final double RECENCY_MINIMUM = 0.40D;
	public static final int MIN_INTEREST_BACKOFF_TICKS = 1_200;
	public static final int MAX_INTEREST_BACKOFF_TICKS = 2_400;
	private MemoryConfig() {}
	public static double novelty(final int familiarity) { return NOVELTY[Math.max(0, Math.min(5, familiarity))]; }
	public static double directorRepetition(final int recentCount) { return DIRECTOR_REPETITION[Math.max(0, Math.min(3, recentCount))]; }
	/**
	 * NaN and both infinities return min, positive infinity included; finiteClamp(150, 0, 100)
	 * gives 100.
	 */
	public static double finiteClamp(final double value, final double min, final double max) { return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : min; }
}
