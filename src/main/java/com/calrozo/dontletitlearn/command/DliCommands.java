/*
 * Registers the "/dli" command tree and holds the server-side handlers it runs. At registration it
 * picks one of two trees under the same "dli" root: a small release tree, or a full development
 * tree that spawns and configures Hollow entities, starts and stops encounters, inspects building
 * detection and memory, and toggles Scan-light and client visual debug modes. Each handler reads
 * its arguments from Brigadier, acts on EncounterManager, GlaresightLightManager, the Hollow
 * entities or client packets, and returns an int result. A result of 0 always comes with an error
 * message. Other results are a count or 1.
 */
package com.calrozo.dontletitlearn.command;

import com.calrozo.dontletitlearn.ReleaseRuntime;
import com.calrozo.dontletitlearn.engine.control.PlayerControlLockManager;
import com.calrozo.dontletitlearn.engine.encounter.EncounterManager;
import com.calrozo.dontletitlearn.engine.encounter.EncounterStopReason;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingCandidate;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingDebugVisualizer;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingDetector;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemory;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemoryData;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingObservationPlan;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanEncounterInstance;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanReaction;
import com.calrozo.dontletitlearn.engine.encounter.scan.HollowSpawnLocator;
import com.calrozo.dontletitlearn.engine.encounter.scan.ScanMode;
import com.calrozo.dontletitlearn.engine.glaresight.light.GlaresightLightManager;
import com.calrozo.dontletitlearn.engine.glaresight.state.GlaresightDebugMode;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;
import com.calrozo.dontletitlearn.network.ModNetwork;
import com.calrozo.dontletitlearn.network.packet.ClientboundCameraControlPacket;
import com.calrozo.dontletitlearn.network.packet.ClientboundMovementLockPacket;
import com.calrozo.dontletitlearn.network.packet.ClientboundScanVisualPacket;
import com.calrozo.dontletitlearn.network.packet.ClientboundScriptedLiftPacket;
import com.calrozo.dontletitlearn.registry.ModEntities;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder for the "/dli" registration and its handler methods; it keeps no state of its
 * own.
 */
public final class DliCommands {
    /**
     * The private constructor stops instances being made.
     */
    private DliCommands() {}

