/*
 * Builds Brigadier command subtrees that inspect, seed, reset and trace a player's learned
 * routine, and that test predictive observation. Each handler takes the calling ServerPlayer from
 * the source, reads that player's per-player state from HollowMindData, and replies through send.
 * The inspect, trace, seed and prepare handlers print the predictor trace through emitTrace, which
 * also prints a debug prediction selection and copies each line to the server log. The two
 * handlers that change routine memory, reset and seed, refuse while an encounter is active for the
 * player and report the change to the data with changed() afterwards.
 */
package com.calrozo.dontletitlearn.command;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.engine.encounter.EncounterManager;
import com.calrozo.dontletitlearn.engine.encounter.EncounterOrigin;
import com.calrozo.dontletitlearn.engine.encounter.predictive.PredictiveObservationPreparation;
import com.calrozo.dontletitlearn.engine.mind.HollowMindData;
import com.calrozo.dontletitlearn.engine.mind.HollowMindReason;
import com.calrozo.dontletitlearn.engine.mind.routine.DebugPredictionSnapshots;
import com.calrozo.dontletitlearn.engine.mind.routine.PlayerRoutineMemory;
import com.calrozo.dontletitlearn.engine.mind.routine.RouteCell;
import com.calrozo.dontletitlearn.engine.mind.routine.RoutineAnchors;
import com.calrozo.dontletitlearn.engine.mind.routine.RoutineDebugSeeder;
import com.calrozo.dontletitlearn.engine.mind.routine.RoutinePredictor;
import com.calrozo.dontletitlearn.engine.mind.routine.RoutineSampler;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class RoutineCommands {
    private RoutineCommands() {}

    /**
     * Brigadier rejects cells outside 3 to 128 and uses outside 1 to 100 before seed runs, so seed
     * never sees those values. The returned builder is not registered here; the caller attaches it
     * under its own parent.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> routine() {
        return Commands.m_82127_("routine")
                .then(Commands.m_82127_("inspect").executes(c -> inspect(c.getSource())))
                .then(Commands.m_82127_("trace").executes(c -> trace(c.getSource())))
                .then(Commands.m_82127_("debug_seed").then(Commands.m_82127_("straight")
                        .then(Commands.m_82129_("cells", IntegerArgumentType.integer(3, 128))
                        .then(Commands.m_82129_("uses", IntegerArgumentType.integer(1, 100))
                        .executes(c -> seed(c.getSource(), IntegerArgumentType.getInteger(c, "cells"),
                                IntegerArgumentType.getInteger(c, "uses")))))))
                .then(Commands.m_82127_("reset").executes(c -> reset(c.getSource())))
                .then(Commands.m_82127_("debug")
                        .then(Commands.m_82127_("on").executes(c -> debug(c.getSource(), true)))
                        .then(Commands.m_82127_("off").executes(c -> debug(c.getSource(), false))));
    }

    /**
     * Only a prepare child exists. It computes a preparation and prints it without starting any
     * encounter.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> predictive() {
        return Commands.m_82127_("predictive")
                .then(Commands.m_82127_("prepare").executes(c -> prepare(c.getSource())));
    }

    /**
     * The same Attempt is printed first and then passed into the start call, so the start works on
     * the preparation shown rather than a fresh one. The command returns 1 only when the start
     * reports PREDICTIVE_OBSERVATION_SELECTED; every other reason returns 0.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> test() {
        return Commands.m_82127_("test_predictive_observation").executes(c -> {
            ServerPlayer player = c.getSource().m_81375_();
            PredictiveObservationPreparation.Attempt attempt = PredictiveObservationPreparation.tryPrepare(
                    player, EncounterOrigin.MANUAL_DEBUG);
            emitSelection(c.getSource(), attempt.selection());
            HollowMindReason result = EncounterManager.INSTANCE.tryStartPredictiveObservation(
                    player, EncounterOrigin.MANUAL_DEBUG, attempt);
            send(c.getSource(), "Predictive Observation: " + result + "; MANUAL_DEBUG, no learning");
            return result == HollowMindReason.PREDICTIVE_OBSERVATION_SELECTED ? 1 : 0;
        });
    }

    /**
     * Refuses with an error and returns 0 while any encounter is active. Otherwise it clears both
     * the sampler's per-player state and the saved routine, while the player's other state stays
     * as it was.
     */
    private static int reset(CommandSourceStack source) throws CommandSyntaxException {
        var player = source.m_81375_();
        if (EncounterManager.INSTANCE.activeFor(player.m_20148_()) != null) {
            source.m_81352_(Component.m_237113_("Stop the active encounter with /dli stop before resetting routine memory."));
            return 0;
        }
        RoutineSampler.INSTANCE.reset(player);
        HollowMindData data = HollowMindData.get(player.f_8924_);
        data.state(player.m_20148_()).resetRoutine();
        data.changed();
        send(source, "Only your routine memory reset; familiarity, BuildingMemory and history retained.");
        return 1;
    }

    /**
     * Refuses with 0 under the conditions in the error text. A seed adds to existing memory
     * instead of replacing it, so earlier cells and edges remain unless reset ran first.
     */
    private static int seed(CommandSourceStack source, int cells, int uses)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        if (EncounterManager.INSTANCE.activeFor(player.m_20148_()) != null || player.m_5833_()) {
            source.m_81352_(Component.m_237113_("Stop the active encounter and leave spectator mode before seeding."));
            return 0;
        }
        HollowMindData data = HollowMindData.get(player.f_8924_);
        PlayerRoutineMemory memory = data.state(player.m_20148_()).routine();
        var look = player.m_20154_();
        // Seed along the dominant horizontal axis of the look direction
        int dx = Math.abs(look.f_82479_) >= Math.abs(look.f_82481_) ? (look.f_82479_ < 0.0D ? -1 : 1) : 0;
        // Exactly one of dx and dz is nonzero, and it is ±1, so the seeded line is axis-aligned. A
        // tie in magnitude goes to x. Example: look (0.3, y, -0.8) has |0.3| < |0.8|, so dx = 0
        // and dz = -1, a line toward negative z.
        int dz = dx == 0 ? (look.f_82481_ < 0.0D ? -1 : 1) : 0;
        // One tick value is shared by the seeder and the trace below, so the seeded timestamps and
        // the trace's notion of now match.
        long now = player.f_8924_.m_129783_().m_46467_();
        List<RouteCell> line = RoutineDebugSeeder.straight(memory, RouteCell.at(player.m_20182_()), dx, dz, cells, uses, now);
        // The sampler is rebased right after seeding and before the trace runs. The reply then
        // describes the current context as the seeded line's second cell.
        RoutineSampler.INSTANCE.rebaseAfterDebugSeed(player);
        data.changed();
        send(source, "Seeded real bidirectional route " + line.get(0) + " -> " + line.get(line.size() - 1)
                + "; uses added per directed edge=" + uses + "; cells=" + memory.cellCount()
                + "; directed transitions=" + memory.transitionCount()
                + "; current context=second cell; other memory retained. Reset first for an isolated route.");
        // The log records the direction and the stored counts after seeding, so a later seed's
        // growth can be checked against it.
        DontLetItLearn.LOGGER.info("[RoutineMemory][DebugSeed] player={} cells={} uses={} direction=({}, {}) storedCells={} storedEdges={}",
                player.m_20148_(), cells, uses, dx, dz, memory.cellCount(), memory.transitionCount());
        emitTrace(source, memory.trace(now));
        return 1;
    }

    private static int trace(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        emitTrace(source, HollowMindData.get(player.f_8924_).state(player.m_20148_()).routine()
                .trace(player.f_8924_.m_129783_().m_46467_()));
        return 1;
    }

    /**
     * Every trace line goes both to chat and to the log. The selection is then computed from the
     * trace's own current cell, prediction and time with MANUAL_DEBUG origin, so it matches the
     * trace just printed.
     */
    private static void emitTrace(CommandSourceStack source, RoutinePredictor.Trace traceData)
            throws CommandSyntaxException {
        for (String line : traceData.lines()) {
            send(source, line);
            DontLetItLearn.LOGGER.info("[RoutineMemory][PredictorTrace] {}", line);
        }
        emitSelection(source, DebugPredictionSnapshots.INSTANCE.select(
                source.m_81375_().m_20148_(), traceData.current(), traceData.prediction(),
                traceData.now(), EncounterOrigin.MANUAL_DEBUG));
    }

    /**
     * A null selection prints and logs nothing.
     */
    private static void emitSelection(CommandSourceStack source, DebugPredictionSnapshots.Selection selection) {
        if (selection == null) return;
        for (String line : selection.lines()) {
            send(source, line);
            DontLetItLearn.LOGGER.info("[PredictiveObservation][ManualDebug] {}", line);
        }
    }

    /**
     * Toggles the sampler's debug output for the calling player only; the reply says the particles
     * are visible to the owner alone.
     */
    private static int debug(CommandSourceStack source, boolean on)
            throws CommandSyntaxException {
        RoutineSampler.INSTANCE.debug(source.m_81375_(), on);
        send(source, "Routine debug " + (on ? "on (owner-only particles; current + predicted cells)" : "off"));
        return 1;
    }

    /**
     * Prints, in order: the live cell next to the memory's current and previous cells, the counts
     * against literal capacities of 128 cells and 256 directed transitions, the full trace, the
     * building and bed anchors, and the prediction counters.
     */
    private static int inspect(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        PlayerRoutineMemory memory = HollowMindData.get(player.f_8924_).state(player.m_20148_()).routine();
        long now = player.f_8924_.m_129783_().m_46467_();
        send(source, "Routine: actual cell=" + RouteCell.at(player.m_20182_())
                + "; continuous current=" + memory.current() + "; previous=" + memory.previous());
        send(source, "Cells=" + memory.cellCount() + "/128"
                + "; directed transitions=" + memory.transitionCount() + "/256");
        emitTrace(source, memory.trace(now));
        RoutineAnchors anchors = memory.anchors();
        send(source, "Primary known building=" + anchors.primary() + "; current=" + anchors.occupied());
        // Buildings are ordered by occupancy ticks, most first, and cut to four. Example: 900,
        // 300, 1200, 50 and 600 ticks print as 1200, 900, 600, 300.
        anchors.buildings().entrySet().stream()
                .sorted(Comparator.<Map.Entry<?, ?>>comparingLong(e -> ((RoutineAnchors.Occupancy) e.getValue()).ticks).reversed())
                .limit(4)
                .forEach(e -> {
                    var occupancy = e.getValue();
                    send(source, "Building " + e.getKey() + ": occupancy=" + occupancy.ticks
                            + " ticks; last entry/exit=" + occupancy.lastEntered + "/" + occupancy.lastExited
                            + "; recent entries=" + occupancy.recentEntries + "; entrances=" + occupancy.entrances);
                });
        send(source, "Bed=" + anchors.bed() + "; uses=" + anchors.bedUses() + "; last=" + anchors.lastBedUse());
        send(source, "Predictions attempted/matched/missed=" + memory.attempted() + "/" + memory.matched() + "/" + memory.missed());
        return 1;
    }

    /**
     * Prints the trace before preparing, so the chat shows the predictor state the preparation
     * worked from. Returns 1 only when attempt.success() holds.
     */
    private static int prepare(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        emitTrace(source, HollowMindData.get(player.f_8924_).state(player.m_20148_()).routine()
                .trace(player.f_8924_.m_129783_().m_46467_()));
        PredictiveObservationPreparation.Attempt attempt = PredictiveObservationPreparation.tryPrepare(
                player, EncounterOrigin.MANUAL_DEBUG);
        // The learned-route flag checks for a null prediction first, so a missing prediction
        // prints false instead of throwing.
        send(source, "Preparation only; current=" + RouteCell.at(player.m_20182_())
                + "; learned route=" + (attempt.prediction() != null && attempt.prediction().available())
                + "; prediction=" + attempt.prediction());
        send(source, "Reason=" + attempt.reason() + "; safe candidates=" + attempt.safeCandidates()
                + "; rejected=" + attempt.rejections() + "; selected=" + attempt.preparation()
                + "; no actor spawned, no route observations changed");
        return attempt.success() ? 1 : 0;
    }

    /**
     * Every normal reply goes through here as a plain literal component built on demand; refusals
     * use m_81352_ instead.
     */
    private static void send(CommandSourceStack source, String line) {
        source.m_288197_(() -> Component.m_237113_(line), false);
    }
}
