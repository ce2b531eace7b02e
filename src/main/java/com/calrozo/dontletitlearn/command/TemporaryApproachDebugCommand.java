/*
 * Provides a debug command, approach_test, that starts a distant-observation encounter for the
 * executing player and then forces it straight into the approach reaction. The steps run in a
 * fixed order: start the encounter, fetch the active instance, prepare an approach position for
 * its actor, then force the reaction. Any failure after the start stops the encounter with
 * EncounterStopReason.FORCED before reporting, so a later step never leaves it running. The
 * command returns 1 and logs a release-diagnostic line only when every step succeeds.
 */
package com.calrozo.dontletitlearn.command;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.engine.encounter.EncounterManager;
import com.calrozo.dontletitlearn.engine.encounter.EncounterOrigin;
import com.calrozo.dontletitlearn.engine.encounter.EncounterStopReason;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanReaction;
import com.calrozo.dontletitlearn.engine.encounter.observation.DistantApproachPreparation;
import com.calrozo.dontletitlearn.engine.encounter.observation.DistantObservationEncounterInstance;
import com.calrozo.dontletitlearn.engine.encounter.observation.DistantObservationStartResult;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

final class TemporaryApproachDebugCommand {
    private TemporaryApproachDebugCommand() {
    }

    /**
     * The requires predicate checks the source at level 2 before the node can run; execution hands
     * the source to start.
     */
    static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.m_82127_("approach_test")
                .requires(source -> source.m_6761_(2))
                .executes(ctx -> start(ctx.getSource()));
    }

    /**
     * Returns 1 only when all four steps succeed and 0 otherwise. An exception from the initial
     * player lookup on the source propagates to the dispatcher.
     */
    private static int start(CommandSourceStack source) throws CommandSyntaxException {
        var player = source.m_81375_();
        var manager = EncounterManager.INSTANCE;
        var result = manager.tryStartDistantObservation(player, EncounterOrigin.MANUAL_DEBUG);
        // A failed start is only reported and logged, with text chosen by
        // ReleaseDiagnosticText.distant; the later failure branches stop the encounter instead.
        if (result != DistantObservationStartResult.SUCCESS) {
            source.m_81352_(Component.m_237113_(ReleaseDiagnosticText.distant(result)));
            DontLetItLearn.LOGGER.info("[ReleaseDiagnostics] player={} test=approach_test result={}", player.m_20148_(), result);
            return 0;
        }
        // The encounter is looked up again by player id and must be a
        // DistantObservationEncounterInstance, because actor() and forceReaction live on that
        // type.
        var active = manager.activeFor(player.m_20148_());
        if (!(active instanceof DistantObservationEncounterInstance distant)) {
            manager.stop(player, EncounterStopReason.FORCED);
            source.m_81352_(Component.m_237113_("The test could not start. Please check the server log."));
            return 0;
        }
        // This check short-circuits, so a null actor skips prepare entirely. A null result from
        // prepare fails the same way, and the player is told what terrain to face.
        if (distant.actor() == null
                || DistantApproachPreparation.prepare(player, distant.actor()) == null) {
            manager.stop(player, EncounterStopReason.FORCED);
            String noSafePath = "No safe place or walking path in front of you. Face a clear, flat area with at least 7 blocks of headroom, then try again.";
            DontLetItLearn.LOGGER.info("[ReleaseDiagnostics] player={} test=approach_test result=NO_SAFE_FRONT_APPROACH_POSITION_OR_PATH", player.m_20148_());
            source.m_81352_(Component.m_237113_(noSafePath));
            return 0;
        }
        // A false result from forceReaction leaves the encounter active, so it is stopped here
        // before the retry message.
        if (!distant.forceReaction(BuildingScanReaction.APPROACH)) {
            manager.stop(player, EncounterStopReason.FORCED);
            source.m_81352_(Component.m_237113_("The approach test could not start. Please try again."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_(
                "Approach test started: The Hollow will teleport in front of you, walk toward you, then disappear with a red flash. No staring needed. Use /dli debug stop to cancel."), false);
        DontLetItLearn.LOGGER.info("[ReleaseDiagnostics] player={} test=approach_test forced=APPROACH origin=MANUAL_DEBUG", player.m_20148_());
        return 1;
    }
}
