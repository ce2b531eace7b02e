/*
 * Runs one building-scan encounter for a single player. onStart takes the prepared building and
 * observation point, spawns the Hollow there facing the building, and binds its light to the
 * player. Each tick, onTick checks that the actor, chunks and observation point are still usable,
 * then drives a phase machine: spawn ramp, scanning each target, notice and warning driven by
 * player attention, then a reaction, flash exit, handoff to the player scan, or a normal fade.
 * phase and phaseTicks are shared by every step, and transition is the only path that resets
 * phaseTicks. onStop removes the actor unless it was handed off, and onStoppedSuccessfully records
 * the study in building memory.
 */
package com.calrozo.dontletitlearn.engine.encounter.building;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.engine.encounter.EncounterInstance;
import com.calrozo.dontletitlearn.engine.encounter.EncounterManager;
import com.calrozo.dontletitlearn.engine.encounter.EncounterOrigin;
import com.calrozo.dontletitlearn.engine.encounter.EncounterStopReason;
import com.calrozo.dontletitlearn.engine.encounter.EncounterType;
import com.calrozo.dontletitlearn.engine.encounter.scan.HollowSpawnLocator;
import com.calrozo.dontletitlearn.engine.encounter.scan.PlayerScanHandoffSource;
import com.calrozo.dontletitlearn.engine.encounter.scan.ScanMode;
import com.calrozo.dontletitlearn.engine.glaresight.light.GlaresightLightManager;
import com.calrozo.dontletitlearn.engine.mind.HollowMindData;
import com.calrozo.dontletitlearn.engine.mind.HollowMindManager;
import com.calrozo.dontletitlearn.engine.mind.PlayerMemory;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;
import com.calrozo.dontletitlearn.network.ModNetwork;
import com.calrozo.dontletitlearn.network.packet.ClientboundRedFlashPacket;
import com.calrozo.dontletitlearn.network.packet.ClientboundScanVisualPacket;
import com.calrozo.dontletitlearn.registry.ModEntities;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/**
 * Implements PlayerScanHandoffSource so the encounter manager can take over this actor, or force
 * the flash fallback, once a PLAYER_SCAN reaction hands off.
 */
public final class BuildingScanEncounterInstance extends EncounterInstance implements PlayerScanHandoffSource {
    /**
     * Ticked only during SCANNING, PLAYER_NOTICED and PLAYER_WARNING; its value is compared with
     * the BuildingScanTimeline thresholds in updateAttention.
     */
    private final PlayerAttentionTracker attentionTracker = new PlayerAttentionTracker();
    private BuildingScanPhase phase = BuildingScanPhase.ACQUIRE_BUILDING;
    private BuildingCandidate candidate;
    private BuildingObservationPlan observation;
    private List<BuildingScanTarget> targets = List.of();
    /**
     * Chunks holding the candidate's indicators, each stored as one long key; filled in onStart
     * and checked every tick.
     */
    private Set<Long> buildingChunks = Set.of();
    /**
     * Kept so onStop can clear light ownership even when the actor can no longer be found.
     */
    @Nullable
    private ServerLevel encounterLevel;
    /**
     * Set only after the entity is added to the level; stays null until then, so findHollow
     * returns null before spawning.
     */
    private UUID hollowId;
    /**
     * Counts ticks in the current phase; onTick increments it before the phase switch, and it
     * restarts at zero only when transition changes phase or an exit resets it.
     */
    private int phaseTicks;
    /**
     * Index of the target being watched; it survives detours through notice and warning, so
     * scanning resumes on the same target.
     */
    private int targetIndex;
    /**
     * Ticks spent on the current target; it is not cleared on notice, so a resumed scan finishes
     * that target's remaining hold time.
     */
    private int targetTicks;
    /**
     * Ticks spent in PLAYER_WARNING; cleared each time warning is entered or attention drops below
     * WARNING_RESUME_THRESHOLD.
     */
    private int warningTicks;
    /**
     * Last warning visual applied; null forces the next tickWarning call to apply its visual even
     * if it matches the previous one.
     */
    @Nullable
    private BuildingScanTimeline.WarningVisual lastWarningVisual;
    /**
     * Glow at the start of the normal exit; tickNormalExit scales it down from this value.
     */
    private float exitStartGlow;
    /**
     * Set when the flash begin packet is sent, so onStop sends the matching end packet only if one
     * was started.
     */
    private boolean flashVisualActive;
    /**
     * Reaction chosen by forceReaction; when it is null but the test is armed, the resolver still
     * picks the reaction.
     */
    @Nullable
    private BuildingScanReaction forcedReaction;
    @Nullable
    private BuildingScanReaction selectedReaction;
    /**
     * Present only while a non-flash reaction is running in REACTING; null otherwise.
     */
    @Nullable
    private BuildingScanReactionRunner reactionRunner;
    /**
     * Set after a RESUME_SCAN outcome; while above zero, updateAttention only counts it down and
     * makes no phase changes.
     */
    private int reactionCooldownTicks;
    private int reactionSelections;
    /**
     * Armed by forceReaction and cleared by selectReaction, so a forced test selects exactly one
     * reaction.
     */
    private boolean forcedReactionTestArmed;
    private final BuildingScanPreparation preparation;
    /**
     * True only when every target was held for its full time; passed to completeBuildingStudy when
     * the encounter ends.
     */
    private boolean studyFinished;

