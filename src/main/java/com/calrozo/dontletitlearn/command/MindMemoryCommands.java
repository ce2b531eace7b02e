/*
 * Adds admin and debug subcommands under a caller-supplied "mind" node for inspecting and editing
 * the calling player's HollowMind memory, encounter history, reaction weights and nearby building
 * familiarity. extend wires each Brigadier literal to a private handler. Most handlers fetch the
 * player's HollowMindState through state(), read or mutate it, report in chat through say, and
 * return 1 on success or 0 on refusal. Mutating handlers on HollowMindState call changed() right
 * after writing. testAll runs the HollowMindSelfTest suite, and the public statistics and context
 * helpers sample reaction weights and distributions for fixed and live profiles.
 */
package com.calrozo.dontletitlearn.command;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.engine.encounter.EncounterManager;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemory;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemoryData;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanReaction;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanReactionResolver;
import com.calrozo.dontletitlearn.engine.mind.EncounterRecord;
import com.calrozo.dontletitlearn.engine.mind.HollowMindData;
import com.calrozo.dontletitlearn.engine.mind.HollowMindPolicy;
import com.calrozo.dontletitlearn.engine.mind.HollowMindSelfTest;
import com.calrozo.dontletitlearn.engine.mind.HollowMindState;
import com.calrozo.dontletitlearn.engine.mind.MemoryConfig;
import com.calrozo.dontletitlearn.engine.mind.PlayerMemory;
import com.calrozo.dontletitlearn.engine.mind.routine.RoutineSampler;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

/**
 * Static-only command holder; the private constructor keeps it from being instantiated.
 */
public final class MindMemoryCommands {
    private MindMemoryCommands() {
    }

    /**
     * Appends memory, test_all, history, reaction_weights, set and building branches to the given
     * node and returns it. Brigadier enforces the numeric argument ranges before any handler runs,
     * so handlers never see, for example, familiarity 150 or provocations -1.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> extend(
            LiteralArgumentBuilder<CommandSourceStack> mind) {
        LiteralArgumentBuilder<CommandSourceStack> reset = Commands.m_82127_("reset");
        // Each scope string is captured by its own lambda, so "memory reset history" calls reset
        // with exactly "history".
        for (String scope : List.of("player", "history", "all")) {
            reset.then(Commands.m_82127_(scope).executes(c -> reset(c.getSource(), scope)));
        }

        LiteralArgumentBuilder<CommandSourceStack> setters = Commands.m_82127_("set")
                .then(Commands.m_82127_("player_familiarity")
                        .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0.0, 100.0))
                                .executes(c -> setFamiliarity(c.getSource(),
                                        DoubleArgumentType.getDouble(c, "value")))))
                .then(Commands.m_82127_("provocations")
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(0))
                                .executes(c -> setProvocations(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "count")))));
        LiteralArgumentBuilder<CommandSourceStack> last =
                Commands.m_82127_("last_reaction");
        // One literal per enum constant, lowercased with Locale.ROOT so the command names do not
        // change with the server's default locale (for example, the Turkish dotless i).
        for (BuildingScanReaction reaction : BuildingScanReaction.values()) {
            last.then(Commands.m_82127_(reaction.name().toLowerCase(Locale.ROOT))
                    .executes(c -> setReaction(c.getSource(), reaction)));
        }
        setters.then(last);

        // "memory" executes on its own and also serves as the parent of the reset literals.
        return mind.then(Commands.m_82127_("memory")
                        .executes(c -> memory(c.getSource()))
                        .then(reset))
                .then(Commands.m_82127_("test_all")
                        .executes(c -> testAll(c.getSource())))
                .then(Commands.m_82127_("history")
                        .executes(c -> history(c.getSource())))
                .then(Commands.m_82127_("reaction_weights")
                        .executes(c -> weights(c.getSource())))
                .then(setters)
                .then(Commands.m_82127_("building")
                        .then(Commands.m_82127_("familiarity")
                                .then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 5))
                                        .executes(c -> buildingFamiliarity(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "value"))))));
    }

    /**
     * Sends each self-test result to the source and logs it. Failure details appear in chat only
     * for failed results but are always written to the log.
     */
    private static int testAll(CommandSourceStack source) {
        HollowMindSelfTest.Report report = HollowMindSelfTest.runAll(source.m_81372_());
        for (HollowMindSelfTest.Result result : report.results()) {
            String prefix = result.passed() ? "PASS" : "FAIL";
            Component message = Component.m_237113_(prefix
                            + " — " + result.label()
                            + (result.passed() ? "" : ": " + result.details()))
                    .m_130940_(result.passed() ? ChatFormatting.GREEN : ChatFormatting.RED);
            source.m_288197_(() -> message, false);
            DontLetItLearn.LOGGER.info("[HollowMind][SelfTest] {} {}: {}",
                    prefix, result.label(), result.details());
        }
        // The summary is green only when the failed count is zero and red otherwise.
        source.m_288197_(() -> Component.m_237113_("HollowMind: " + report.passed()
                        + "/" + report.results().size()
                        + " automatische Prüfungen bestanden; " + report.failed()
                        + " fehlgeschlagen.")
                .m_130940_(report.failed() == 0 ? ChatFormatting.GREEN : ChatFormatting.RED), false);
        source.m_288197_(() -> Component.m_237113_(
                        "Nicht automatisch geprüft: visuelle Begegnungen, echtes Speichern/Neustarten "
                                + "und Gebäudeerkennung in deiner Umgebung. Diese Prüfungen benutzen "
                                + "isolierte Testdaten.")
                .m_130940_(ChatFormatting.YELLOW), false);
        // Success count is all-or-nothing: 12 results with 0 failures returns 12, but 12 results
        // with 1 failure returns 0.
        return report.failed() == 0 ? report.results().size() : 0;
    }

