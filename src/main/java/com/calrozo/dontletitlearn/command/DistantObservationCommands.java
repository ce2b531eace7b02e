/*
 * Adds debug commands for distant observation encounters. `test_distant_observation` starts an
 * encounter for the calling player, marked MANUAL_DEBUG. The `observation` subtree either prepares
 * an encounter without spawning an actor, or overrides the face intensity of the player's running
 * encounter. Each handler replies with its outcome and returns 1 on success and 0 otherwise.
 */
package com.calrozo.dontletitlearn.command;

import com.calrozo.dontletitlearn.engine.encounter.EncounterManager;
import com.calrozo.dontletitlearn.engine.encounter.EncounterOrigin;
import com.calrozo.dontletitlearn.engine.encounter.observation.DistantObservationEncounterInstance;
import com.calrozo.dontletitlearn.engine.encounter.observation.DistantObservationPreparation;
import com.calrozo.dontletitlearn.engine.encounter.observation.DistantObservationStartResult;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/** Debug commands for distant observation encounters. */
public final class DistantObservationCommands {
    private DistantObservationCommands() {}

    public static LiteralArgumentBuilder<CommandSourceStack> testCommand() {
        return Commands.m_82127_("test_distant_observation")
            .executes(c -> start(c.getSource()));
    }

    /**
     * `face_intensity` takes a float limited to 0 to 1, or `auto`, which passes null to clear the
     * override.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> diagnostics() {
        return Commands.m_82127_("observation")
            .then(Commands.m_82127_("prepare")
                .executes(c -> prepare(c.getSource())))
            .then(Commands.m_82127_("face_intensity")
                .then(Commands.m_82129_("value", FloatArgumentType.floatArg(0F, 1F))
                    .executes(c -> faceIntensity(c.getSource(),
                        FloatArgumentType.getFloat(c, "value"))))
                .then(Commands.m_82127_("auto")
                    .executes(c -> faceIntensity(c.getSource(), null))));
    }

    /**
     * Works only when the player's active encounter is a distant observation and it accepts the
     * override. Any other encounter, or none, gives an error message and returns 0. A null value
     * is shown as AUTO.
     */
    private static int faceIntensity(CommandSourceStack source, Float value)
        throws CommandSyntaxException {
        var active = EncounterManager.INSTANCE.activeFor(source.m_81375_().m_20148_());
        if (active instanceof DistantObservationEncounterInstance observation
            && observation.setFaceIntensityOverride(value)) {
            source.m_288197_(() -> Component.m_237113_("Observation face intensity: "
                + (value == null ? "AUTO (timeline restored)" : value)
                + "; world lighting remains OFF. Client render values logged as [FaceEmissive][Client]."), false);
            return 1;
        }
        source.m_81352_(Component.m_237113_("No active observation before exit. Start /dli test_distant_observation first."));
        return 0;
    }

    /**
     * The full start result is shown either way, but only SUCCESS returns 1.
     */
    private static int start(CommandSourceStack source) throws CommandSyntaxException {
        DistantObservationStartResult result = EncounterManager.INSTANCE.tryStartDistantObservation(
            source.m_81375_(), EncounterOrigin.MANUAL_DEBUG);
        source.m_288197_(() -> Component.m_237113_(
            "Distant Observation: " + result + " (MANUAL_DEBUG; no learning)"), false);
        return result == DistantObservationStartResult.SUCCESS ? 1 : 0;
    }

    /**
     * Runs the preparation step alone and reports its result and preparation; the return value
     * follows the same SUCCESS rule as `start`.
     */
    private static int prepare(CommandSourceStack source) throws CommandSyntaxException {
        var attempt = DistantObservationPreparation.tryPrepare(source.m_81375_());
        source.m_288197_(() -> Component.m_237113_("Preparation only: "
            + attempt.result() + "; " + attempt.preparation()
            + "; no actor spawned"), false);
        return attempt.result() == DistantObservationStartResult.SUCCESS ? 1 : 0;
    }
}