    public BuildingScanEncounterInstance(ServerPlayer player, BuildingScanPreparation preparation) {
        super(player);
        this.preparation = preparation;
    }

    /**
     * Gives the handoff target the memory id the preparation reused, which is null when the
     * building was not remembered.
     */
    @Override
    public UUID buildingMemoryId() {
        return preparation.reusedMemoryId();
    }

    @Override
    public EncounterType type() {
        return EncounterType.BUILDING_SCAN;
    }

    /**
     * Everything here comes from the preparation; this method only checks it, spawns the actor and
     * records state. It throws if there are no targets or if the entity cannot be created or
     * added.
     */
    @Override
    protected void onStart(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        encounterLevel = level;
        // phase already starts at ACQUIRE_BUILDING, so this first transition is a no-op; the
        // second one only logs and resets phaseTicks.
        transition(BuildingScanPhase.ACQUIRE_BUILDING);
        transition(BuildingScanPhase.FIND_OBSERVATION_POSITION);
        candidate = preparation.candidate();
        observation = preparation.observation();
        // The matched memory is looked up only for the debug line below; known may be null, and
        // the log then shows null id and zero familiarity.
        BuildingMemory known = BuildingMemoryData.get(level).findMatching(level, candidate);
        DontLetItLearn.LOGGER.debug(
                "[HollowMind][Memory] prepared encounter={} player={} origin={} recordMemory={} autonomous={} "
                        + "reusedBuilding={} resolvedBuilding={} center={} familiarity={}",
                instanceId(), player.m_20148_(), origin(), origin().recordsMemory(),
                origin() == EncounterOrigin.AUTONOMOUS,
                preparation.reusedMemoryId(), known == null ? null : known.id(), candidate.center(),
                known == null ? 0 : known.familiarity());
        // Several indicators in the same chunk collapse to one key, because the set removes
        // duplicates.
        buildingChunks = candidate.indicators().stream()
                .map(indicator -> new ChunkPos(indicator.position()))
                .map(chunk -> ChunkPos.m_45589_(chunk.f_45578_, chunk.f_45579_))
                .collect(Collectors.toUnmodifiableSet());
        if (preparation.reusedMemoryId() != null) {
            DontLetItLearn.LOGGER.debug("BuildingScan: reusing remembered building {} at {}",
                    preparation.reusedMemoryId(), candidate.center());
        }

        DontLetItLearn.LOGGER.debug(
                "BuildingScan: selected center={} score={} features={} indicators={} bounds={}",
                candidate.center(), String.format("%.1f", candidate.score()), candidate.distinctFeatureCount(),
                candidate.indicatorCount(), candidate.bounds());
        targets = observation.targets();
        // Later steps index targets directly (targets.get(0), size() - 1), so an empty list has to
        // stop the start here.
        if (targets.isEmpty()) {
            throw new IllegalStateException("The observation position has no visible building scan targets");
        }
        DontLetItLearn.LOGGER.debug(
                "BuildingScan: selected by score={} and {} visible targets; observation={} distance={} targets={}",
                String.format("%.1f", preparation.selectionScore()), observation.visibleTargetCount(),
                observation.position(), String.format("%.1f", observation.buildingDistance()),
                targets.size());

        transition(BuildingScanPhase.SPAWNING);
        TheHollowEntity hollow = ModEntities.THE_HOLLOW.get().m_20615_(level);
        if (hollow == null) {
            throw new IllegalStateException("The Hollow entity type could not create an entity");
        }
        Vec3 spawn = observation.position().m_252807_();
        Vec3 building = candidate.center();
        // Yaw is taken from the horizontal x/z offset between the spawn point and the building
        // center, then shifted by 90 degrees. It is applied to the position, body and head so the
        // actor first appears facing the building.
        float yaw = (float) (Mth.m_14136_(building.f_82481_ - spawn.f_82481_, building.f_82479_ - spawn.f_82479_)
                * 57.2957763671875) - 90F;
        // The actor stands at the block's x/z center and at its base y.
        hollow.m_7678_(observation.position().m_123341_() + 0.5D, observation.position().m_123342_(),
                observation.position().m_123343_() + 0.5D, yaw, 0F);
        hollow.m_5618_(yaw);
        hollow.m_5616_(yaw);
        hollow.setScanMode(ScanMode.NORMAL);
        hollow.setEncounterActive(true);
        hollow.setInteriorGlowIntensity(BuildingScanTimeline.SPAWN_GLOW);
        hollow.setScriptedLookTarget(targets.get(0).position(), 2.6F);
        if (!level.m_7967_(hollow)) {
            throw new IllegalStateException("The Hollow could not be added at the selected observation position");
        }

        // From here on the actor is found only through this UUID.
        hollowId = hollow.m_20148_();
        GlaresightLightManager.INSTANCE.bindToPlayer(hollow, player);
        // Makes SPAWN_OBSERVE_TICKS count from the moment the actor is placed.
        phaseTicks = 0;
    }