    /**
     * Looks up per-player state in the HollowMindData obtained from the player's f_8924_, keyed by
     * the player's m_20148_ value.
     */
    private static HollowMindState state(ServerPlayer player) {
        return HollowMindData.get(player.f_8924_).state(player.m_20148_());
    }

    /**
     * Notifies the same HollowMindData holder that state changed. Each setter and the reset
     * handler call it right after writing to HollowMindState.
     */
    private static void changed(ServerPlayer player) {
        HollowMindData.get(player.f_8924_).changed();
    }

    private static void say(CommandSourceStack source, String text) {
        source.m_288197_(() -> Component.m_237113_(text), false);
    }

    /**
     * Read-only dump of live memory. m_81375_ is declared to throw CommandSyntaxException, which
     * is why this and the other player handlers declare it.
     */
    private static int memory(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        HollowMindState state = state(player);
        PlayerMemory memory = state.playerMemory();
        say(source, "Live memory: player=" + player.m_20148_()
                + "; gameTime=" + player.f_8924_.m_129783_().m_46467_());
        // "/32" is a fixed literal in the text, not read from the history. The multiplier shown is
        // MemoryConfig.directorRepetition applied to the same recent-building count printed beside
        // it.
        say(source, "Recent encounter history: " + state.history().records().size()
                + "/32"
                + "; Director recent: " + state.history().recentAutonomousBuildings()
                + "; multiplier: " + MemoryConfig.directorRepetition(
                state.history().recentAutonomousBuildings()));
        say(source, "Live Director weights: "
                + HollowMindPolicy.weights(state.history()));
        // Buildings are taken from the player's level within a radius of 56.0 around the player's
        // position.
        List<BuildingMemory> nearby = BuildingMemoryData.get(player.m_284548_())
                .near(player.m_284548_(), player.m_20183_(), 56.0);
        for (BuildingMemory building : nearby) {
            say(source, "Building " + building.id() + " at " + building.center()
                    + ": familiarity=" + building.familiarity()
                    + "/5"
                    + "; completedStudies=" + building.completedScans()
                    + "; lastStudy=" + building.lastScanGameTime()
                    + "; windowObservations=" + building.windowObservationCount()
                    + "; lastWindowObservation=" + building.lastWindowObservationGameTime()
                    + "; lastWindow=" + building.lastObservedWindowPos());
        }
        say(source, "Player Familiarity: " + memory.familiarity()
                + "/100"
                + "; Provocations: " + memory.provocations());
        say(source, "Warnings: " + memory.warnings()
                + "; Escalations: " + memory.escalations()
                + "; Player Scans: " + memory.scans());
        say(source, "Attention detections: " + memory.attentionDetections()
                + "; Last provocation: " + memory.lastProvocation()
                + "; Last Player Scan: " + memory.lastScan());
        say(source, "Recent reactions: " + memory.reactions().recentReactions());
        // Repeats the same near query with the same radius, so this count matches the number of
        // building lines printed above.
        say(source, "Known buildings: " + BuildingMemoryData.get(player.m_284548_())
                .near(player.m_284548_(), player.m_20183_(), 56.0).size());
        // Prints every enum constant, so reactions never recorded still appear with whatever count
        // and lastTime the reaction memory returns for them.
        for (BuildingScanReaction reaction : BuildingScanReaction.values()) {
            say(source, reaction + ": total=" + memory.reactions().count(reaction)
                    + " last=" + memory.reactions().lastTime(reaction));
        }
        return 1;
    }

