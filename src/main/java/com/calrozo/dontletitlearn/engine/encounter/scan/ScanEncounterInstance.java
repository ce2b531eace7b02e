/*
 * Runs a server-side scan encounter for one player. On start it places a Hollow actor facing the
 * player, or reuses one when given an existing actor id. It also locks player movement, sets the
 * no-gravity flag and measures how far the player can be lifted. Each tick drives a scripted lift
 * from the saved start position; unless in lift-only mode, it also fires events on exact tick
 * numbers from ScanEncounterTimeline, ramps the actor's glow and stops if the actor vanishes.
 * Stopping sends end packets, restores the saved gravity flag, releases the control lock and
 * discards the actor, except a transferred one whose handoff was not accepted.
 */
package com.calrozo.dontletitlearn.engine.encounter.scan;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.engine.control.PlayerControl;
import com.calrozo.dontletitlearn.engine.control.PlayerControlLockManager;
import com.calrozo.dontletitlearn.engine.encounter.EncounterInstance;
import com.calrozo.dontletitlearn.engine.encounter.EncounterStopReason;
import com.calrozo.dontletitlearn.engine.encounter.EncounterType;
import com.calrozo.dontletitlearn.engine.glaresight.light.GlaresightLightManager;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;
import com.calrozo.dontletitlearn.network.ModNetwork;
import com.calrozo.dontletitlearn.network.packet.ClientboundCameraControlPacket;
import com.calrozo.dontletitlearn.network.packet.ClientboundRedFlashPacket;
import com.calrozo.dontletitlearn.network.packet.ClientboundScanVisualPacket;
import com.calrozo.dontletitlearn.network.packet.ClientboundScriptedLiftPacket;
import com.calrozo.dontletitlearn.registry.ModEntities;