    /**
     * Validation always runs before any phase logic, and every failed check stops the encounter
     * with ACTOR_MISSING, even when the actor itself is still alive.
     */
    @Override
    protected void onTick(ServerPlayer player, int elapsedTicks) {
        TheHollowEntity hollow = findHollow();
        if (hollow == null || !hollow.m_6084_()) {
            DontLetItLearn.LOGGER.warn("BuildingScan: actor {} disappeared; ending encounter safely", hollowId);
            stop(EncounterStopReason.ACTOR_MISSING);
            return;
        }

        ServerLevel level = player.m_284548_();
        // Each packed chunk key is split back into two coordinates to test whether that chunk is
        // loaded; one unloaded chunk is enough to stop.
        boolean buildingUnloaded = buildingChunks.stream()
                .anyMatch(chunk -> !level.m_7232_(ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk)));
        if (buildingUnloaded || !level.m_46805_(observation.position())
                || targets.stream().anyMatch(target -> !level.m_46805_(target.position()))) {
            DontLetItLearn.LOGGER.debug("BuildingScan: building or observation chunks unloaded; cleaning up encounter {}",
                    instanceId());
            stop(EncounterStopReason.ACTOR_MISSING);
            return;
        }
        if (!BuildingObservationPlan.isStillValid(level, candidate, observation.position())) {
            DontLetItLearn.LOGGER.debug("BuildingScan: observation position became invalid; cleaning up encounter {}",
                    instanceId());
            stop(EncounterStopReason.ACTOR_MISSING);
            return;
        }

        // Incremented before the forced-test jump and the switch, so the first tick after a
        // transition sees phaseTicks equal to 1.
        phaseTicks++;
        // A forced test skips the attention thresholds and jumps from scanning or noticed straight
        // into warning with fresh warning counters. When armed during SPAWNING it waits until
        // scanning starts.
        if (forcedReactionTestArmed
                && (phase == BuildingScanPhase.SCANNING || phase == BuildingScanPhase.PLAYER_NOTICED)) {
            warningTicks = 0;
            lastWarningVisual = null;
            transition(BuildingScanPhase.PLAYER_WARNING);
            DontLetItLearn.LOGGER.debug("BuildingScan: forced reaction test entered warning phase");
        }
        // Attention is updated before the switch, so a phase change it causes is handled by the
        // switch on the same tick.
        if (phase == BuildingScanPhase.SCANNING || phase == BuildingScanPhase.PLAYER_NOTICED
                || phase == BuildingScanPhase.PLAYER_WARNING) {
            updateAttention(player, hollow);
        }

