/*
 * Runs the Hollow's reaction once an observation encounter decides to react, as a small state
 * machine that moves between idle, running, flash and handoff. begin picks one path: the flash
 * exit, an immediate approach built from DistantApproachPreparation, or a runner from
 * BuildingScanReactionRunner. Any path that finds no safe position records a fallback on the
 * owning instance and drops to the flash instead. tick then either times the flash or passes
 * runner outcomes on to the owner and EncounterManager. cleanup resets the state and, except on
 * handoff, ends the client overlay that beginFlash opened.
 */
package com.calrozo.dontletitlearn.engine.encounter.observation;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.engine.encounter.EncounterManager;
import com.calrozo.dontletitlearn.engine.encounter.EncounterStopReason;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanReaction;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanReactionRunner;
import com.calrozo.dontletitlearn.engine.encounter.scan.HollowSpawnLocator;
import com.calrozo.dontletitlearn.engine.encounter.scan.ScanMode;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;
import com.calrozo.dontletitlearn.network.ModNetwork;
import com.calrozo.dontletitlearn.network.packet.ClientboundRedFlashPacket;
import com.calrozo.dontletitlearn.network.packet.ClientboundScanVisualPacket;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class ObservationReactionController {
    /**
     * In HANDOFF, tick still checks range and counts ticks but no longer drives the runner, so it
     * waits for the owner to stop the encounter.
     */
    private enum State { IDLE, RUNNING, FLASH, HANDOFF }

    private final DistantObservationEncounterInstance owner;
    private State state = State.IDLE;
    @Nullable private BuildingScanReactionRunner runner;
    @Nullable private BuildingScanReaction selected;
    /**
     * Counts ticks since begin or beginFlash; only the FLASH branch reads it.
     */
    private int ticks;
    /**
     * Set only by beginFlash, so cleanup sends the overlay end packet only when a begin packet was
     * actually sent.
     */
    private boolean flashVisualActive;

    ObservationReactionController(DistantObservationEncounterInstance owner) {
        this.owner = owner;
    }

    @Nullable BuildingScanReaction selected() { return selected; }

    void begin(ServerPlayer player, TheHollowEntity hollow, BuildingScanReaction reaction) {
        selected = reaction;
        ticks = 0;
        if (reaction == BuildingScanReaction.FLASH_EXIT) {
            beginFlash(player, hollow);
            return;
        }
        // This only checks that a player-scan position exists; the position itself is looked up
        // again when the runner reports HANDOFF, because the world may have changed by then.
        if (reaction == BuildingScanReaction.PLAYER_SCAN && HollowSpawnLocator.find(player).isEmpty()) {
            owner.recordFallback("NO_SAFE_PLAYER_SCAN_POSITION");
            beginFlash(player, hollow);
            return;
        }
        if (reaction == BuildingScanReaction.APPROACH) {
            DistantApproachPreparation preparation =
                    DistantApproachPreparation.prepare(player, hollow);
            if (preparation == null) {
                owner.recordFallback("NO_SAFE_FRONT_APPROACH_POSITION_OR_PATH");
                beginFlash(player, hollow);
                return;
            }
            // Kept only so the log line can show where the Hollow was moved from.
            Vec3 previous = hollow.m_20182_();
            Vec3 position = preparation.position();
            hollow.m_6021_(
                    position.f_82479_,
                    position.f_82480_,
                    position.f_82481_);
            // The facing vector is destination minus the new position, so the Hollow looks along
            // the path it is about to walk.
            hollow.faceApproachDirection(
                    preparation.destination().m_82546_(position));
            hollow.setStillObservation(false);
            hollow.setScanMode(ScanMode.AGGRESSIVE);
            hollow.setInteriorGlowIntensity(0.98F);
            hollow.playApproachAnimation();
            // Approach skips BuildingScanReactionRunner.prepare because DistantApproachPreparation
            // has already found both the start position and the walk target.
            runner = BuildingScanReactionRunner.immediateApproach(
                    position,
                    preparation.destination());
            state = State.RUNNING;
            DontLetItLearn.LOGGER.info(
                    "[DistantObservation] APPROACH encounter={} teleport={}->{} "
                            + "walkTarget={} immediate=true",
                    owner.instanceId(),
                    previous,
                    position,
                    preparation.destination());
            return;
        }
        // For all other reactions, prepare returns null when it finds no usable position, and that
        // case falls back to the flash.
        runner = BuildingScanReactionRunner.prepare(reaction, player, hollow, null);
        if (runner == null) {
            owner.recordFallback("NO_SAFE_REACTION_POSITION");
            beginFlash(player, hollow);
            return;
        }
        hollow.setScanMode(ScanMode.AGGRESSIVE);
        hollow.setInteriorGlowIntensity(0.98F);
        state = State.RUNNING;
    }

    /**
     * Returns false only while idle. Any other state returns true, including the tick on which the
     * encounter is stopped.
     */
    boolean tick(ServerPlayer player, TheHollowEntity hollow) {
        if (state == State.IDLE) return false;
        // The squared distance is compared with MAX_PLAYER_DISTANCE squared, so the limit is 56 blocks.
        if (player.m_20280_(hollow) > DistantObservationConfig.MAX_PLAYER_DISTANCE
                * DistantObservationConfig.MAX_PLAYER_DISTANCE) {
            owner.stop(EncounterStopReason.PLAYER_OUT_OF_RANGE);
            return true;
        }
        // Incremented after the range check, so the first tick after begin or beginFlash sees
        // ticks == 1.
        ticks++;
        if (state == State.FLASH) {
            // Progress is ticks/10 held between 0 and 1, so the glow moves from 0.90 toward 1.0
            // over the first 10 ticks and then holds. At tick 18 the encounter completes, so the
            // flash lasts 18 ticks unless the player leaves range first.
            float progress = Mth.m_14036_(ticks / 10.0F, 0.0F, 1.0F);
            hollow.setScanMode(ScanMode.AGGRESSIVE);
            hollow.setInteriorGlowIntensity(Mth.m_14179_(progress, 0.90F, 1.0F));
            if (ticks >= 18) {
                owner.stop(EncounterStopReason.COMPLETED);
            }
        } else if (state == State.RUNNING && runner != null) {
            switch (runner.tick(player, hollow)) {
                case COMPLETE -> owner.stop(EncounterStopReason.COMPLETED);
                // Drops back to idle with the passive settings and lets the owner rearm, so later
                // ticks return false until begin is called again.
                case RESUME_SCAN -> {
                    runner = null;
                    state = State.IDLE;
                    PassiveObservationActor.configure(hollow);
                    owner.rearmAfterNothing();
                }
                case HANDOFF -> {
                    Optional<Vec3> spawn = HollowSpawnLocator.find(player);
                    if (spawn.isEmpty()) {
                        owner.recordFallback("PLAYER_SCAN_POSITION_BECAME_UNSAFE");
                        beginFlash(player, hollow);
                        break;
                    }
                    // Set before the request so that the next tick no longer drives the runner.
                    state = State.HANDOFF;
                    EncounterManager.INSTANCE.requestPlayerScanHandoff(
                            owner, hollow.m_20148_(), spawn.get());
                }
                // Only sends the client flash packet; state and runner are unchanged, so the
                // reaction carries on next tick.
                case RED_FLASH -> ModNetwork.sendToPlayer(player,
                        new ClientboundRedFlashPacket(20));
                case FALLBACK_FLASH -> {
                    owner.recordFallback("REACTION_POSITION_BECAME_UNSAFE");
                    beginFlash(player, hollow);
                }
            }
        }
        return true;
    }

    /**
     * Clears the runner and resets ticks, so the 18-tick flash timer starts fresh even when it
     * interrupts a running reaction or an approach.
     */
    void beginFlash(ServerPlayer player, TheHollowEntity hollow) {
        runner = null;
        ticks = 0;
        state = State.FLASH;
        hollow.stopApproachAnimation();
        hollow.m_6842_(false);
        hollow.setScanMode(ScanMode.AGGRESSIVE);
        hollow.setInteriorGlowIntensity(0.90F);
        flashVisualActive = true;
        ModNetwork.sendToPlayer(player,
                ClientboundScanVisualPacket.begin(hollow.m_19879_()));
    }

    /**
     * The end packet reports true only for COMPLETED. A failed send is logged and not rethrown, so
     * flashVisualActive is still cleared and a later cleanup does not send the packet again.
     */
    void cleanup(@Nullable ServerPlayer player, EncounterStopReason reason) {
        runner = null;
        state = State.IDLE;
        if (player != null && flashVisualActive
                && reason != EncounterStopReason.HANDOFF) {
            try {
                ModNetwork.sendToPlayer(player,
                        ClientboundScanVisualPacket.end(
                                reason == EncounterStopReason.COMPLETED));
            } catch (RuntimeException exception) {
                DontLetItLearn.LOGGER.warn(
                        "[DistantObservation] Failed to release reaction overlay",
                        exception);
            }
        }
        flashVisualActive = false;
    }
}