    /**
     * Lists the encounter records for the calling player, one chat line per record with every
     * field.
     */
    private static int history(CommandSourceStack source) throws CommandSyntaxException {
        List<EncounterRecord> records =
                state(source.m_81375_()).history().records();
        say(source, "Recent encounter history: " + records.size()
                + "/32");
        // Walks the list from its last index down to 0, so the final element is printed first.
        for (int i = records.size() - 1; i >= 0; i--) {
            EncounterRecord record = records.get(i);
            say(source, "encounter=" + record.id()
                    + " " + record.type() + " " + record.origin()
                    + " " + record.start() + "->" + record.end()
                    + " " + record.result()
                    + " building=" + record.building()
                    + " noticed=" + record.noticed()
                    + " warning=" + record.warning()
                    + " escalation=" + record.escalation()
                    + " reaction=" + record.reaction()
                    + " handoff=" + record.handoff()
                    + " studied=" + record.studied()
                    + " sustainedAttention=" + record.sustainedAttention()
                    + " lineOfSightLost=" + record.lineOfSightLost()
                    + " playerMovedOutOfRange=" + record.playerMovedOutOfRange()
                    + " playerLeftBuilding=" + record.playerLeftBuilding()
                    + " windowInvalidated=" + record.windowInvalidated()
                    + " proximityExit=" + record.proximityExit()
                    + " predictionConfidence=" + record.predictionConfidence()
                    + " predictionMatched=" + record.predictionMatched()
                    + " waitExpired=" + record.waitExpired()
                    + " playerApproached=" + record.playerApproached());
        }
        return 1;
    }

    /**
     * Builds a resolver context from live player memory: the given random source, a null second
     * argument, the memory snapshot, the recent reactions and 0.0. Both weights and statistics use
     * it for the "current player" profile.
     */
    public static BuildingScanReactionResolver.Context context(
            ServerPlayer player, RandomSource random) {
        PlayerMemory memory = state(player).playerMemory();
        return new BuildingScanReactionResolver.Context(random, null,
                memory.snapshot(), memory.reactions().recentReactions(), 0.0);
    }

    /**
     * The fixed seed 52741L makes the random source identical on every run. The printed factors
     * are read from the resolver's per-reaction weight objects as base, memory multiplier, repeat
     * multiplier and effective value.
     */
    private static int weights(CommandSourceStack source) throws CommandSyntaxException {
        BuildingScanReactionResolver.Context context = context(
                source.m_81375_(), RandomSource.m_216335_(52741L));
        say(source, "Memory: " + context.player() + "; recent=" + context.recentReactions());
        BuildingScanReactionResolver.weightsFor(context).forEach((reaction, weight) ->
                say(source, String.format(Locale.ROOT,
                        "%s: base %.1f × memory %.3f × anti-repeat %.3f -> %.3f",
                        reaction, weight.base(), weight.memoryMultiplier(),
                        weight.repeatMultiplier(), weight.effective())));
        return 1;
    }

