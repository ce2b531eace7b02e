/*
 * Registers the debug command subtree and runs its handlers. Two report commands print a status
 * list for one player, four test commands start or stop encounters through
 * EncounterManager.INSTANCE, and a further subtree comes from TemporaryApproachDebugCommand.
 * Reports build their lines in diagnostics, which reads the mind context, the stored
 * HollowMindState and the active encounter, then sends each line to the source and to the log.
 * Start commands must first pass available, and then hand their outcome to feedback, which picks
 * the message and the return value. One requires predicate on the root literal guards the whole
 * subtree.
 */
package com.calrozo.dontletitlearn.command;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.ReleaseRuntime;
import com.calrozo.dontletitlearn.engine.encounter.EncounterInstance;
import com.calrozo.dontletitlearn.engine.encounter.EncounterManager;
import com.calrozo.dontletitlearn.engine.encounter.EncounterOrigin;
import com.calrozo.dontletitlearn.engine.encounter.EncounterState;
import com.calrozo.dontletitlearn.engine.encounter.EncounterStopReason;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemory;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemoryData;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanEncounterInstance;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanPreparation;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanStartResult;
import com.calrozo.dontletitlearn.engine.encounter.observation.DistantObservationEncounterInstance;
import com.calrozo.dontletitlearn.engine.encounter.scan.HollowSpawnLocator;
import com.calrozo.dontletitlearn.engine.encounter.scan.HollowSpawnTestEncounter;
import com.calrozo.dontletitlearn.engine.encounter.window.KnownBuildingContext;
import com.calrozo.dontletitlearn.engine.mind.BuildingInterestPolicy;
import com.calrozo.dontletitlearn.engine.mind.HollowMindContext;
import com.calrozo.dontletitlearn.engine.mind.HollowMindData;
import com.calrozo.dontletitlearn.engine.mind.HollowMindManager;
import com.calrozo.dontletitlearn.engine.mind.HollowMindPolicy;
import com.calrozo.dontletitlearn.engine.mind.HollowMindReason;
import com.calrozo.dontletitlearn.engine.mind.HollowMindState;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ReleaseDebugCommands {
    private ReleaseDebugCommands() {
    }

    /**
     * The requires predicate set on the root literal applies to every child added below, so no
     * subcommand repeats it.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        LiteralArgumentBuilder<CommandSourceStack> debug = Commands.m_82127_("debug").requires(source -> source.m_6761_(2));
        // "status" gives the short report, "why" the detailed one
        for (boolean detail : new boolean[] {false, true}) {
            // Each pass adds one literal in two forms: with no argument it reports on the source's
            // own player via m_81375_, and with a "player" argument it reports on the chosen
            // entity. detail is a fresh loop variable on each pass, so each lambda keeps its own
            // value.
            debug.then(Commands.m_82127_(detail ? "why" : "status")
                    .executes(context -> report(context, context.getSource().m_81375_(), detail))
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(context -> report(context, EntityArgument.m_91474_(context, "player"), detail))));
        }
        return debug
                .then(Commands.m_82127_("spawn").executes(context -> spawn(context.getSource())))
                .then(Commands.m_82127_("scan").executes(context -> scan(context.getSource())))
                .then(Commands.m_82127_("building_scan").executes(context -> building(context.getSource())))
                .then(Commands.m_82127_("stop").executes(context -> stop(context.getSource())))
                .then(TemporaryApproachDebugCommand.build());
    }

    private static int report(CommandContext<CommandSourceStack> context, ServerPlayer player, boolean detail) {
        CommandSourceStack source = context.getSource();
        // The context and state read here feed only the single detailed log entry; diagnostics
        // reads them again on its own.
        HollowMindContext mindContext = HollowMindManager.INSTANCE.diagnosticContext(player);
        HollowMindState mindState = HollowMindData.get(player.f_8924_).state(player.m_20148_());
        DontLetItLearn.LOGGER.info("[ReleaseDiagnostics][Details] player={} gate={} lastReason={} lastDecision={} lastStart={} lastFailedStart={} trace={}",
                player.m_20148_(), HollowMindPolicy.gate(mindContext), mindState.lastReason(), mindState.lastDecision(),
                mindState.lastStartResult(), mindState.lastFailedAttemptResult(), mindState.decisionTrace());
        // Each line is sent to the source with the broadcast flag false and is also logged with
        // the requester and target names. The method returns 1 whenever it gets this far, because
        // building-check errors are caught inside diagnostics.
        for (String line : diagnostics(player, detail)) {
            source.m_288197_(() -> Component.m_237113_(line), false);
            DontLetItLearn.LOGGER.info("[ReleaseDiagnostics] requester={} player={} {}",
                    source.m_81368_(), player.m_36316_().getName(), line);
        }
        return 1;
    }

    /**
     * Public and free of command types, so it only needs a player. The short form gives six lines,
     * or seven when a building scan or distant observation is active. The detailed form appends
     * the rest. Both forms return List.copyOf, so callers get an unmodifiable list.
     */
    public static List<String> diagnostics(ServerPlayer player, boolean detail) {
        HollowMindContext context = HollowMindManager.INSTANCE.diagnosticContext(player);
        HollowMindState state = HollowMindData.get(player.f_8924_).state(player.m_20148_());
        HollowMindReason gate = HollowMindPolicy.gate(context);
        ServerLevel level = player.m_284548_();
        // Every remaining time below is measured against this one game time, so the figures agree
        // with each other.
        long now = context.gameTime();
        EncounterInstance active = EncounterManager.INSTANCE.activeFor(player.m_20148_());
        // An instance in state FINISHED counts as no encounter, both here and in available.
        boolean activeEncounter = active != null && active.state() != EncounterState.FINISHED;
        ArrayList<String> lines = new ArrayList<>();
        lines.add("Don't Let It Learn " + ReleaseRuntime.version() + " - " + player.m_36316_().getName());
        // Three known levels get plain names; any other falls back to the id string from
        // m_135782_.
        String dimension = level.m_46472_() == Level.f_46428_ ? "Overworld"
                : level.m_46472_() == Level.f_46429_ ? "Nether"
                : level.m_46472_() == Level.f_46430_ ? "End" : level.m_46472_().m_135782_().toString();
        lines.add("Automatic encounters: " + (state.enabled() ? "On" : "Off") + " | World: " + dimension);
        lines.add("Right now: " + ReleaseDiagnosticText.reason(gate));
        // Differences turn negative once a deadline has passed; how that shows depends on
        // ReleaseDiagnosticText.seconds. The next check is never shown as coming before the
        // joining wait ends: with nextEvaluationTime 1200, graceUntil 2400 and now 1000, it shows
        // seconds(1400).
        lines.add("Time left: joining wait " + ReleaseDiagnosticText.seconds(context.graceUntil() - now)
                + "; encounter wait " + ReleaseDiagnosticText.seconds(context.cooldownUntil() - now)
                + "; next automatic check " + (state.enabled()
                ? ReleaseDiagnosticText.seconds(Math.max(state.nextEvaluationTime(), context.graceUntil()) - now) : "paused"));
        // The count uses the player's bounding box grown by 64 on every side, so it counts a box,
        // not a sphere.
        lines.add("Current encounter: " + ReleaseDiagnosticText.encounter(activeEncounter ? active.type() : null)
                + " | Loaded Hollows nearby (64 blocks): "
                + level.m_45976_(TheHollowEntity.class, player.m_20191_().m_82400_(64.0)).size());
        // Only these two encounter kinds expose a phase and a selected reaction; any other active
        // type adds no line here.
        if (activeEncounter && active instanceof BuildingScanEncounterInstance building) {
            lines.add("The Hollow: " + ReleaseDiagnosticText.phase(building.phase()) + " | Reaction: "
                    + ReleaseDiagnosticText.reaction(building.selectedReaction()));
        } else if (activeEncounter && active instanceof DistantObservationEncounterInstance observation) {
            lines.add("The Hollow: " + ReleaseDiagnosticText.phase(observation.phase()) + " | Reaction: "
                    + ReleaseDiagnosticText.reaction(observation.selectedReaction()));
        }
        lines.add("Last encounter: " + ReleaseDiagnosticText.result(state.lastEncounterResult()));
        if (!detail) return List.copyOf(lines);
        // A negative lastEvaluationTime means no check has run yet, so the "ago" part is left out.
        lines.add("Last automatic check: " + ReleaseDiagnosticText.reason(state.lastReason())
                + (state.lastEvaluationTime() < 0L ? "" : " (" + ReleaseDiagnosticText.seconds(now - state.lastEvaluationTime()) + " ago)"));
        lines.add("Automatic encounters started / finished: building scans " + state.buildingScansStarted() + " / "
                + state.buildingScansCompleted() + "; distant observations " + state.observationsStarted() + " / "
                + state.observationsCompleted() + "; window observations " + state.windowObservationsStarted() + " / "
                + state.windowObservationsCompleted());
        // SUCCESS gets a fixed sentence here, while every other result goes through the shared
        // building text.
        lines.add("Last building scan attempt: " + (state.lastStartResult() == BuildingScanStartResult.SUCCESS
                ? "Started successfully." : ReleaseDiagnosticText.building(state.lastStartResult())));
        // Runs a fresh building preparation now, separate from the last recorded attempt. Any
        // RuntimeException becomes one line plus a logged warning, so the remaining lines still
        // print.
        try {
            BuildingScanPreparation.Attempt building = BuildingScanPreparation.prepare(player);
            lines.add("Building check now: " + ReleaseDiagnosticText.building(building.result()));
            // Familiarity and interest appear only when preparation produced a candidate. With no
            // matching memory, familiarity shows 0 and interest is computed from a null memory.
            if (building.preparation() != null) {
                BuildingMemory memory = BuildingMemoryData.get(level).findMatching(level, building.preparation().candidate());
                lines.add("Building familiarity: " + (memory == null ? 0 : memory.familiarity())
                        + "/5 | Chance of studying it when considered: "
                        + ReleaseDiagnosticText.percent(BuildingInterestPolicy.interest(memory, now))
                        + ". This does not guarantee an appearance.");
            }
        } catch (RuntimeException exception) {
            lines.add("Building check failed. Please check the server log.");
            DontLetItLearn.LOGGER.warn("[ReleaseDiagnostics] Building inspection failed for {}", player.m_20148_(), exception);
        }
        // Both inputs to the observation gate are evaluated now: whether the level is the
        // Overworld and whether the player is in surface context.
        lines.add("Distant observation: " + ReleaseDiagnosticText.reason(HollowMindPolicy.observationGate(
                level.m_46472_() == Level.f_46428_, HollowMindManager.surfaceContext(player))));
        // Window and route observations are reported only in the Overworld. The route prediction
        // is asked only when the player is in surface context and uses the same now.
        if (level.m_46472_() == Level.f_46428_) {
            KnownBuildingContext.Resolution known = KnownBuildingContext.resolve(player);
            lines.add("Window observation: " + ReleaseDiagnosticText.window(known.result()));
            lines.add("Route observation: " + (HollowMindManager.surfaceContext(player)
                    ? ReleaseDiagnosticText.prediction(state.routine().predict(now).reason())
                    : "Needs the player to be above ground."));
        } else {
            lines.add("Window and route observations need the Overworld.");
        }
        return List.copyOf(lines);
    }

    /**
     * Shared precondition for spawn, scan and building_scan; stop skips it so it can end an
     * encounter whatever the player's condition. The player's own state is checked before any
     * active encounter, and each refusal sends an error to the source.
     */
    private static boolean available(CommandSourceStack source, ServerPlayer player) {
        // Read before the checks but used only by the second one.
        EncounterInstance active = EncounterManager.INSTANCE.activeFor(player.m_20148_());
        if (!player.m_6084_() || player.m_5833_()) {
            source.m_81352_(Component.m_237113_("Please use this test while alive and outside Spectator mode."));
            return false;
        }
        if (active != null && active.state() != EncounterState.FINISHED) {
            source.m_81352_(Component.m_237113_("An encounter is already active. Use /dli debug stop first."));
            return false;
        }
        return true;
    }

    private static int spawn(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        if (!available(source, player)) return 0;
        // The spawn position must exist before anything starts. If the manager then declines to
        // start, feedback replaces the success text with the generic failure message.
        Optional<Vec3> spawnPosition = HollowSpawnLocator.find(player);
        if (spawnPosition.isEmpty()) {
            source.m_81352_(Component.m_237113_("No safe place found. Face solid ground with at least 7 blocks of headroom."));
            return 0;
        }
        boolean started = EncounterManager.INSTANCE.start(player, new HollowSpawnTestEncounter(spawnPosition.get()),
                EncounterOrigin.MANUAL_DEBUG);
        return feedback(source, player, "spawn", started,
                "Hollow spawned for 30 seconds. You can move normally. /dli debug stop removes it.");
    }

    private static int scan(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        if (!available(source, player)) return 0;
        // Only confirms that a position exists and discards it; startScan is given just the
        // player.
        if (HollowSpawnLocator.find(player).isEmpty()) {
            source.m_81352_(Component.m_237113_("No safe place found. Face solid ground with at least 7 blocks of headroom."));
            return 0;
        }
        return feedback(source, player, "scan", EncounterManager.INSTANCE.startScan(player),
                "Player scan started. It temporarily lifts you and controls your view. /dli debug stop ends it.");
    }

    private static int building(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        if (!available(source, player)) return 0;
        // A non-SUCCESS result passes its own explanation to feedback, which keeps it because the
        // test name is "building_scan".
        BuildingScanStartResult result = EncounterManager.INSTANCE.tryStartBuildingScan(player);
        return feedback(source, player, "building_scan", result == BuildingScanStartResult.SUCCESS,
                result == BuildingScanStartResult.SUCCESS
                        ? "Building scan started. Use /dli debug stop to cancel."
                        : ReleaseDiagnosticText.building(result));
    }

    /**
     * Needs no available check, so it works for a dead or Spectator player. It returns 0 when the
     * manager reports nothing was stopped.
     */
    private static int stop(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        boolean stopped = EncounterManager.INSTANCE.stop(player, EncounterStopReason.FORCED);
        source.m_288197_(() -> Component.m_237113_(stopped
                ? "Encounter stopped. The Hollow is removed and your movement and view are free again."
                : "No active encounter for this player."), false);
        return stopped ? 1 : 0;
    }

    /**
     * Successes go to the source through m_288197_ with broadcast false, and failures through
     * m_81352_. The log line records only the test name and outcome, not the message. Example: a
     * failed scan shows "The test could not start. Please check the server log." and returns 0.
     */
    private static int feedback(CommandSourceStack source, ServerPlayer player, String test, boolean success, String message) {
        // Building scan failures keep their specific reason; other failures get a generic message
        String safeMessage = success || test.equals("building_scan") ? message
                : "The test could not start. Please check the server log.";
        if (success) source.m_288197_(() -> Component.m_237113_(safeMessage), false);
        else source.m_81352_(Component.m_237113_(safeMessage));
        DontLetItLearn.LOGGER.info("[ReleaseDiagnostics] player={} test={} success={}", player.m_36316_().getName(), test, success);
        // 1 for a started test and 0 otherwise, matching the early returns of 0 in the callers.
        return success ? 1 : 0;
    }
}