    /**
     * Builds and registers exactly one "dli" literal tree, chosen by
     * ReleaseRuntime.developmentToolsEnabled(). In the development tree, "scan_debug off" and
     * "scan_debug full" both set GlaresightDebugMode.NORMAL. "scan_debug intensity" offers four
     * fixed literals (0.25, 0.5, 0.75, 1.0) next to a free float child bounded to 0..1, and all
     * five end in the same setHollowGlow handler. "building reaction random" passes a null
     * reaction, which forceBuildingReaction reports as RANDOM.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The release branch exposes only "version" and the ReleaseDebugCommands subtree, and its
        // requirement is the single level-2 check with no player fallback.
        if (!ReleaseRuntime.developmentToolsEnabled()) {
            dispatcher.register(Commands.m_82127_("dli")
                    .requires(source -> source.m_6761_(2))
                    .then(Commands.m_82127_("version").executes(context -> {
                        // The reply is built from a plain literal string, not a translation key,
                        // with the version taken from ReleaseRuntime.
                        context.getSource().m_288197_(() -> Component.m_237113_("Don't Let It Learn "
                                + ReleaseRuntime.version() + " — Minecraft 1.20.1 / Forge"), false);
                        // Returning 1 marks the command as having succeeded once.
                        return 1;
                    }))
                    .then(ReleaseDebugCommands.build()));
            // The early return keeps the development literals from being registered under the same
            // "dli" root in a release runtime. Brigadier would merge a second registration of that
            // root into the first one.
            return;
        }

        // The development tree reuses ReleaseDebugCommands.build() so the release subcommands keep
        // working here. Its requirement is the wider canUseDevelopmentCommands check.
        dispatcher.register(Commands.m_82127_("dli")
                .requires(DliCommands::canUseDevelopmentCommands)
                .then(ReleaseDebugCommands.build())
                .then(Commands.m_82127_("spawn_hollow")
                        .executes(context -> spawnHollow(context.getSource())))
                .then(Commands.m_82127_("test_building_scan")
                        .executes(context -> startBuildingScan(context.getSource())))
                .then(BuildingInspectCommands.build())
                .then(WindowObservationCommands.testCommand())
                .then(WindowObservationCommands.diagnostics())
                .then(DistantObservationCommands.testCommand())
                .then(DistantObservationCommands.diagnostics())
                .then(HollowMindCommands.build())
                .then(RoutineCommands.routine())
                .then(RoutineCommands.predictive())
                .then(RoutineCommands.test())
                .then(Commands.m_82127_("scan")
                        .executes(context -> startScan(context.getSource(), ScanMode.NORMAL))
                        .then(Commands.m_82127_("normal")
                                .executes(context -> startScan(context.getSource(), ScanMode.NORMAL)))
                        .then(Commands.m_82127_("aggressive")
                                .executes(context -> startScan(context.getSource(), ScanMode.AGGRESSIVE))))
                .then(Commands.m_82127_("scan_debug")
                        .then(Commands.m_82127_("lift_only")
                                .executes(context -> startLiftOnly(context.getSource())))
                        .then(Commands.m_82127_("sample_rays")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                                        .executes(context -> setLightDebugMode(context.getSource(),
                                                EntityArgument.m_91461_(context, "targets"),
                                                GlaresightDebugMode.SAMPLE_RAYS))))
                        .then(Commands.m_82127_("hit_points")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                                        .executes(context -> setLightDebugMode(context.getSource(),
                                                EntityArgument.m_91461_(context, "targets"),
                                                GlaresightDebugMode.HIT_POINTS))))
                        .then(Commands.m_82127_("light_positions")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                                        .executes(context -> setLightDebugMode(context.getSource(),
                                                EntityArgument.m_91461_(context, "targets"),
                                                GlaresightDebugMode.LIGHT_POSITIONS))))
                        .then(Commands.m_82127_("all")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                                        .executes(context -> setLightDebugMode(context.getSource(),
                                                EntityArgument.m_91461_(context, "targets"),
                                                GlaresightDebugMode.ALL))))
                        .then(Commands.m_82127_("off")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                                        .executes(context -> setLightDebugMode(context.getSource(),
                                                EntityArgument.m_91461_(context, "targets"),
                                                GlaresightDebugMode.NORMAL))))
                        .then(Commands.m_82127_("clear_all")
                                .executes(context -> clearAllScanLights(context.getSource())))
                        .then(Commands.m_82127_("resume_lighting")
                                .executes(context -> resumeScanLighting(context.getSource())))
                        .then(Commands.m_82127_("whiteout_only")
                                .then(Commands.m_82129_("intensity", FloatArgumentType.floatArg(0.0F, 1.0F))
                                        .executes(context -> debugWhiteout(context.getSource(),
                                                FloatArgumentType.getFloat(context, "intensity")))))
                        .then(Commands.m_82127_("full")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                                        .executes(context -> setLightDebugMode(context.getSource(),
                                                EntityArgument.m_91461_(context, "targets"),
                                                GlaresightDebugMode.NORMAL))))
                        .then(Commands.m_82127_("mode")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                                        .then(Commands.m_82127_("normal")
                                                .executes(context -> setMode(context.getSource(),
                                                        EntityArgument.m_91461_(context, "targets"),
                                                        ScanMode.NORMAL)))
                                        .then(Commands.m_82127_("aggressive")
                                                .executes(context -> setMode(context.getSource(),
                                                        EntityArgument.m_91461_(context, "targets"),
                                                        ScanMode.AGGRESSIVE)))))
                        .then(Commands.m_82127_("intensity")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                                        .then(Commands.m_82127_("0.25")
                                                .executes(context -> setHollowGlow(context.getSource(),
                                                        EntityArgument.m_91461_(context, "targets"), 0.25F)))
                                        .then(Commands.m_82127_("0.5")
                                                .executes(context -> setHollowGlow(context.getSource(),
                                                        EntityArgument.m_91461_(context, "targets"), 0.5F)))
                                        .then(Commands.m_82127_("0.75")
                                                .executes(context -> setHollowGlow(context.getSource(),
                                                        EntityArgument.m_91461_(context, "targets"), 0.75F)))
                                        .then(Commands.m_82127_("1.0")
                                                .executes(context -> setHollowGlow(context.getSource(),
                                                        EntityArgument.m_91461_(context, "targets"), 1.0F)))
                                        .then(Commands.m_82129_("value", FloatArgumentType.floatArg(0.0F, 1.0F))
                                                .executes(context -> setHollowGlow(context.getSource(),
                                                        EntityArgument.m_91461_(context, "targets"),
                                                        FloatArgumentType.getFloat(context, "value")))))))
                .then(Commands.m_82127_("building")
                        .then(Commands.m_82127_("detect")
                                .executes(context -> detectBuildings(context.getSource(), false))
                                .then(Commands.m_82127_("debug")
                                        .executes(context -> detectBuildings(context.getSource(), true))))
                        .then(Commands.m_82127_("memory")
                                .executes(context -> showBuildingMemory(context.getSource())))
                        .then(Commands.m_82127_("reaction")
                                .then(Commands.m_82127_("flash")
                                        .executes(context -> forceBuildingReaction(context.getSource(), BuildingScanReaction.FLASH_EXIT)))
                                .then(Commands.m_82127_("relocate")
                                        .executes(context -> forceBuildingReaction(context.getSource(), BuildingScanReaction.RELOCATE)))
                                .then(Commands.m_82127_("nothing")
                                        .executes(context -> forceBuildingReaction(context.getSource(), BuildingScanReaction.NOTHING)))
                                .then(Commands.m_82127_("player_scan")
                                        .executes(context -> forceBuildingReaction(context.getSource(), BuildingScanReaction.PLAYER_SCAN)))
                                .then(Commands.m_82127_("approach")
                                        .executes(context -> forceBuildingReaction(context.getSource(), BuildingScanReaction.APPROACH)))
                                .then(Commands.m_82127_("random")
                                        .executes(context -> forceBuildingReaction(context.getSource(), null))))
                        .then(Commands.m_82127_("reaction_stats")
                                .then(Commands.m_82129_("samples", IntegerArgumentType.integer(1, 100_000))
                                        .executes(context -> buildingReactionStats(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "samples")))))
                        .then(Commands.m_82127_("attention")
                                .executes(context -> showBuildingAttention(context.getSource()))))
                .then(Commands.m_82127_("stop")
                        .executes(context -> stopEncounter(context.getSource())))
                .then(Commands.m_82127_("hollow_animation")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                                .then(Commands.m_82127_("human_scan")
                                        .executes(context -> playHollowAnimation(context.getSource(),
                                                EntityArgument.m_91461_(context, "targets"), true)))
                                .then(Commands.m_82127_("building_scan")
                                        .executes(context -> playHollowAnimation(context.getSource(),
                                                EntityArgument.m_91461_(context, "targets"), false)))))
                .then(Commands.m_82127_("hollow_glow")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                                .then(Commands.m_82129_("intensity", FloatArgumentType.floatArg(0.0F, 1.0F))
                                        .executes(context -> setHollowGlow(context.getSource(),
                                                EntityArgument.m_91461_(context, "targets"),
                                                FloatArgumentType.getFloat(context, "intensity")))))
                        .then(Commands.m_82127_("debug")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                                        .then(Commands.m_82129_("enabled", BoolArgumentType.bool())
                                                .executes(context -> setHollowGlowDebug(context.getSource(),
                                                        EntityArgument.m_91461_(context, "targets"),
                                                        BoolArgumentType.getBool(context, "enabled"))))))
                        .then(Commands.m_82127_("bloom")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                                        .then(Commands.m_82129_("enabled", BoolArgumentType.bool())
                                                .executes(context -> setHollowLightBloom(context.getSource(),
                                                        EntityArgument.m_91461_(context, "targets"),
                                                        BoolArgumentType.getBool(context, "enabled")))))))
        );
    }

    /**
     * Grants access when the level-2 check used by the release tree passes. Failing that, the
     * source's entity must be a ServerPlayer for which m_7500_() returns true. Sources with no
     * player entity, such as the console, can pass only through the first check.
     */
    private static boolean canUseDevelopmentCommands(CommandSourceStack source) {
        if (source.m_6761_(2)) return true;
        return source.m_81373_() instanceof ServerPlayer player && player.m_7500_();
    }

