/*
 * Picks how the hollow reacts after a building scan by weighted random choice. weightsFor turns
 * the player's provocation and familiarity counts into 0..1 factors. It scales each reaction's
 * default weight by a memory multiplier and by a penalty for reactions seen recently, then clamps
 * the product. resolve draws one reaction from those weights, and simulate repeats resolve to show
 * the spread. Nothing is cached, so every resolve call recomputes the weights from the Context.
 */
package com.calrozo.dontletitlearn.engine.encounter.building;

import com.calrozo.dontletitlearn.engine.mind.MemoryConfig;
import com.calrozo.dontletitlearn.engine.mind.PlayerMemory;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;

/**
 * Weighted decision model for post-scan building reactions.
 *
 * Observable values are normalised and then mapped through an explicit response curve.  Weights have
 * useful floors/ceilings, ordinary repetition penalties, and finite-value protection.
 */
public final class BuildingScanReactionResolver {
    /**
     * The defaults add up to 100, so before clamping each is a percentage share whenever every
     * multiplier is 1.0.
     */
    private static final Map<BuildingScanReaction, Integer> DEFAULT_WEIGHTS = Map.of(
            BuildingScanReaction.FLASH_EXIT, 15,
            BuildingScanReaction.RELOCATE, 30,
            BuildingScanReaction.NOTHING, 20,
            BuildingScanReaction.PLAYER_SCAN, 25,
            BuildingScanReaction.APPROACH, 10);

    private BuildingScanReactionResolver() {}

    public static Map<BuildingScanReaction, Integer> defaultWeights() {
        return DEFAULT_WEIGHTS;
    }

    public record Context(RandomSource random, @Nullable BuildingMemory building, PlayerMemory.Snapshot player,
                          List<BuildingScanReaction> recentReactions, double attention) {
        public Context {
            // Copying detaches the record from the caller's list, so later edits to that list
            // don't change the weights; List.copyOf also rejects a null list or null entries.
            recentReactions = List.copyOf(recentReactions);
        }

        public static Context fresh(RandomSource random) {
            // Both snapshot values are zero, so both factors are 0 and every memory multiplier is
            // 1.0; with no recent reactions every repeat multiplier is 1.0 as well.
            return new Context(random, null, new PlayerMemory.Snapshot(0.0, 0L), List.of(), 0.0);
        }
    }

    /**
     * effective is base × memoryMultiplier × repeatMultiplier after clamping; the three factors
     * are kept next to it so a caller can see how it was reached.
     */
    public record Weight(double base, double memoryMultiplier, double repeatMultiplier, double effective) {}

    public static Map<BuildingScanReaction, Weight> weightsFor(Context context) {
        // Each count is divided by its normalizer and clamped to 0..1, so counts beyond the
        // normalizer add no further effect.
        double aggression = MemoryConfig.finiteClamp(context.player().provocations() / MemoryConfig.PROVOCATION_NORMALIZER, 0.0, 1.0);
        double familiarity = MemoryConfig.finiteClamp(context.player().familiarity() / MemoryConfig.MAX_FAMILIARITY, 0.0, 1.0);
        EnumMap<BuildingScanReaction, Weight> weights = new EnumMap<>(BuildingScanReaction.class);
        for (BuildingScanReaction reaction : BuildingScanReaction.values()) {
            // Provocation is subtracted for FLASH_EXIT and NOTHING and added for PLAYER_SCAN and
            // APPROACH; familiarity is subtracted for NOTHING and added for RELOCATE, PLAYER_SCAN
            // and APPROACH.
            double memory = switch (reaction) {
                case FLASH_EXIT -> 1.0 - aggression * MemoryConfig.FLASH_PROVOCATION;
                case RELOCATE -> 1.0 + familiarity * MemoryConfig.RELOCATE_FAMILIARITY;
                case NOTHING -> 1.0 - aggression * MemoryConfig.NOTHING_PROVOCATION
                        - familiarity * MemoryConfig.NOTHING_FAMILIARITY;
                case PLAYER_SCAN -> 1.0 + aggression * MemoryConfig.SCAN_PROVOCATION
                        + familiarity * MemoryConfig.SCAN_FAMILIARITY;
                case APPROACH -> 1.0 + aggression * MemoryConfig.APPROACH_PROVOCATION
                        + familiarity * MemoryConfig.APPROACH_FAMILIARITY;
            };
            double repeat = repeatMultiplier(reaction, context.recentReactions());
            double base = DEFAULT_WEIGHTS.get(reaction);
            // APPROACH has its own ceiling, MAX_APPROACH_WEIGHT; every other reaction shares
            // MAX_REACTION_WEIGHT, and all of them share the same floor.
            double effective = MemoryConfig.finiteClamp(base * memory * repeat,
                    MemoryConfig.MIN_REACTION_WEIGHT, reaction == BuildingScanReaction.APPROACH
                            ? MemoryConfig.MAX_APPROACH_WEIGHT : MemoryConfig.MAX_REACTION_WEIGHT);
            weights.put(reaction, new Weight(base, memory, repeat, effective));
        }
        // Read-only view over an EnumMap, so iteration follows the enum's declaration order.
        return Collections.unmodifiableMap(weights);
    }

    public static double repeatMultiplier(BuildingScanReaction reaction, List<BuildingScanReaction> recent) {
        double result = 1.0;
        // Walks back from the newest entry over at most REACTION_WINDOW entries; an empty list
        // leaves the result at 1.0.
        for (int i = recent.size() - 1; i >= Math.max(0, recent.size() - MemoryConfig.REACTION_WINDOW); i--) {
            // Matches multiply together. For [RELOCATE, NOTHING, RELOCATE] inside the window,
            // RELOCATE gets IMMEDIATE_REPEAT × OTHER_RECENT_REPEAT and NOTHING gets
            // OTHER_RECENT_REPEAT alone.
            if (recent.get(i) == reaction) result *= i == recent.size() - 1 ? MemoryConfig.IMMEDIATE_REPEAT : MemoryConfig.OTHER_RECENT_REPEAT;
        }
        return result;
    }

    public static BuildingScanReaction resolve(Context context) {
        Map<BuildingScanReaction, Weight> weights = weightsFor(context);
        double total = weights.values().stream().mapToDouble(Weight::effective).sum();
        // A non-finite or non-positive total leaves nothing to draw from, so FLASH_EXIT is
        // returned.
        if (!Double.isFinite(total) || total <= 0.0) return BuildingScanReaction.FLASH_EXIT;
        // The roll is scaled by the total. Each weight is then subtracted in enum order, and the
        // first reaction that takes the roll below zero is chosen.
        double roll = context.random().m_188500_() * total;
        for (BuildingScanReaction reaction : BuildingScanReaction.values()) {
            roll -= weights.get(reaction).effective();
            if (roll < 0.0) return reaction;
        }
        // Reached only if subtracting every weight never takes the roll below zero.
        return BuildingScanReaction.FLASH_EXIT;
    }

    public static Map<BuildingScanReaction, Integer> simulate(Context context, int samples) {
        EnumMap<BuildingScanReaction, Integer> counts = new EnumMap<>(BuildingScanReaction.class);
        // Seeding every reaction with 0 keeps reactions that are never chosen in the result;
        // samples of 0 or less return all zeros.
        for (BuildingScanReaction reaction : BuildingScanReaction.values()) counts.put(reaction, 0);
        for (int i = 0; i < samples; i++) {
            // The same context is reused, so only the random source changes between draws.
            BuildingScanReaction result = resolve(context);
            counts.merge(result, 1, Integer::sum);
        }
        return counts;
    }
}
