/*
 * Decides whether the autonomous scheduler may run an encounter and which kind it picks. gate runs
 * the safety checks first, then the startup grace, cooldown and night-window checks, and returns
 * the first failing reason or ELIGIBLE_AND_SELECTED. weights builds five selection weights from
 * configured bases. Each base is scaled by how often that autonomous encounter ran recently and,
 * for window and predictive, by availability the caller supplies. chooseRoll maps a roll in [0,
 * total) onto cumulative bands of those weights. The remaining methods draw inclusive random tick
 * spans for evaluation intervals, cooldowns and failure backoff.
 */
package com.calrozo.dontletitlearn.engine.mind;

import com.calrozo.dontletitlearn.engine.encounter.EncounterType;

import net.minecraft.util.RandomSource;

public final class HollowMindPolicy {
	private HollowMindPolicy() {
	}

	/**
	 * Safety reasons win over timing reasons because safetyGate runs first; a sleeping player
	 * still in grace reports SLEEPING, not STARTUP_GRACE.
	 */
	public static HollowMindReason gate(final HollowMindContext context) {
		HollowMindReason safety = safetyGate(context);
		if (safety != HollowMindReason.ELIGIBLE_AND_SELECTED) return safety;
		if (context.gameTime() < context.graceUntil()) return HollowMindReason.STARTUP_GRACE;
		if (context.gameTime() < context.cooldownUntil()) return HollowMindReason.ENCOUNTER_COOLDOWN;
		// floorMod keeps the time of day in 0..23999 even for negative or multi-day counts: 37000
		// gives 13000 and -1000 gives 23000.
		final long day = Math.floorMod(context.dayTime(), 24_000L);
		// The night window is half-open, with the start included and the end excluded, and this
		// check does not wrap past the end of the day.
		if (day < HollowMindConfig.NIGHT_START_TICK || day >= HollowMindConfig.NIGHT_END_TICK) return HollowMindReason.TIME_NOT_ELIGIBLE;
		return HollowMindReason.ELIGIBLE_AND_SELECTED;
	}

	/**
	 * Returns the first failing condition in this fixed order, so only one reason is reported even
	 * when several hold.
	 */
	public static HollowMindReason safetyGate(final HollowMindContext context) {
		if (!context.enabled()) return HollowMindReason.DISABLED;
		if (!context.validPlayer()) return HollowMindReason.INVALID_PLAYER;
		if (context.spectator()) return HollowMindReason.SPECTATOR;
		if (context.sleeping()) return HollowMindReason.SLEEPING;
		if (context.changingDimension()) return HollowMindReason.CHANGING_DIMENSION;
		if (context.activeEncounter()) return HollowMindReason.ACTIVE_ENCOUNTER;
		if (!context.worldSuitable()) return HollowMindReason.WORLD_NOT_ELIGIBLE;
		if (!context.chunksAvailable()) return HollowMindReason.CHUNKS_UNAVAILABLE;
		return HollowMindReason.ELIGIBLE_AND_SELECTED;
	}

	/**
	 * Weights are read as consecutive bands in field order: nothing, building, observation,
	 * window, predictive. total is the upper bound a roll must stay below.
	 */
	public record Weights(double nothing, double building, double observation, double window, double predictive) {
		/** Four-term form; the predictive weight defaults to zero. */
		public Weights(final double nothing, final double building, final double observation, final double window) {
			this(nothing, building, observation, window, 0.0D);
		}
		public double total() { return nothing + building + observation + window + predictive; }
	}

	/**
	 * The shorter overloads pass zero availability, which zeroes the window weight and, through
	 * the next overload, the predictive weight.
	 */
	public static Weights weights(final EncounterHistory history) { return weights(history, 0.0D); }
	public static Weights weights(final EncounterHistory history, final double windowAvailability) {
		return weights(history, windowAvailability, 0.0D);
	}

	/**
	 * Each encounter weight is its configured base times a repetition factor taken from the recent
	 * autonomous count of that type; with two recent building scans the factor is 0.70.
	 * Availability is floored at zero so a negative value cannot make a band negative.
	 */
	public static Weights weights(final EncounterHistory history, final double windowAvailability,
			final double predictiveAvailability) {
		return new Weights(
				HollowMindConfig.NOTHING_WEIGHT,
				HollowMindConfig.BUILDING_SCAN_WEIGHT
						* MemoryConfig.directorRepetition(history.recentAutonomousBuildings()),
				HollowMindConfig.DISTANT_OBSERVATION_WEIGHT
						* MemoryConfig.directorRepetition(history.recentAutonomous(EncounterType.DISTANT_OBSERVATION)),
				HollowMindConfig.WINDOW_OBSERVATION_WEIGHT * Math.max(0.0D, windowAvailability)
						* MemoryConfig.directorRepetition(
								history.recentAutonomous(EncounterType.WINDOW_OBSERVATION)),
				HollowMindConfig.PREDICTIVE_OBSERVATION_WEIGHT
						* Math.max(0.0D, predictiveAvailability)
						* MemoryConfig.directorRepetition(
								history.recentAutonomous(EncounterType.PREDICTIVE_OBSERVATION)));
	}