    /**
     * Compares effective weights and simulated reaction counts for three profiles: a fresh
     * context, a fixed experienced one with familiarity 60, 6 provocations and last reaction
     * FLASH_EXIT, and the calling player. Each profile gets its own RandomSource seeded with
     * 52741L, so the first two rows repeat exactly across runs. Returns samples whatever the
     * outcome.
     */
    public static int statistics(CommandSourceStack source, int samples)
            throws CommandSyntaxException {
        List<BuildingScanReactionResolver.Context> profiles = List.of(
                BuildingScanReactionResolver.Context.fresh(RandomSource.m_216335_(52741L)),
                new BuildingScanReactionResolver.Context(RandomSource.m_216335_(52741L),
                        null, new PlayerMemory.Snapshot(60.0, 6L),
                        List.of(BuildingScanReaction.FLASH_EXIT), 0.0),
                context(source.m_81375_(), RandomSource.m_216335_(52741L)));
        // Index-aligned with profiles, so adding a profile without adding a name here would
        // overrun this array in the loop.
        String[] names = {"Fresh", "Experienced (F=60, P=6, last=FLASH_EXIT)",
                "Current player"};
        say(source, "Base weights: "
                + BuildingScanReactionResolver.defaultWeights()
                + "; samples=" + samples);
        for (int i = 0; i < profiles.size(); i++) {
            BuildingScanReactionResolver.Context profile = profiles.get(i);
            // EnumMap keeps the printed weights in enum declaration order, matching the order of
            // the simulated counts line.
            Map<BuildingScanReaction, Double> effective =
                    new EnumMap<>(BuildingScanReaction.class);
            BuildingScanReactionResolver.weightsFor(profile).forEach((reaction, weight) ->
                    effective.put(reaction, weight.effective()));
            Map<BuildingScanReaction, Integer> counts =
                    BuildingScanReactionResolver.simulate(profile, samples);
            say(source, names[i] + ": weights=" + effective + " counts=" + counts);
            DontLetItLearn.LOGGER.info(
                    "[HollowMind] Reaction distribution {}: weights={} counts={}",
                    names[i], effective, counts);
        }
        return samples;
    }

    /**
     * Overwrites familiarity with a value already limited to 0 to 100 by the argument type, then
     * calls changed.
     */
    private static int setFamiliarity(CommandSourceStack source, double value)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        state(player).playerMemory().setFamiliarity(value);
        changed(player);
        say(source, "Player familiarity set to " + value);
        return 1;
    }

    /**
     * Overwrites the lifetime provocation count, which the argument type limits to zero or more.
     */
    private static int setProvocations(CommandSourceStack source, int count)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        state(player).playerMemory().setProvocations(count);
        changed(player);
        say(source, "Lifetime provocations set to " + count);
        return 1;
    }

    /**
     * Records the chosen reaction at the current game time of the level returned by m_129783_, so
     * it shows up in the recent reactions that feed the anti-repeat factor printed by
     * reaction_weights.
     */
    private static int setReaction(CommandSourceStack source, BuildingScanReaction reaction)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        state(player).playerMemory().reactions().record(reaction,
                player.f_8924_.m_129783_().m_46467_());
        changed(player);
        say(source, "Recorded explicit development memory: " + reaction);
        return 1;
    }

    /**
     * Sets familiarity, limited to 0 to 5, on the first building returned by the 56.0-radius
     * query. The change goes through BuildingMemoryData.setFamiliarity rather than
     * HollowMindState.
     */
    private static int buildingFamiliarity(CommandSourceStack source, int value)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        BuildingMemoryData data = BuildingMemoryData.get(player.m_284548_());
        List<BuildingMemory> nearby = data.near(player.m_284548_(), player.m_20183_(), 56.0);
        // With no building in range, the handler sends an error, writes nothing and returns 0.
        if (nearby.isEmpty()) {
            source.m_81352_(Component.m_237113_("No known nearby building."));
            return 0;
        }
        BuildingMemory building = nearby.get(0);
        data.setFamiliarity(building.id(), value);
        say(source, "Nearest known building " + building.id()
                + " at " + building.center() + ": familiarity=" + value + "/5");
        return 1;
    }

    /**
     * Refuses while the player has an active encounter. Scope mapping: "player" resets only player
     * memory, "history" resets only the encounter history, and "all" resets both plus the routine
     * sampler and the stored routine. Building memory is never touched here.
     */
    private static int reset(CommandSourceStack source, String scope)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        if (EncounterManager.INSTANCE
                .activeFor(player.m_20148_()) != null) {
            source.m_81352_(Component.m_237113_("Stop the active encounter before resetting memory."));
            return 0;
        }
        HollowMindState state = state(player);
        if (!scope.equals("history")) {
            state.resetPlayerMemory();
        }
        if (!scope.equals("player")) {
            state.resetHistory();
        }
        // Only "all" reaches the routine reset, clearing both the shared RoutineSampler entry for
        // this player and the routine held in HollowMindState.
        if (scope.equals("all")) {
            RoutineSampler.INSTANCE.reset(player);
            state.resetRoutine();
        }
        changed(player);
        say(source, "Reset HollowMind " + scope + " memory."
                + " BuildingMemory preserved; Director cooldown/counters preserved.");
        return 1;
    }
}
