/*
 * Builds the `mind` debug command tree; `MindMemoryCommands.extend` adds further children to it.
 * Each handler passes the calling player to `HollowMindManager.INSTANCE`, which enables it,
 * toggles debug or test mode, explains state, or evaluates or forces an attempt. The handler then
 * echoes the outcome. Every handler returns 1, except the predictive force, which returns 1 only
 * when its reason reports the predictive observation was selected.
 */
package com.calrozo.dontletitlearn.command;

import com.calrozo.dontletitlearn.engine.mind.HollowMindManager;
import com.calrozo.dontletitlearn.engine.mind.HollowMindReason;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Debug HollowMind control and explanation commands. */
public final class HollowMindCommands {
    private HollowMindCommands() {}

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return MindMemoryCommands.extend(Commands.m_82127_("mind")
            .then(Commands.m_82127_("enable").executes(context -> setEnabled(context.getSource(), true)))
            .then(Commands.m_82127_("disable").executes(context -> setEnabled(context.getSource(), false)))
            .then(Commands.m_82127_("status").executes(context -> status(context.getSource())))
            .then(Commands.m_82127_("why").executes(context -> why(context.getSource())))
            .then(Commands.m_82127_("evaluate").executes(context -> evaluate(context.getSource(), false)))
            .then(forceCommands())
            .then(Commands.m_82127_("debug")
                .then(Commands.m_82127_("on").executes(context -> setDebug(context.getSource(), true)))
                .then(Commands.m_82127_("off").executes(context -> setDebug(context.getSource(), false))))
            .then(Commands.m_82127_("test_mode")
                .then(Commands.m_82127_("on").executes(context -> setTestMode(context.getSource(), true)))
                .then(Commands.m_82127_("off").executes(context -> setTestMode(context.getSource(), false)))));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> forceCommands() {
        LiteralArgumentBuilder<CommandSourceStack> force = Commands.m_82127_("force");
        // One pass per boolean builds `building_scan` (false) and `distant_observation` (true).
        // Each gets a `record_memory` child that passes true, and each lambda captures its own
        // iteration's value.
        for (boolean observation : new boolean[] {false, true}) {
            force.then(Commands.m_82127_(observation ? "distant_observation" : "building_scan")
                .executes(c -> force(c.getSource(), observation, false))
                .then(Commands.m_82127_("record_memory")
                    .executes(c -> force(c.getSource(), observation, true))));
        }
        // Window and predictive observation have their own handlers, so they are added outside the
        // loop with the same `record_memory` pattern.
        force.then(Commands.m_82127_("window_observation")
            .executes(c -> forceWindow(c.getSource(), false))
            .then(Commands.m_82127_("record_memory")
                .executes(c -> forceWindow(c.getSource(), true))));
        force.then(Commands.m_82127_("predictive_observation")
            .executes(c -> forcePredictive(c.getSource(), false))
            .then(Commands.m_82127_("record_memory")
                .executes(c -> forcePredictive(c.getSource(), true))));
        return force;
    }

    /**
     * Returns 1 only when the reason is PREDICTIVE_OBSERVATION_SELECTED; any other reason returns
     * 0, although the result is still shown.
     */
    private static int forcePredictive(CommandSourceStack source, boolean recordMemory)
        throws CommandSyntaxException {
        var result = HollowMindManager.INSTANCE.forcePredictiveObservation(
            source.m_81375_(), recordMemory);
        source.m_288197_(() -> Component.m_237113_(
            "Predictive force: " + result + "; recordMemory=" + recordMemory), false);
        return result.reason() == HollowMindReason.PREDICTIVE_OBSERVATION_SELECTED ? 1 : 0;
    }

    private static int forceWindow(CommandSourceStack source, boolean recordMemory)
        throws CommandSyntaxException {
        var result = HollowMindManager.INSTANCE.forceWindowObservation(
            source.m_81375_(), recordMemory);
        source.m_288197_(() -> Component.m_237113_(
            "HollowMind forced window attempt: " + result + "; recordMemory=" + recordMemory), false);
        return 1;
    }

    /**
     * `building_scan` goes to `evaluate` with forcing enabled and the `recordMemory` flag, while
     * `distant_observation` uses the dedicated force call. Both always return 1.
     */
    private static int force(CommandSourceStack source, boolean observation, boolean recordMemory)
        throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        var result = observation
            ? HollowMindManager.INSTANCE.forceDistantObservation(player, recordMemory)
            : HollowMindManager.INSTANCE.evaluate(player, true, recordMemory);
        source.m_288197_(() -> Component.m_237113_("HollowMind forced attempt: " + result
            + "; recordMemory=" + recordMemory), false);
        return 1;
    }

    private static int setEnabled(CommandSourceStack source, boolean enabled)
        throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        HollowMindManager.INSTANCE.setEnabled(player, enabled);
        source.m_288197_(() -> Component.m_237113_(
            "HollowMind " + (enabled ? "enabled" : "disabled")), false);
        return 1;
    }

    private static int setDebug(CommandSourceStack source, boolean enabled)
        throws CommandSyntaxException {
        HollowMindManager.INSTANCE.setDebug(source.m_81375_(), enabled);
        source.m_288197_(() -> Component.m_237113_("HollowMind debug " + (enabled ? "on" : "off")), false);
        return 1;
    }

    private static int setTestMode(CommandSourceStack source, boolean enabled)
        throws CommandSyntaxException {
        HollowMindManager.INSTANCE.setTestMode(source.m_81375_(), enabled);
        source.m_288197_(() -> Component.m_237113_(
            "HollowMind test mode " + (enabled ? "on" : "off")), false);
        return 1;
    }

    /**
     * The manager returns the status as separate lines, and each is sent as its own message.
     */
    private static int status(CommandSourceStack source) throws CommandSyntaxException {
        for (String line : HollowMindManager.INSTANCE.status(source.m_81375_())) {
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        return 1;
    }

    private static int why(CommandSourceStack source) throws CommandSyntaxException {
        for (String line : HollowMindManager.INSTANCE.why(source.m_81375_())) {
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        return 1;
    }

    /**
     * Reached from `mind evaluate` with forcing off. The start result is appended after a dash
     * only when it is not null.
     */
    private static int evaluate(CommandSourceStack source, boolean forceBuilding)
        throws CommandSyntaxException {
        var result = HollowMindManager.INSTANCE.evaluate(source.m_81375_(), forceBuilding);
        source.m_288197_(() -> Component.m_237113_("HollowMind: "
            + result.decision() + " (" + result.reason() + ")"
            + (result.startResult() == null ? "" : " \u2014 " + result.startResult())), false);
        return 1;
    }
}