import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ScanEncounterInstance extends EncounterInstance {
    /**
     * Number of equal increments findSafeLiftHeight tests; with the 3.0 height requested in
     * onStart, each step adds 3.0 / 90, about 0.033 blocks.
     */
    private static final int PLAYER_LIFT_CLEARANCE_STEPS = 90;

    private final ScanMode mode;
    private final boolean liftOnly;
    private final ScanEncounterHooks hooks;
    /**
     * True when an existing Hollow id was passed in; that actor is looked up rather than spawned,
     * and onStop only discards it after acceptHandoff.
     */
    private final boolean transferredActor;
    private boolean handoffCommitted;
    private final @Nullable Vec3 transferredPosition;

    /**
     * Comes from the constructor for a transferred actor, or is set after a successful spawn;
     * stays null in lift-only mode without a passed id, so findHollow returns null and onStop
     * discards nothing.
     */
    private @Nullable UUID hollowId;
    private @Nullable Vec3 playerStartPosition;
    /**
     * Clearance measured in onStart; zero means updatePlayerLift never moves the player.
     */
    private double playerLiftHeight;
    private boolean previousNoGravity;
    /**
     * Guards the gravity restore in onStop, so a stop before onStart set the flag does not
     * overwrite the player's gravity with the default false in previousNoGravity.
     */
    private boolean gravityChanged;

    public ScanEncounterInstance(ServerPlayer player, ScanMode mode, boolean liftOnly,
            ScanEncounterHooks hooks) {
        this(player, mode, liftOnly, hooks, null, null);
    }

    public ScanEncounterInstance(ServerPlayer player, ScanMode mode, boolean liftOnly,
            ScanEncounterHooks hooks, @Nullable UUID existingHollowId,
            @Nullable Vec3 transferredPosition) {
        super(player);
        this.mode = mode;
        this.liftOnly = liftOnly;
        this.hooks = hooks;
        this.hollowId = existingHollowId;
        this.transferredActor = existingHollowId != null;
        this.transferredPosition = transferredPosition;
    }

    /**
     * Without this call, onStop leaves a transferred Hollow in the world.
     */
    public void acceptHandoff() {
        this.handoffCommitted = true;
    }

    @Override
    public EncounterType type() {
        return EncounterType.SCAN;
    }

    @Override
    protected void onStart(ServerPlayer player) {
        this.previousNoGravity = player.m_20068_();
        if (!liftOnly) {
            // A transferred actor uses the passed position; if that is null, start fails the same
            // way as an unsuccessful spawn search.
            Optional<Vec3> spawnPosition = transferredActor
                    ? Optional.ofNullable(transferredPosition)
                    : HollowSpawnLocator.find(player);
            if (spawnPosition.isEmpty()) {
                throw new IllegalStateException(
                        "No safe Hollow spawn position was found in front of the player");
            }

            ServerLevel level = player.m_284548_();
            // A transferred actor must already exist in the player's current level, otherwise
            // findHollow gives null and start throws.
            TheHollowEntity hollow = transferredActor
                    ? findHollow(level)
                    : ModEntities.THE_HOLLOW.get().m_20615_(level);
            if (hollow == null) {
                throw new IllegalStateException("The Hollow entity type could not create an entity");
            }

            Vec3 position = spawnPosition.get();
            // Face the Hollow towards the player
            float facingYaw = (float) (Mth.m_14136_(
                    player.m_20189_() - position.f_82481_,
                    player.m_20185_() - position.f_82479_) * (180.0F / (float) Math.PI)) - 90.0F;
            // Example: with the player due +Z of the Hollow, the angle is 90 degrees, and
            // subtracting 90 gives yaw 0, which faces +Z.
            hollow.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, facingYaw, 0.0F);
            hollow.m_5618_(facingYaw);
            hollow.m_5616_(facingYaw);
            hollow.setStillObservation(false);
            hollow.setEnvironmentalLightEnabled(true);
            hollow.setScanMode(mode);
            hollow.setEncounterActive(true);
            hollow.setInteriorGlowIntensity(mode == ScanMode.AGGRESSIVE
                    ? ScanEncounterTimeline.AGGRESSIVE_INITIAL_GLOW : 0.0F);
            hollow.m_6842_(false);
            hollow.setScriptedLookTarget(null, 2.6F);

            // A transferred actor is already in the level, so only a new one is added; hollowId is
            // recorded after this check, so a failed add leaves nothing for onStop to discard.
            if (!transferredActor && !level.m_7967_(hollow)) {
                throw new IllegalStateException("The Hollow could not be added to the level");
            }
            hollowId = hollow.m_20148_();
            GlaresightLightManager.INSTANCE.bindToPlayer(hollow, player);
        }

        playerStartPosition = player.m_20182_();
        // Null in lift-only mode without an actor, in which case no scan visual packet is sent.
        TheHollowEntity actor = findHollow(player.m_284548_());
        // Measured from the player's box before gravity changes; the player is lifted at most 3.0
        // blocks and never past the first obstruction.
        playerLiftHeight = findSafeLiftHeight(player,
                ScanEncounterTimeline.PLAYER_LIFT_HEIGHT);
        // The encounter still runs with no lift; only the movement lock and the gravity change
        // apply.
        if (playerLiftHeight <= 0.0) {
            DontLetItLearn.LOGGER.warn(
                    "SCAN lift has no safe clearance for {} at {}",
                    player.m_36316_().getName(), playerStartPosition);
        }
        // The lock is keyed by instanceId, and onStop releases it with the same id.
        PlayerControlLockManager.lock(player, instanceId(),
                EnumSet.of(PlayerControl.PLAYER_MOVEMENT));
        player.m_20242_(true);
        gravityChanged = true;
        if (actor != null) {
            ModNetwork.sendToPlayer(player,
                    ClientboundScanVisualPacket.begin(actor.m_19879_()));
        }
    }

    @Override
    protected void onTick(ServerPlayer player, int elapsedTicks) {
        updatePlayerLift(player, elapsedTicks);
        // The client lift packet is sent once, at tick 40, with start, height and the 50-tick
        // duration, even when the height is zero, while updatePlayerLift also moves the player on
        // the server every tick from then on.
        if (elapsedTicks == ScanEncounterTimeline.PLAYER_LIFT_BEGIN_TICK
                && playerStartPosition != null) {
            ModNetwork.sendToPlayer(player, ClientboundScriptedLiftPacket.begin(
                    playerStartPosition, playerLiftHeight,
                    ScanEncounterTimeline.PLAYER_LIFT_DURATION_TICKS));
        }

        // Lift-only mode completes at 40 + 50 + 40 = 130 ticks and skips every actor check and
        // timeline event.
        if (liftOnly) {
            if (elapsedTicks >= ScanEncounterTimeline.PLAYER_LIFT_BEGIN_TICK
                    + ScanEncounterTimeline.PLAYER_LIFT_DURATION_TICKS
                    + ScanEncounterTimeline.LIFT_DEBUG_HOLD_TICKS) {
                complete();
            }
            return;
        }

        TheHollowEntity hollow = findHollow(player.m_284548_());
        // A missing actor or a failed m_6084_ check ends the encounter as ACTOR_MISSING before any
        // event for this tick fires.
        if (hollow == null || !hollow.m_6084_()) {
            DontLetItLearn.LOGGER.warn(
                    "Stopping SCAN encounter {} because its Hollow actor disappeared", instanceId());
            stop(EncounterStopReason.ACTOR_MISSING);
            return;
        }

        updateGlowRamp(hollow, elapsedTicks);
        // In aggressive mode the red flash starts at tick 230 - 8 = 222 and is told to last 20
        // ticks.
        if (mode == ScanMode.AGGRESSIVE && elapsedTicks
                == ScanEncounterTimeline.ENCOUNTER_END_TICK
                - ScanEncounterTimeline.AGGRESSIVE_RED_FLASH_LEAD_TICKS) {
            ModNetwork.sendToPlayer(player,
                    new ClientboundRedFlashPacket(
                            ScanEncounterTimeline.AGGRESSIVE_RED_FLASH_DURATION_TICKS));
        }
        // Each case fires only when elapsedTicks equals its constant: animation 20, camera 50,
        // focus 75, hum 80, light 90, peak 205, completion 230.
        switch (elapsedTicks) {
            case ScanEncounterTimeline.HUMAN_SCAN_ANIMATION_BEGIN_TICK ->
                    hollow.playHumanScanAnimation();
            case ScanEncounterTimeline.CAMERA_BEGIN_TICK -> ModNetwork.sendToPlayer(player,
                    ClientboundCameraControlPacket.begin(hollow.m_19879_(),
                            ScanEncounterTimeline.CAMERA_INTERPOLATION));
            case ScanEncounterTimeline.FOCUS_REACHED_TICK -> hooks.onScanFocusReached(this, player);
            case ScanEncounterTimeline.HUM_BEGIN_TICK -> hooks.onHumBegin(this, player);
            case ScanEncounterTimeline.LIGHT_BEGIN_TICK -> hooks.onLightBegin(this, player);
            case ScanEncounterTimeline.SCAN_PEAK_TICK -> hooks.onScanPeak(this, player);
            case ScanEncounterTimeline.ENCOUNTER_END_TICK -> complete();
            default -> {
            }
        }
    }

    @Override
    protected void onStop(@Nullable ServerPlayer player, EncounterStopReason reason) {
        // Each send is wrapped separately, so a failed packet still lets the later ones go out and
        // the gravity and actor cleanup run; the scan visual end carries whether the stop was a
        // normal completion.
        if (player != null) {
            sendCleanupPacket(player, ClientboundCameraControlPacket.end());
            sendCleanupPacket(player, ClientboundScriptedLiftPacket.end());
            sendCleanupPacket(player, ClientboundScanVisualPacket.end(
                    reason == EncounterStopReason.COMPLETED));
        }
        try {
            // Restores the gravity flag saved in onStart, then zeroes velocity and f_19789_.
            if (player != null && gravityChanged) {
                player.m_20242_(previousNoGravity);
                player.m_20256_(Vec3.f_82478_);
                player.f_19789_ = 0.0F;
            }
            // Runs even when the player is null, using the stored player id so the lock from
            // onStart is released.
            PlayerControlLockManager.unlock(player, playerId(), instanceId());
        } finally {
            // A transferred actor is only removed once the handoff was accepted
            if (hollowId != null && (!transferredActor || handoffCommitted)) {
                for (ServerLevel level : server().m_129785_()) {
                    if (level.m_8791_(hollowId) instanceof TheHollowEntity hollow) {
                        GlaresightLightManager.INSTANCE.unbind(hollow);
                        hollow.setEncounterActive(false);
                        hollow.m_146870_();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Null when no id is set, when no entity with that id is in this level, or when it is not a
     * Hollow.
     */
    private @Nullable TheHollowEntity findHollow(ServerLevel level) {
        if (hollowId == null) return null;
        return level.m_8791_(hollowId) instanceof TheHollowEntity hollow ? hollow : null;
    }

    /**
     * Offset comes from ScanLiftMotion using ticks since 40, the 50-tick duration and the measured
     * height; the anchor is the start position raised by that offset and is passed to the lock
     * manager every tick, including after the duration ends.
     */
    private void updatePlayerLift(ServerPlayer player, int elapsedTicks) {
        if (playerStartPosition == null || playerLiftHeight <= 0.0
                || elapsedTicks < ScanEncounterTimeline.PLAYER_LIFT_BEGIN_TICK) {
            return;
        }
        double offset = ScanLiftMotion.offset(
                elapsedTicks - ScanEncounterTimeline.PLAYER_LIFT_BEGIN_TICK,
                ScanEncounterTimeline.PLAYER_LIFT_DURATION_TICKS, playerLiftHeight);
        Vec3 anchor = playerStartPosition.m_82520_(0.0, offset, 0.0);
        PlayerControlLockManager.moveScripted(player, instanceId(), anchor);
    }

    /**
     * Glow starts at tick 90 and eases over 115 ticks with smoothstep 3p² - 2p³; at tick 147, p =
     * 57 / 115 ≈ 0.496 and the glow is ≈ 0.494, and it reaches 1 at tick 205. Aggressive mode
     * never drops below 0.72.
     */
    private void updateGlowRamp(TheHollowEntity hollow, int elapsedTicks) {
        if (elapsedTicks < ScanEncounterTimeline.LIGHT_BEGIN_TICK) return;
        float progress = Mth.m_14036_(
                (elapsedTicks - ScanEncounterTimeline.LIGHT_BEGIN_TICK)
                        / (float) ScanEncounterTimeline.LIGHT_RAMP_DURATION_TICKS,
                0.0F, 1.0F);
        float easedProgress = progress * progress * (3.0F - 2.0F * progress);
        hollow.setInteriorGlowIntensity(mode == ScanMode.AGGRESSIVE
                ? Math.max(ScanEncounterTimeline.AGGRESSIVE_INITIAL_GLOW, easedProgress)
                : easedProgress);
    }

    // Raises the player's box step by step and keeps the highest height without collision
    private double findSafeLiftHeight(ServerPlayer player, double requestedHeight) {
        AABB playerBounds = player.m_20191_();
        double safeHeight = 0.0;
        for (int step = 1; step <= PLAYER_LIFT_CLEARANCE_STEPS; step++) {
            // Example: requesting 3.0, step 45 tests a lift of 1.5.
            double lift = requestedHeight * step / PLAYER_LIFT_CLEARANCE_STEPS;
            // Stops at the first blocked step, so space above an obstruction is never used; if
            // step 1 is blocked, the result is 0.
            if (!player.m_284548_().m_45756_(player, playerBounds.m_82386_(0.0, lift, 0.0))) {
                break;
            }
            safeHeight = lift;
        }
        return safeHeight;
    }

    /**
     * Logs and swallows any exception from sending, so stop cleanup continues.
     */
    private void sendCleanupPacket(ServerPlayer player, Object packet) {
        try {
            ModNetwork.sendToPlayer(player, packet);
        } catch (Exception exception) {
            DontLetItLearn.LOGGER.error(
                    "[PlayerScan] Failed to send cleanup packet for encounter {}",
                    instanceId(), exception);
        }
    }
}