        switch (phase) {
            case SPAWNING -> {
                updateGlow(hollow, hollow.getInteriorGlowIntensity(), BuildingScanTimeline.SCAN_GLOW,
                        BuildingScanTimeline.SPAWN_GLOW_RAMP_TICKS);
                // targetIndex and targetTicks still hold their initial zeros here, so scanning
                // starts at target 0 with a full hold.
                if (phaseTicks >= BuildingScanTimeline.SPAWN_OBSERVE_TICKS) {
                    hollow.triggerBuildingScanAnimation();
                    startTarget(hollow, 0);
                    transition(BuildingScanPhase.SCANNING);
                }
            }
            case SCANNING -> tickScanning(hollow);
            case PLAYER_NOTICED -> {
                hollow.setScanMode(ScanMode.NORMAL);
                updateGlow(hollow, hollow.getInteriorGlowIntensity(), BuildingScanTimeline.NOTICED_GLOW,
                        BuildingScanTimeline.NOTICED_GLOW_RAMP_TICKS);
                // The player's eye block is re-read every tick so the head follows a moving
                // player; player-facing looks use 1.1, while building targets use 2.6.
                hollow.setScriptedLookTarget(BlockPos.m_274446_(player.m_146892_()), 1.1F);
            }
            case PLAYER_WARNING -> {
                tickWarning(player, hollow);
                // If the test was armed while already warning, warningTicks may already be past
                // WARNING_FINAL_RED, and the reaction is then selected on the next warning tick.
                if (forcedReactionTestArmed && warningTicks >= BuildingScanTimeline.WARNING_FINAL_RED) {
                    selectReaction(player, hollow, attentionTracker.value());
                }
            }
            case ESCALATING -> tickFlashExit(hollow);
            case REACTING -> tickReaction(player, hollow);
            case EXITING -> tickNormalExit(hollow);
            default -> {
            }
        }
    }

    /**
     * The tracker keeps ticking during a forced test, but thresholds are ignored then. Each step
     * has a separate, lower resume threshold, so attention has to fall further than it rose before
     * the phase steps back. For example, in PLAYER_NOTICED a value between HEAD_RESUME_THRESHOLD
     * and WARNING_THRESHOLD leaves the phase unchanged.
     */
    private void updateAttention(ServerPlayer player, TheHollowEntity hollow) {
        double attention = attentionTracker.tick(player, hollow);
        if (forcedReactionTestArmed) {
            return;
        }
        if (reactionCooldownTicks > 0) {
            reactionCooldownTicks--;
        } else if (phase == BuildingScanPhase.SCANNING && attention >= BuildingScanTimeline.HEAD_TURN_THRESHOLD) {
            hollow.setScriptedLookTarget(BlockPos.m_274446_(player.m_146892_()), 1.1F);
            transition(BuildingScanPhase.PLAYER_NOTICED);
            memory().notice();
            logAttention("PLAYER_NOTICED", attention);
        } else if (phase == BuildingScanPhase.PLAYER_NOTICED) {
            if (attention >= BuildingScanTimeline.WARNING_THRESHOLD) {
                warningTicks = 0;
                lastWarningVisual = null;
                transition(BuildingScanPhase.PLAYER_WARNING);
                memory().warn();
                logAttention("WARNING", attention);
            } else if (attention <= BuildingScanTimeline.HEAD_RESUME_THRESHOLD) {
                resumeBuildingScan(hollow, attention);
            }
        } else if (phase == BuildingScanPhase.PLAYER_WARNING) {
            if (attention >= BuildingScanTimeline.ESCALATION_THRESHOLD) {
                memory().provoke(server().m_129783_().m_46467_());
                logAttention("ESCALATING", attention);
                selectReaction(player, hollow, attention);
            } else if (attention <= BuildingScanTimeline.WARNING_RESUME_THRESHOLD) {
                warningTicks = 0;
                hollow.setScanMode(ScanMode.NORMAL);
                // Dropping below both resume thresholds at once goes straight back to scanning
                // instead of stopping at PLAYER_NOTICED.
                if (attention <= BuildingScanTimeline.HEAD_RESUME_THRESHOLD) {
                    resumeBuildingScan(hollow, attention);
                } else {
                    transition(BuildingScanPhase.PLAYER_NOTICED);
                    logAttention("WARNING_ENDED", attention);
                }
            }
        }
    }

    /**
     * The building memory is looked up again at selection time and may be null. After this call
     * the forced reaction and armed flag are cleared, so only one forced selection happens.
     */
    private void selectReaction(ServerPlayer player, TheHollowEntity hollow, double attention) {
        BuildingMemory building = BuildingMemoryData.get(player.m_284548_())
                .findMatching(player.m_284548_(), candidate);
        PlayerMemory playerMemory = HollowMindData.get(server()).state(playerId()).playerMemory();
        BuildingScanReactionResolver.Context context = new BuildingScanReactionResolver.Context(
                player.m_217043_(), building, playerMemory.snapshot(),
                playerMemory.reactions().recentReactions(), attention);
        selectedReaction = forcedReaction != null ? forcedReaction : BuildingScanReactionResolver.resolve(context);
        reactionSelections++;
        forcedReactionTestArmed = false;
        forcedReaction = null;
        DontLetItLearn.LOGGER.info("[EncounterReaction] type=BUILDING_SCAN encounter={} attention={} selected={}",
                instanceId(), attention, selectedReaction);
        // beginReaction may replace the choice with FLASH_EXIT through beginFlashExit, and the two
        // lines after it read the field, so the reaction actually run is what gets logged and
        // stored.
        beginReaction(player, hollow, selectedReaction);
        HollowMindManager.INSTANCE.logReaction(player, context, selectedReaction);
        memory().reaction(selectedReaction, server().m_129783_().m_46467_());
    }

    /**
     * Falls back to the flash exit in three cases: FLASH_EXIT itself, PLAYER_SCAN with no spawn
     * point from HollowSpawnLocator, or a runner that prepare returns as null. Otherwise the
     * runner is stored, the actor turns red and aggressive, and the phase becomes REACTING.
     */
    private void beginReaction(ServerPlayer player, TheHollowEntity hollow, BuildingScanReaction reaction) {
        if (reaction == BuildingScanReaction.FLASH_EXIT) {
            beginFlashExit(player, hollow);
            return;
        }
        if (reaction == BuildingScanReaction.PLAYER_SCAN
                && HollowSpawnLocator.find(player).isEmpty()) {
            DontLetItLearn.LOGGER.debug("BuildingScan PLAYER_SCAN fallback: no safe player-scan spawn");
            beginFlashExit(player, hollow);
            return;
        }
        BuildingScanReactionRunner prepared = BuildingScanReactionRunner.prepare(reaction, player, hollow, candidate);
        if (prepared == null) {
            DontLetItLearn.LOGGER.debug("BuildingScan {} fallback: no safe reaction position", reaction);
            beginFlashExit(player, hollow);
            return;
        }
        reactionRunner = prepared;
        hollow.setScanMode(ScanMode.AGGRESSIVE);
        hollow.setInteriorGlowIntensity(BuildingScanTimeline.WARNING_RED_GLOW);
        hollow.setScriptedLookTarget(BlockPos.m_274446_(player.m_146892_()), 1.1F);
        // APPROACH also turns the body and position yaw toward the player's current x/z, not just
        // the head.
        if (reaction == BuildingScanReaction.APPROACH) {
            Vec3 from = hollow.m_20182_();
            float yaw = (float) (Mth.m_14136_(
                    player.m_20189_() - from.f_82481_, player.m_20185_() - from.f_82479_)
                    * 57.2957763671875) - 90F;
            hollow.m_146922_(yaw);
            hollow.m_5618_(yaw);
            hollow.m_5616_(yaw);
        }
        transition(BuildingScanPhase.REACTING);
    }

    /**
     * If the phase is already ESCALATING, transition does nothing and phaseTicks is not reset, so
     * a repeated call continues the current ramp instead of restarting it.
     */
    private void beginFlashExit(ServerPlayer player, TheHollowEntity hollow) {
        selectedReaction = BuildingScanReaction.FLASH_EXIT;
        reactionRunner = null;
        transition(BuildingScanPhase.ESCALATING);
        hollow.setScanMode(ScanMode.AGGRESSIVE);
        hollow.setInteriorGlowIntensity(BuildingScanTimeline.FLASH_START_GLOW);
        flashVisualActive = true;
        // The begin packet carries the actor's entity id; flashVisualActive ensures onStop later
        // sends the end packet.
        ModNetwork.sendToPlayer(player, ClientboundScanVisualPacket.begin(hollow.m_19879_()));
    }

    /**
     * The runner's result decides the phase: COMPLETE ends the encounter, and RED_FLASH only sends
     * a packet while the reaction keeps running.
     */
    private void tickReaction(ServerPlayer player, TheHollowEntity hollow) {
        if (reactionRunner == null) {
            fallbackFlashExit();
            return;
        }
        switch (reactionRunner.tick(player, hollow)) {
            case COMPLETE -> complete();
            case RESUME_SCAN -> {
                // Attention is lowered and a cooldown is set so that the next tick does not
                // escalate again right away. The phase returns to PLAYER_NOTICED, not scanning, so
                // the actor keeps watching the player.
                attentionTracker.reduceTo(BuildingScanTimeline.NOTHING_RESUME_ATTENTION);
                reactionCooldownTicks = BuildingScanTimeline.NOTHING_REACTION_COOLDOWN_TICKS;
                reactionRunner = null;
                transition(BuildingScanPhase.PLAYER_NOTICED);
                memory().notice();
                logAttention("PLAYER_NOTICED_AGAIN", attentionTracker.value());
                DontLetItLearn.LOGGER.info(
                        "[EncounterReaction] type=BUILDING_SCAN encounter={} rearmed=PLAYER_NOTICED",
                        instanceId());
            }
            case HANDOFF -> {
                // The spawn point is searched again here because the one checked in beginReaction
                // may no longer be usable.
                Optional<Vec3> spawn = HollowSpawnLocator.find(player);
                if (spawn.isEmpty()) {
                    DontLetItLearn.LOGGER.warn("BuildingScan PLAYER_SCAN fallback: spawn became invalid");
                    fallbackFlashExit();
                    return;
                }
                // HANDOFF has no case in the onTick switch, so this instance only keeps checking
                // validity while the manager takes over the actor.
                transition(BuildingScanPhase.HANDOFF);
                EncounterManager.INSTANCE.requestBuildingHandoff(this, hollow.m_20148_(), spawn.get());
            }
            case FALLBACK_FLASH -> fallbackFlashExit();
            case RED_FLASH -> ModNetwork.sendToPlayer(player,
                    new ClientboundRedFlashPacket(BuildingScanTimeline.APPROACH_RED_FLASH_DURATION_TICKS));
            default -> {
            }
        }
    }

    /**
     * Records FLASH_EXIT in memory only when it replaces a different reaction, so repeated
     * fallbacks do not record it twice. With no player or actor, the encounter stops instead.
     */
    @Override
    public void fallbackFlashExit() {
        ServerPlayer player = getPlayer();
        TheHollowEntity hollow = findHollow();
        if (player != null && hollow != null) {
            boolean changed = selectedReaction != BuildingScanReaction.FLASH_EXIT;
            beginFlashExit(player, hollow);
            if (changed) {
                memory().reaction(BuildingScanReaction.FLASH_EXIT, server().m_129783_().m_46467_());
            }
        } else {
            stop(EncounterStopReason.ACTOR_MISSING);
        }
    }

    /**
     * Accepted only before any reaction is chosen and outside exit, reaction, handoff and finished
     * phases. It returns false otherwise, so a caller can tell whether the test was armed.
     */
    public boolean forceReaction(@Nullable BuildingScanReaction reaction) {
        if (selectedReaction != null || phase == BuildingScanPhase.EXITING
                || phase == BuildingScanPhase.ESCALATING || phase == BuildingScanPhase.REACTING
                || phase == BuildingScanPhase.HANDOFF || phase == BuildingScanPhase.FINISHED) {
            return false;
        }
        markDebugTest();
        forcedReaction = reaction;
        forcedReactionTestArmed = true;
        return true;
    }

    public int reactionSelections() {
        return reactionSelections;
    }

    @Nullable
    public BuildingScanReaction selectedReaction() {
        return selectedReaction;
    }

    @Override
    @Nullable
    public ServerPlayer serverPlayer() {
        return getPlayer();
    }

    /**
     * Each target is held for TARGET_HOLD_TICKS scanning ticks. With 3 targets the index goes 0,
     * 1, 2, and the tick it reaches 3 sets studyFinished and starts the normal exit.
     */
    private void tickScanning(TheHollowEntity hollow) {
        updateGlow(hollow, hollow.getInteriorGlowIntensity(), BuildingScanTimeline.SCAN_GLOW,
                BuildingScanTimeline.SCAN_GLOW_RAMP_TICKS);
        if (++targetTicks < BuildingScanTimeline.TARGET_HOLD_TICKS) {
            return;
        }
        targetIndex++;
        targetTicks = 0;
        if (targetIndex >= targets.size()) {
            studyFinished = true;
            DontLetItLearn.LOGGER.debug(
                    "[HollowMind][Memory] targets complete encounter={} targets={} normalExit=true",
                    instanceId(), targets.size());
            beginNormalExit(hollow);
        } else {
            startTarget(hollow, targetIndex);
        }
    }

    /**
     * The visual depends only on warningTicks, and mode and glow are rewritten only when it
     * changes; the look at the player is refreshed every tick.
     */
    private void tickWarning(ServerPlayer player, TheHollowEntity hollow) {
        warningTicks++;
        BuildingScanTimeline.WarningVisual visual = BuildingScanTimeline.warningVisualAt(warningTicks);
        if (visual != lastWarningVisual) {
            lastWarningVisual = visual;
            switch (visual) {
                case OFF -> {
                    hollow.setScanMode(ScanMode.NORMAL);
                    hollow.setInteriorGlowIntensity(0F);
                }
                case PALE_BLUE -> {
                    hollow.setScanMode(ScanMode.NORMAL);
                    hollow.setInteriorGlowIntensity(BuildingScanTimeline.WARNING_BLUE_GLOW);
                }
                case RED -> {
                    hollow.setScanMode(ScanMode.AGGRESSIVE);
                    hollow.setInteriorGlowIntensity(BuildingScanTimeline.WARNING_RED_GLOW);
                }
                default -> {
                }
            }
        }
        hollow.setScriptedLookTarget(BlockPos.m_274446_(player.m_146892_()), 1.1F);
    }

    /**
     * Progress is phaseTicks over FLASH_RAMP_TICKS, held between 0 and 1 and passed with
     * FLASH_START_GLOW and full glow to set the intensity. The encounter completes once phaseTicks
     * reaches FLASH_RAMP_TICKS plus FLASH_HOLD_TICKS.
     */
    private void tickFlashExit(TheHollowEntity hollow) {
        float progress = Mth.m_14036_(phaseTicks / (float) BuildingScanTimeline.FLASH_RAMP_TICKS, 0F, 1F);
        hollow.setScanMode(ScanMode.AGGRESSIVE);
        hollow.setInteriorGlowIntensity(
                Mth.m_14179_(progress, BuildingScanTimeline.FLASH_START_GLOW, 1F));
        if (phaseTicks >= BuildingScanTimeline.FLASH_RAMP_TICKS + BuildingScanTimeline.FLASH_HOLD_TICKS) {
            complete();
        }
    }

    private void beginNormalExit(TheHollowEntity hollow) {
        exitStartGlow = hollow.getInteriorGlowIntensity();
        // Reset here as well because transition leaves phaseTicks unchanged when the phase is
        // already EXITING.
        phaseTicks = 0;
        hollow.setScriptedLookTarget(null, 2.6F);
        transition(BuildingScanPhase.EXITING);
        DontLetItLearn.LOGGER.debug("BuildingScan: EXIT normal for encounter {}", instanceId());
    }

    /**
     * Glow scales linearly down from exitStartGlow; with NORMAL_FADE_TICKS of 40, tick 20 gives
     * fade 0.5 and half the start glow. It then pauses NORMAL_EXIT_PAUSE_TICKS before completing.
     */
    private void tickNormalExit(TheHollowEntity hollow) {
        float fade = 1F - Mth.m_14036_(
                phaseTicks / (float) BuildingScanTimeline.NORMAL_FADE_TICKS, 0F, 1F);
        hollow.setInteriorGlowIntensity(exitStartGlow * fade);
        if (phaseTicks >= BuildingScanTimeline.NORMAL_FADE_TICKS + BuildingScanTimeline.NORMAL_EXIT_PAUSE_TICKS) {
            complete();
        }
    }

    private void resumeBuildingScan(TheHollowEntity hollow, double attention) {
        transition(BuildingScanPhase.SCANNING);
        hollow.setScanMode(ScanMode.NORMAL);
        // Clamped so the index stays inside the list; with 3 targets, any index of 3 or more looks
        // at index 2.
        hollow.setScriptedLookTarget(targets.get(Math.min(targetIndex, targets.size() - 1)).position(), 2.6F);
        logAttention("RESUMED_BUILDING_SCAN", attention);
    }

    /**
     * Only aims the head and logs the target; hold timing stays in tickScanning.
     */
    private void startTarget(TheHollowEntity hollow, int index) {
        BuildingScanTarget target = targets.get(index);
        hollow.setScriptedLookTarget(target.position(), 2.6F);
        DontLetItLearn.LOGGER.debug("BuildingScan: target {}/{} type={} position={}",
                index + 1, targets.size(), target.type(), target.position());
    }

    /**
     * current is always the actor's own glow, so each call moves it one step toward target.
     */
    private void updateGlow(TheHollowEntity hollow, float current, float target, float rampTicks) {
        // The step is target / rampTicks, so the glow climbs from zero to target in rampTicks
        // ticks: 0.62 / 30 gives a step of about 0.021.
        hollow.setInteriorGlowIntensity(Mth.m_14121_(current, target, target / rampTicks));
    }

    private void logAttention(String event, double attention) {
        DontLetItLearn.LOGGER.debug("BuildingScan: ATTENTION -> {} value={}", event,
                String.format("%.2f", attention));
    }

    /**
     * A same-phase call is a no-op so that repeated requests do not restart phaseTicks and break
     * the ramps that count from it.
     */
    private void transition(BuildingScanPhase next) {
        if (phase == next) {
            return;
        }
        DontLetItLearn.LOGGER.debug("BuildingScan: {} -> {} encounter={}", phase, next, instanceId());
        phase = next;
        phaseTicks = 0;
    }

    /**
     * A handoff leaves the actor, its light binding and any overlay in place for the player scan,
     * and only marks this instance finished. Any other reason clears light ownership, resets the
     * actor and removes it.
     */
    @Override
    protected void onStop(@Nullable ServerPlayer player, EncounterStopReason reason) {
        if (reason == EncounterStopReason.HANDOFF) {
            phase = BuildingScanPhase.FINISHED;
            reactionRunner = null;
            forcedReaction = null;
            forcedReactionTestArmed = false;
            DontLetItLearn.LOGGER.debug("BuildingScan: actor {} handed to Player Scan", hollowId);
            return;
        }
        try {
            TheHollowEntity hollow = findHollow();
            // Prefers the actor's current level and falls back to the level saved at start, so
            // lights can be cleared even after the actor is gone.
            ServerLevel level = hollow != null && hollow.m_9236_() instanceof ServerLevel actorLevel
                    ? actorLevel : encounterLevel;
            if (level != null && hollowId != null) {
                GlaresightLightManager.INSTANCE.clearOwner(level, hollowId);
                GlaresightLightManager.INSTANCE.unbind(hollowId);
            }
            if (hollow != null) {
                hollow.stopApproachAnimation();
                hollow.m_6842_(false);
                hollow.setInteriorGlowIntensity(0F);
                hollow.setScanMode(ScanMode.NORMAL);
                hollow.setScriptedLookTarget(null, 2.6F);
                hollow.setEncounterActive(false);
                hollow.m_146870_();
            }
        } finally {
            if (player != null && flashVisualActive) {
                try {
                    ModNetwork.sendToPlayer(
                            player, ClientboundScanVisualPacket.end(true));
                } catch (RuntimeException exception) {
                    DontLetItLearn.LOGGER.warn(
                            "BuildingScan: failed to release the flash overlay", exception);
                }
            }
            phase = BuildingScanPhase.FINISHED;
            reactionRunner = null;
            forcedReaction = null;
            forcedReactionTestArmed = false;
            DontLetItLearn.LOGGER.debug("BuildingScan: cleanup encounter={} reason={}", instanceId(), reason);
        }
    }

    /**
     * memory() or encounterLevel may be null, for example if onStart did not get far enough to
     * save the level; the study is then not recorded.
     */
    @Override
    protected void onStoppedSuccessfully(EncounterStopReason reason) {
        if (memory() != null && encounterLevel != null) {
            memory().completeBuildingStudy(
                    encounterLevel, candidate, BuildingMemoryData.get(encounterLevel), studyFinished, reason);
        }
    }

    @Nullable
    public BuildingScanPhase phase() {
        return phase;
    }

    public double attention() {
        return attentionTracker.value();
    }

    @Override
    @Nullable
    public TheHollowEntity actor() {
        return findHollow();
    }

    /**
     * Searches every server level for the UUID, so the actor is found in whichever level it is in;
     * it returns null when no level holds a TheHollowEntity with that id.
     */
    @Nullable
    private TheHollowEntity findHollow() {
        if (hollowId == null) {
            return null;
        }
        for (ServerLevel level : server().m_129785_()) {
            if (level.m_8791_(hollowId) instanceof TheHollowEntity hollow) {
                return hollow;
            }
        }
        return null;
    }
}