	/**
	 * Dimension is checked before sky exposure, so a player outside the overworld reports
	 * DIMENSION_NOT_ELIGIBLE whatever the sky value.
	 */
	public static HollowMindReason observationGate(final boolean overworld, final boolean sky) {
		if (!overworld) return HollowMindReason.DIMENSION_NOT_ELIGIBLE;
		if (!sky) return HollowMindReason.PLAYER_UNDERGROUND;
		return HollowMindReason.ELIGIBLE_AND_SELECTED;
	}

	/**
	 * Uses a freshly built history and no window or predictive availability, so only the nothing,
	 * building and distant observation bands can be picked.
	 */
	public static HollowMindDecision choose(final RandomSource random) {
		final Weights weights = weights(new EncounterHistory());
		return chooseRoll(random.m_188500_() * weights.total(), weights);
	}

	/**
	 * The int roll is widened to double and must still fall below the default total, or chooseRoll
	 * throws.
	 */
	public static HollowMindDecision chooseRoll(final int roll) {
		return chooseRoll(roll, weights(new EncounterHistory()));
	}

	public static HollowMindDecision chooseRoll(final double roll, final Weights weights) {
		// Rejects NaN, infinities and out-of-range rolls; when every weight is zero, no roll
		// passes.
		if (!Double.isFinite(roll) || roll < 0.0D || roll >= weights.total())
			throw new IllegalArgumentException("HollowMind roll outside configured weight range");
		// Band example with weights 2, 1, 1, 0, 0: roll 0.5 gives NOTHING, 2.5 gives BUILDING_SCAN
		// and 3.2 gives DISTANT_OBSERVATION. Zero-width bands are never chosen.
		if (roll < weights.nothing()) return HollowMindDecision.NOTHING;
		if (roll < weights.nothing() + weights.building()) return HollowMindDecision.BUILDING_SCAN;
		if (roll < weights.nothing() + weights.building() + weights.observation())
			return HollowMindDecision.DISTANT_OBSERVATION;
		if (roll < weights.nothing() + weights.building() + weights.observation() + weights.window())
			return HollowMindDecision.WINDOW_OBSERVATION;
		return HollowMindDecision.PREDICTIVE_OBSERVATION;
	}

	/**
	 * Test mode swaps in the test bounds for both ends of the range.
	 */
	public static int evaluationInterval(final RandomSource random, final boolean test) {
		return randomBetween(random,
				test ? HollowMindConfig.TEST_MIN_EVALUATION_TICKS : HollowMindConfig.MIN_EVALUATION_TICKS,
				test ? HollowMindConfig.TEST_MAX_EVALUATION_TICKS : HollowMindConfig.MAX_EVALUATION_TICKS);
	}

	public static int successfulCooldown(final RandomSource random, final boolean test) {
		return randomBetween(random,
				test ? HollowMindConfig.TEST_MIN_COOLDOWN_TICKS : HollowMindConfig.MIN_COOLDOWN_TICKS,
				test ? HollowMindConfig.TEST_MAX_COOLDOWN_TICKS : HollowMindConfig.MAX_COOLDOWN_TICKS);
	}
	/**
	 * Only a non-test distant observation uses the observation cooldown range; test mode and every
	 * other type fall back to the general range.
	 */
	public static int successfulCooldown(final RandomSource random, final boolean test,
			final EncounterType encounterType) {
		if (!test && encounterType == EncounterType.DISTANT_OBSERVATION) return randomBetween(random, HollowMindConfig.MIN_OBSERVATION_COOLDOWN_TICKS, HollowMindConfig.MAX_OBSERVATION_COOLDOWN_TICKS);
		return successfulCooldown(random, test);
	}

	public static int failureBackoff(final RandomSource random) {
		return randomBetween(random, HollowMindConfig.MIN_FAILURE_BACKOFF_TICKS, HollowMindConfig.MAX_FAILURE_BACKOFF_TICKS);
	}

	/**
	 * Adding one to the span makes max reachable when the draw stays below its bound; with 1200
	 * and 2400 the bound is 1201. min must not exceed max.
	 */
	private static int randomBetween(final RandomSource random, final int min, final int max) {
		return min + random.m_188503_(max - min + 1);
	}
}
