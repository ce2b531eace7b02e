/*
 * Builds two debug command nodes around the window-observation encounter. test_window_observation
 * asks EncounterManager to start a window observation with origin MANUAL_DEBUG and passes a
 * callback that logs details under a [WindowTestInside] tag. It logs the selected building's
 * geometry, an inspection report from the player's position, and the player's inside-state lines,
 * then replies with the result and returns 1 only on SUCCESS. window prepare runs only
 * WindowObservationPreparation.tryPrepare without starting an encounter. It prints and logs
 * eligibility, per-stage diagnostics and the chosen window placement, returning 1 only when a
 * preparation was produced. Both commands take their report lines from BuildingInspectCommands.
 */
package com.calrozo.dontletitlearn.command;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.engine.encounter.EncounterManager;
import com.calrozo.dontletitlearn.engine.encounter.EncounterOrigin;
import com.calrozo.dontletitlearn.engine.encounter.window.KnownBuildingContext;
import com.calrozo.dontletitlearn.engine.encounter.window.WindowObservationConfig;
import com.calrozo.dontletitlearn.engine.encounter.window.WindowObservationPreparation;
import com.calrozo.dontletitlearn.engine.encounter.window.WindowObservationStartResult;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class WindowObservationCommands {
    private WindowObservationCommands() {
    }

    /**
     * The executing player is captured once so the callback can read its level and position when
     * the manager invokes it.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> testCommand() {
        return Commands.m_82127_("test_window_observation").executes(ctx -> {
            var executingPlayer = ctx.getSource().m_81375_();
            var result = EncounterManager.INSTANCE.tryStartWindowObservation(
                    ctx.getSource().m_81375_(),
                    EncounterOrigin.MANUAL_DEBUG,
                    attempt -> {
                        // A null context leaves selected null, so only the inside-state lines are
                        // logged for that attempt.
                        var selected = attempt.context() == null ? null : attempt.context().building();
                        DontLetItLearn.LOGGER.info("[WindowTestInside] manualResult={} selected={}", attempt.result(), selected == null ? "NONE" : selected.id());
                        if (selected != null) BuildingInspectCommands.geometryLines(selected).forEach(line -> DontLetItLearn.LOGGER.info("[WindowTestInside] {}", line));
                        // The report is computed from the player's position at callback time, not
                        // when the command started.
                        if (selected != null) BuildingInspectCommands.reportLines(KnownBuildingContext.inspect(executingPlayer.m_284548_(), selected, executingPlayer.m_20182_()))
                                .forEach(line -> DontLetItLearn.LOGGER.info("[WindowTestInside] {}", line));
                        BuildingInspectCommands.insideLines(executingPlayer).forEach(line -> DontLetItLearn.LOGGER.info("[WindowTestInside] {}", line));
                    });
            // The reply shows the result enum's name, for example "Window Observation: SUCCESS
            // (MANUAL_DEBUG; no learning)".
            ctx.getSource().m_288197_(() -> Component.m_237113_("Window Observation: " + result + " (MANUAL_DEBUG; no learning)"), false);
            return result == WindowObservationStartResult.SUCCESS ? 1 : 0;
        });
    }

    public static LiteralArgumentBuilder<CommandSourceStack> diagnostics() {
        return Commands.m_82127_("window").then(Commands.m_82127_("prepare").executes(ctx -> {
            var player = ctx.getSource().m_81375_();
            var attempt = WindowObservationPreparation.tryPrepare(player);
            var context = attempt.context();
            var building = context == null ? null : context.building();
            var preparation = attempt.preparation();
            // The inside-state lines are copied into a new ArrayList because the rest of the
            // report is appended to it.
            List<String> lines = new ArrayList<>(BuildingInspectCommands.insideLines(player));
            // With no building, this yields "building=N/A; familiarity=N/A; multiplier=0.0".
            // Otherwise the multiplier comes from WindowObservationConfig for the building's
            // familiarity.
            lines.add("Window preparation only: " + attempt.result()
                    + "; building=" + (building == null ? "N/A" : building.id())
                    + "; familiarity=" + (building == null ? "N/A" : building.familiarity())
                    + "; multiplier=" + (building == null ? 0.0 : WindowObservationConfig.familiarity(building.familiarity())));
            // Stage diagnostics are printed only when the context step reached SUCCESS; otherwise
            // a single NOT_RUN line is printed.
            if (context == null || context.result() != WindowObservationStartResult.SUCCESS) lines.add("E/F/G/H NOT_RUN (inside/known eligibility failed)");
            else lines.addAll(attempt.diagnostics().lines());
            // Every field shows N/A when no preparation exists. safety/LOS prints the literal true
            // whenever one does.
            lines.add("Selected=" + (preparation == null ? "N/A" : preparation.window())
                    + "; group=" + (preparation == null ? "N/A" : preparation.windowCells())
                    + "; actor=" + (preparation == null ? "N/A" : preparation.position())
                    + "; distanceToPlayer=" + (preparation == null ? "N/A" : preparation.distanceToPlayer())
                    + "; distanceToWindow=" + (preparation == null ? "N/A" : preparation.distanceToWindow())
                    + "; safety/LOS=" + (preparation == null ? "N/A" : true));
            // Each line goes to the command source and to the log, tagged with the player id, in
            // list order.
            lines.forEach(line -> { ctx.getSource().m_288197_(() -> Component.m_237113_(line), false); DontLetItLearn.LOGGER.info("[WindowPrepare] player={} {}", player.m_20148_(), line); });
            return preparation == null ? 0 : 1;
        }));
    }
}