    /**
     * Runs the spawn without the building-scan animation, so the plain "spawned" message is sent.
     */
    private static int spawnHollow(CommandSourceStack source) throws CommandSyntaxException {
        return spawnHollow(source, false);
    }

    /**
     * The spawn runs in order: find a position, create the entity, face it toward the player, add
     * it to the level, and only after a successful add, bind its lights and optionally animate it.
     * Each failure sends an error and returns 0 before binding, so the light manager never holds
     * an entity that did not enter the world.
     */
    private static int spawnHollow(CommandSourceStack source, boolean playBuildingScan) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // The locator may find no usable spot near the player; that empty result ends the command
        // with the "no_safe_position" error.
        Optional<Vec3> position = HollowSpawnLocator.find(player);
        if (position.isEmpty()) {
            source.m_81352_(Component.m_237115_("command.dontletitlearn.no_safe_position"));
            return 0;
        }
        ServerLevel level = player.m_284548_();
        // Creating the entity can give null, which is reported with the same "spawn_failed" key
        // used when adding to the level fails.
        TheHollowEntity hollow = ModEntities.THE_HOLLOW.get().m_20615_(level);
        if (hollow == null) {
            source.m_81352_(Component.m_237115_("command.dontletitlearn.spawn_failed"));
            return 0;
        }
        Vec3 spawnPosition = position.get();
        // The angle from the spawn point toward the player, taken from the z and x offsets, is
        // multiplied by 180/π to turn radians into degrees, then 90 is subtracted. For example,
        // with the player 5 blocks further along z and level in x, the angle is π/2, which gives
        // 90°, so the yaw is 0.
        float facingYaw = (float) (Mth.m_14136_(
                player.m_20189_() - spawnPosition.f_82481_,
                player.m_20185_() - spawnPosition.f_82479_) * 57.2957763671875) - 90.0F;
        // Position and rotation are set before the entity is added, so it enters the level already
        // facing the player with zero pitch.
        hollow.m_7678_(spawnPosition.f_82479_, spawnPosition.f_82480_, spawnPosition.f_82481_, facingYaw, 0.0F);
        // The same yaw goes to both further rotation setters so that every facing value agrees
        // with the one passed on the line above.
        hollow.m_5618_(facingYaw);
        hollow.m_5616_(facingYaw);
        // If the level refuses the entity, the command stops here with an error and the entity is
        // not bound to the player.
        if (!level.m_7967_(hollow)) {
            source.m_81352_(Component.m_237115_("command.dontletitlearn.spawn_failed"));
            return 0;
        }
        // Lights are tied to the executing player only once the entity is in the level.
        GlaresightLightManager.INSTANCE.bindToPlayer(hollow, player);
        if (playBuildingScan) hollow.playBuildingScanAnimation();
        // The message key tracks the playBuildingScan flag, so the message always matches what was
        // done.
        source.m_288197_(() -> Component.m_237115_(playBuildingScan
                ? "command.dontletitlearn.building_scan_test_started"
                : "command.dontletitlearn.spawned"), true);
        return 1;
    }

    /**
     * Delegates the whole start to EncounterManager and turns its boolean into result 1 or an
     * error with result 0; this method adds no checks of its own.
     */
    private static int startBuildingScan(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        if (!EncounterManager.INSTANCE.startBuildingScan(player)) {
            source.m_81352_(Component.m_237113_("Building Scan could not start. Check that a house-like structure is loaded within 56 blocks and that no other encounter is active."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Building Scan encounter started."), true);
        return 1;
    }

    /**
     * Lists detected candidates, asks the detector to pick one, then looks for an observation plan
     * for it. The result is the full candidate count, not the number printed. For example, with 14
     * candidates only 10 detail lines appear, but the command returns 14 when one is selected. It
     * returns 0 when none is selected, even if the list was not empty.
     */
    private static int detectBuildings(CommandSourceStack source, boolean debug) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        List<BuildingCandidate> candidates = BuildingDetector.detect(
                player.m_284548_(), player.m_20182_());
        source.m_288197_(() -> Component.m_237113_("Found " + candidates.size()
                + " high-confidence building candidate(s) within 56 blocks."), false);
        // Detail lines stop at the first 10 candidates, in the order the detector returned them.
        for (int index = 0; index < Math.min(candidates.size(), 10); index++) {
            BuildingCandidate candidate = candidates.get(index);
            source.m_288197_(() -> Component.m_237113_("Candidate score="
                    + String.format("%.1f", candidate.score())
                    + ", features=" + candidate.distinctFeatureCount()
                    + ", indicators=" + candidate.indicatorCount()
                    + ", center=" + BlockPos.m_274446_(candidate.center())
                    + ", bounds=" + candidate.bounds()), false);
        }
        // Selection applies its own thresholds and may return null even when candidates exist. The
        // null case is the only failure path in this method.
        BuildingCandidate selected = BuildingDetector.select(candidates, player.m_20182_());
        if (selected == null) {
            source.m_81352_(Component.m_237113_("No candidate met the score and feature thresholds."));
            return 0;
        }
        // A missing plan is not an error: the report shows "none found" and the method goes on.
        BuildingObservationPlan plan = BuildingObservationPlan.find(
                player.m_284548_(), selected, player.m_20182_());
        source.m_288197_(() -> Component.m_237113_("Selected score="
                + String.format("%.1f", selected.score())
                + " at " + BlockPos.m_274446_(selected.center())
                + "; observation=" + (plan == null
                        ? "none found"
                        : plan.position() + ", visible targets=" + plan.visibleTargetCount())), false);
        // The visualizer gets the plan even when it is null, so in that case the debug view is
        // drawn without the observation parts.
        if (debug) {
            BuildingDebugVisualizer.show(player.m_284548_(), selected, plan);
            source.m_288197_(() -> Component.m_237113_("Debug particles show bounds, feature blocks, scan targets, observation point, and Hollow-to-target lines."), false);
        }
        return candidates.size();
    }

    /**
     * Reads the level's saved building memory and reports entries within 64 blocks of the player's
     * block position. The result is the number found, so an empty area returns 0 without an error
     * message.
     */
    private static int showBuildingMemory(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        List<BuildingMemory> memories = BuildingMemoryData.get(player.m_284548_())
                .near(player.m_284548_(), player.m_20183_(), 64.0);
        source.m_288197_(() -> Component.m_237113_("Remembered buildings within 64 blocks: " + memories.size()), false);
        // One chat line is sent per remembered building. The "/5" suffix is only text in the
        // message and is not checked against the value here.
        for (BuildingMemory memory : memories) {
            source.m_288197_(() -> Component.m_237113_("id=" + memory.id()
                    + " center=" + memory.center()
                    + " familiarity=" + memory.familiarity() + "/5"
                    + " scans=" + memory.completedScans()
                    + " doors=" + memory.doors().size()
                    + " windows=" + memory.windows().size()
                    + " beds=" + memory.beds().size()
                    + " storage=" + memory.storage().size()
                    + " utilities=" + memory.utilities().size()), false);
        }
        return memories.size();
    }

    /**
     * Looks up the Building Scan encounter by the player's UUID and reports its phase and
     * attention to three decimals. For example, an attention of 0.4567 prints as 0.457.
     */
    private static int showBuildingAttention(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        BuildingScanEncounterInstance encounter =
                EncounterManager.INSTANCE.activeBuildingScan(player.m_20148_());
        if (encounter == null) {
            source.m_81352_(Component.m_237113_("No Building Scan encounter is active for you."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Building Scan phase="
                + encounter.phase() + " attention="
                + String.format("%.3f", encounter.attention())), false);
        // The encounter may have no actor yet. Then only the text report is sent and the debug
        // line is skipped, but the result is still 1.
        TheHollowEntity hollow = encounter.actor();
        if (hollow != null) {
            // Line from the player's eyes to the Hollow's eye height.
            BuildingDebugVisualizer.showAttention(player.m_284548_(),
                    player.m_146892_(),
                    hollow.m_20182_().m_82520_(0.0, TheHollowEntity.EYE_HEIGHT, 0.0));
        }
        return 1;
    }

    /**
     * A null reaction is passed through to forceReaction and shown as RANDOM.
     */
    private static int forceBuildingReaction(CommandSourceStack source,
                                             BuildingScanReaction reaction)
            throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        BuildingScanEncounterInstance encounter =
                EncounterManager.INSTANCE.activeBuildingScan(player.m_20148_());
        // The null check comes first so that forceReaction is never called on a missing encounter.
        // A false return from forceReaction gets the same message as a missing encounter.
        if (encounter == null || !encounter.forceReaction(reaction)) {
            source.m_81352_(Component.m_237113_("Start a Building Scan first; its reaction must not already be running."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Building Scan test: warning now, then "
                + (reaction == null ? "RANDOM" : reaction)
                + " (no further staring required)."), false);
        return 1;
    }

    /**
     * The samples argument is already bounded to 1..100000 by its argument type before it is
     * passed on. The result is whatever MindMemoryCommands.statistics returns.
     */
    private static int buildingReactionStats(CommandSourceStack source, int samples)
            throws CommandSyntaxException {
        return MindMemoryCommands.statistics(source, samples);
    }

    /**
     * Starts a scan in the given mode through EncounterManager. Both the bare "scan" and "scan
     * normal" routes arrive here with NORMAL.
     */
    private static int startScan(CommandSourceStack source, ScanMode mode) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        if (!EncounterManager.INSTANCE.startScan(player, mode)) {
            source.m_81352_(Component.m_237115_("command.dontletitlearn.scan_failed"));
            return 0;
        }
        source.m_288197_(() -> Component.m_237115_("command.dontletitlearn.scan_started"), true);
        return 1;
    }

    /**
     * Tears down every piece of encounter state for the player whether or not an encounter was
     * running. It stops the encounter, releases the player's lights and control locks, and then
     * sends the client packets that end movement lock, camera control, scripted lift and scan
     * visuals. Because the cleanup does not depend on the stop result, the command always returns
     * 1. The flag only picks between the "encounter_stopped" and "controls_restored" messages.
     */
    private static int stopEncounter(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        boolean stopped = EncounterManager.INSTANCE.stop(player, EncounterStopReason.FORCED);
        GlaresightLightManager.INSTANCE.releaseForPlayer(player);
        PlayerControlLockManager.releaseAll(player, player.m_20148_());
        // The client packets are sent after the server-side releases.
        ModNetwork.sendToPlayer(player, new ClientboundMovementLockPacket(false));
        ModNetwork.sendToPlayer(player, ClientboundCameraControlPacket.end());
        ModNetwork.sendToPlayer(player, ClientboundScriptedLiftPacket.end());
        ModNetwork.sendToPlayer(player, ClientboundScanVisualPacket.end(false));
        source.m_288197_(() -> Component.m_237115_(stopped
                ? "command.dontletitlearn.encounter_stopped"
                : "command.dontletitlearn.controls_restored"), true);
        return 1;
    }

    /**
     * Mirrors startScan, but calls the lift debug start and sends untranslated plain-text
     * messages.
     */
    private static int startLiftOnly(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        if (!EncounterManager.INSTANCE.startLiftDebug(player)) {
            source.m_81352_(Component.m_237113_("Could not start the lift debug encounter."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Lift debug encounter started."), false);
        return 1;
    }

    /**
     * Only the executing player receives the whiteout packet, and no server state changes. The
     * intensity is already limited to 0..1 by the argument type.
     */
    private static int debugWhiteout(CommandSourceStack source, float intensity)
            throws CommandSyntaxException {
        ModNetwork.sendToPlayer(source.m_81375_(),
                ClientboundScanVisualPacket.debugWhiteout(intensity));
        source.m_288197_(() -> Component.m_237113_("Whiteout debug intensity: " + intensity), false);
        return 1;
    }

    /**
     * Entities that are not TheHollowEntity are skipped silently. Each Hollow is registered with
     * the light manager before its mode is set. Any mode other than NORMAL also forces the
     * interior glow to full and resumes lighting, so a debug view is not left dark by an earlier
     * glow of 0 or by clearAllScanLights. The result is the number of Hollows changed, or 0 with
     * an error when none were selected.
     */
    private static int setLightDebugMode(CommandSourceStack source, Collection<? extends Entity> targets,
                                         GlaresightDebugMode mode) {
        int changed = 0;
        for (Entity target : targets) {
            if (target instanceof TheHollowEntity hollow) {
                GlaresightLightManager.INSTANCE.register(hollow);
                hollow.setScanLightDebugMode(mode);
                if (mode != GlaresightDebugMode.NORMAL) {
                    hollow.setInteriorGlowIntensity(1.0F);
                    GlaresightLightManager.INSTANCE.resume();
                }
                changed++;
            }
        }
        if (changed == 0) {
            source.m_81352_(Component.m_237115_("command.dontletitlearn.no_hollow_selected"));
            return 0;
        }
        // The lambda needs an effectively final value, and changed is still mutated inside the
        // loop, so its final value is copied first.
        int affected = changed;
        source.m_288197_(() -> Component.m_237113_("Set Scan light debug mode "
                + mode + " for " + affected + " Hollow entity(s)."), false);
        return changed;
    }

    /**
     * Applies the scan mode to each selected Hollow and returns how many were changed. Unlike
     * setLightDebugMode, it does not register the entities with the light manager.
     */
    private static int setMode(CommandSourceStack source, Collection<? extends Entity> targets, ScanMode mode) {
        int changed = 0;
        for (Entity target : targets) {
            if (target instanceof TheHollowEntity hollow) {
                hollow.setScanMode(mode);
                changed++;
            }
        }
        if (changed == 0) {
            source.m_81352_(Component.m_237115_("command.dontletitlearn.no_hollow_selected"));
            return 0;
        }
        int affected = changed;
        source.m_288197_(() -> Component.m_237113_("Set " + affected + " Hollow entity(s) to " + mode + "."), false);
        return changed;
    }

    /**
     * Sets each Hollow's interior glow, registers it with the light manager, and then branches on
     * the intensity. A value of 0 or less clears that Hollow's light cells at once, keyed by its
     * UUID, but only when it is in a ServerLevel. Any positive value resumes lighting. For
     * example, 0.0 clears the cells and 0.5 resumes lighting. A zero-intensity Hollow outside a
     * ServerLevel goes through neither branch.
     */
    private static int setHollowGlow(CommandSourceStack source, Collection<? extends Entity> targets, float intensity) {
        int changed = 0;
        for (Entity target : targets) {
            if (target instanceof TheHollowEntity hollow) {
                hollow.setInteriorGlowIntensity(intensity);
                GlaresightLightManager.INSTANCE.register(hollow);
                if (intensity <= 0.0F && hollow.m_9236_() instanceof ServerLevel level) {
                    GlaresightLightManager.INSTANCE.clearLightsNow(level, hollow.m_20148_());
                } else if (intensity > 0.0F) {
                    GlaresightLightManager.INSTANCE.resume();
                }
                changed++;
            }
        }
        if (changed == 0) {
            source.m_81352_(Component.m_237113_("No The Hollow entity was selected."));
            return 0;
        }
        int affected = changed;
        source.m_288197_(() -> Component.m_237113_("Set Hollow interior glow to "
                + intensity + " for " + affected + " entity(s)."), true);
        return changed;
    }

    /**
     * The number of cleared cells becomes the command result. Lighting stays suspended until
     * resumeScanLighting runs or a positive glow or non-NORMAL debug mode calls resume.
     */
    private static int clearAllScanLights(CommandSourceStack source) {
        int count = GlaresightLightManager.INSTANCE.clearAllAndSuspend();
        source.m_288197_(() -> Component.m_237113_("Cleared " + count
                + " temporary Scan light cells. Lighting is suspended until resume_lighting or a new intensity command."), true);
        return count;
    }

    /**
     * Resumes lighting with no targets and always returns 1, even when lighting was not suspended.
     */
    private static int resumeScanLighting(CommandSourceStack source) {
        GlaresightLightManager.INSTANCE.resume();
        source.m_288197_(() -> Component.m_237113_("Temporary Scan lighting resumed."), true);
        return 1;
    }

    /**
     * The boolean chooses between the human-scan and building-scan animations, and the same choice
     * names the animation in the translated message.
     */
    private static int playHollowAnimation(CommandSourceStack source,
                                           Collection<? extends Entity> targets,
                                           boolean humanScan) {
        int changed = 0;
        for (Entity target : targets) {
            if (target instanceof TheHollowEntity hollow) {
                if (humanScan) hollow.playHumanScanAnimation();
                else hollow.playBuildingScanAnimation();
                changed++;
            }
        }
        if (changed == 0) {
            source.m_81352_(Component.m_237115_("command.dontletitlearn.no_hollow_selected"));
            return 0;
        }
        String animation = humanScan ? "human_scan" : "building_scan";
        int affected = changed;
        // The translation gets the animation name and the count of changed Hollows as arguments.
        source.m_288197_(() -> Component.m_237110_(
                "command.dontletitlearn.animation_started", animation, affected), true);
        return changed;
    }

    /**
     * Sets the interior debug rendering flag on each selected Hollow. Nothing is sent to the light
     * manager. The result is the count, or 0 with a plain-text error.
     */
    private static int setHollowGlowDebug(CommandSourceStack source,
                                          Collection<? extends Entity> targets,
                                          boolean enabled) {
        int changed = 0;
        for (Entity target : targets) {
            if (target instanceof TheHollowEntity hollow) {
                hollow.setInteriorGlowDebugEnabled(enabled);
                changed++;
            }
        }
        if (changed == 0) {
            source.m_81352_(Component.m_237113_("No The Hollow entity was selected."));
            return 0;
        }
        int affected = changed;
        source.m_288197_(() -> Component.m_237113_((enabled ? "Enabled" : "Disabled")
                + " Hollow interior debug rendering for " + affected + " entity(s)."), true);
        return changed;
    }

    /**
     * Works the same way as setHollowGlowDebug but sets the light bloom flag. It leaves the light
     * manager and lighting suspension untouched.
     */
    private static int setHollowLightBloom(CommandSourceStack source,
                                           Collection<? extends Entity> targets,
                                           boolean enabled) {
        int changed = 0;
        for (Entity target : targets) {
            if (target instanceof TheHollowEntity hollow) {
                hollow.setLightBloomEnabled(enabled);
                changed++;
            }
        }
        if (changed == 0) {
            source.m_81352_(Component.m_237113_("No The Hollow entity was selected."));
            return 0;
        }
        int affected = changed;
        source.m_288197_(() -> Component.m_237113_((enabled ? "Enabled" : "Disabled")
                + " Hollow light bloom for " + affected + " entity(s)."), true);
        return changed;
    }

}
