/*
 * Keeps at most one encounter instance per player, keyed by player UUID, and is the entry point
 * for starting, ticking, stopping and handing off encounters. Each tryStart method checks the
 * player and any unfinished encounter, runs that family's preparation, maps failures to a result
 * value and then calls start(), which creates the instance, sets its origin, registers it and
 * starts it. tick() advances every instance and drops finished ones. It then runs the player-scan
 * handoffs queued during that pass, each replacing a running source encounter with an aggressive
 * scan for the same player.
 */
package com.calrozo.dontletitlearn.engine.encounter;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.engine.control.PlayerControlLockManager;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanEncounter;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanEncounterInstance;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanPreparation;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanStartResult;
import com.calrozo.dontletitlearn.engine.encounter.observation.DistantObservationEncounter;
import com.calrozo.dontletitlearn.engine.encounter.observation.DistantObservationPreparation;
import com.calrozo.dontletitlearn.engine.encounter.observation.DistantObservationStartResult;
import com.calrozo.dontletitlearn.engine.encounter.predictive.PredictiveObservationEncounter;
import com.calrozo.dontletitlearn.engine.encounter.predictive.PredictiveObservationPreparation;
import com.calrozo.dontletitlearn.engine.encounter.scan.PlayerScanHandoffSource;
import com.calrozo.dontletitlearn.engine.encounter.scan.ScanEncounter;
import com.calrozo.dontletitlearn.engine.encounter.scan.ScanEncounterHooks;
import com.calrozo.dontletitlearn.engine.encounter.scan.ScanEncounterInstance;
import com.calrozo.dontletitlearn.engine.encounter.scan.ScanMode;
import com.calrozo.dontletitlearn.engine.encounter.window.WindowObservationEncounter;
import com.calrozo.dontletitlearn.engine.encounter.window.WindowObservationPreparation;
import com.calrozo.dontletitlearn.engine.encounter.window.WindowObservationStartResult;
import com.calrozo.dontletitlearn.engine.glaresight.light.GlaresightLightManager;
import com.calrozo.dontletitlearn.engine.mind.HollowMindReason;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side engine authority for encounters. There is one active encounter per player.
 */
public final class EncounterManager {

    public static final EncounterManager INSTANCE = new EncounterManager();

    /**
     * Can still hold an instance that reached FINISHED until the next tick() removes it, which is
     * why the checks below test state != FINISHED and not only null.
     */
    private final Map<UUID, EncounterInstance> activeByPlayer = new HashMap<>();
    /**
     * At most one queued handoff per player; a later request for the same player replaces the
     * earlier one.
     */
    private final Map<UUID, PendingPlayerScanHandoff> pendingPlayerScanHandoffs =
            new HashMap<>();

    private record PendingPlayerScanHandoff(EncounterInstance source, UUID hollowId, Vec3 spawn) {
    }

    private EncounterManager() {
    }

    public boolean startScan(ServerPlayer target) {
        return startScan(target, ScanMode.NORMAL);
    }

    public boolean startScan(ServerPlayer target, ScanMode mode) {
        return startScan(target, mode, EncounterOrigin.MANUAL_DEBUG);
    }

    public boolean startScan(ServerPlayer target, ScanMode mode, EncounterOrigin origin) {
        // AGGRESSIVE selects the aggressive scan factory; every other mode uses the default one.
        Encounter encounter = mode == ScanMode.AGGRESSIVE
                ? ScanEncounter.AGGRESSIVE : ScanEncounter.INSTANCE;
        return start(target, encounter, origin);
    }

    /**
     * Starts a predictive observation from an already prepared attempt. A selection that is not
     * allowed for the given origin is rejected with its live reason.
     */
    public HollowMindReason tryStartPredictiveObservation(
            ServerPlayer target, EncounterOrigin origin, PredictiveObservationPreparation.Attempt attempt) {
        if (target == null || !target.m_6084_() || target.m_213877_() || target.m_5833_()) {
            return HollowMindReason.INVALID_PLAYER;
        }
        // Checked before the active-encounter and attempt checks, so a disallowed selection
        // reports its own reason even while another encounter runs; valueOf throws
        // IllegalArgumentException if that reason string names no HollowMindReason constant.
        if (attempt.selection() != null && !attempt.selection().allowedFor(origin)) {
            DontLetItLearn.LOGGER.warn("[PredictiveObservation] Rejected debug snapshot for origin={} player={}",
                    origin, target.m_20148_());
            return HollowMindReason.valueOf(attempt.selection().live().reason());
        }
        EncounterInstance existing = activeFor(target.m_20148_());
        if (existing != null && existing.state() != EncounterState.FINISHED) {
            return HollowMindReason.ACTIVE_ENCOUNTER;
        }
        // A failed attempt's reason is returned only once the player is free, so ACTIVE_ENCOUNTER
        // takes priority over it.
        if (!attempt.success()) {
            return attempt.reason();
        }
        return start(target, new PredictiveObservationEncounter(attempt.preparation()), origin)
                ? HollowMindReason.PREDICTIVE_OBSERVATION_SELECTED
                : HollowMindReason.START_FAILED;
    }

    public boolean startLiftDebug(ServerPlayer target) {
        return start(target, ScanEncounter.LIFT_DEBUG);
    }

    public boolean startBuildingScan(ServerPlayer target) {
        return tryStartBuildingScan(target) == BuildingScanStartResult.SUCCESS;
    }

    public BuildingScanStartResult tryStartBuildingScan(ServerPlayer target) {
        // Accepts every preparation, so only a preparation failure or a start failure can block a
        // manual building scan.
        return tryStartBuildingScan(target, EncounterOrigin.MANUAL_DEBUG, prepared -> true);
    }

    public BuildingScanStartResult tryStartBuildingScan(
            ServerPlayer target, EncounterOrigin origin, Predicate<BuildingScanPreparation> interestCheck) {
        if (target == null || !target.m_6084_() || target.m_213877_() || target.m_5833_()) {
            return BuildingScanStartResult.INVALID_PLAYER;
        }
        EncounterInstance active = activeFor(target.m_20148_());
        if (active != null && active.state() != EncounterState.FINISHED) {
            return BuildingScanStartResult.CONFLICTING_ENCOUNTER;
        }
        try {
            BuildingScanPreparation.Attempt attempt = BuildingScanPreparation.prepare(target);
            if (attempt.result() != BuildingScanStartResult.SUCCESS) {
                return attempt.result();
            }
            // The caller's predicate can still decline a successful preparation, in which case no
            // instance is created.
            if (!interestCheck.test(attempt.preparation())) {
                return BuildingScanStartResult.DECLINED;
            }
            return start(target, BuildingScanEncounter.prepared(attempt.preparation()), origin)
                    ? BuildingScanStartResult.SUCCESS
                    : BuildingScanStartResult.OTHER_FAILURE;
        } catch (RuntimeException exception) {
            // A RuntimeException from preparing, from the predicate or from start() maps to
            // OTHER_FAILURE.
            DontLetItLearn.LOGGER.warn("[BuildingScan] Preparation failed for {}",
                    target.m_20148_(), exception);
            return BuildingScanStartResult.OTHER_FAILURE;
        }
    }

    public DistantObservationStartResult tryStartDistantObservation(
            ServerPlayer target, EncounterOrigin origin) {
        return tryStartDistantObservation(target, origin, prepared -> {
        });
    }

    /**
     * The callback receives a successful preparation before the encounter is started.
     */
    public DistantObservationStartResult tryStartDistantObservation(
            ServerPlayer target, EncounterOrigin origin, Consumer<DistantObservationPreparation> preparedCallback) {
        if (target == null || !target.m_6084_() || target.m_213877_() || target.m_5833_()) {
            return DistantObservationStartResult.INVALID_PLAYER;
        }
        EncounterInstance active = activeFor(target.m_20148_());
        if (active != null && active.state() != EncounterState.FINISHED) {
            return DistantObservationStartResult.CONFLICTING_ENCOUNTER;
        }
        try {
            DistantObservationPreparation.Attempt attempt = DistantObservationPreparation.tryPrepare(target);
            if (attempt.result() != DistantObservationStartResult.SUCCESS) {
                return attempt.result();
            }
            // Called only for a successful preparation and before start(); if it throws, the catch
            // below returns OTHER_FAILURE and nothing is started.
            preparedCallback.accept(attempt.preparation());
            return start(target, new DistantObservationEncounter(attempt.preparation()), origin)
                    ? DistantObservationStartResult.SUCCESS
                    : DistantObservationStartResult.OTHER_FAILURE;
        } catch (RuntimeException failure) {
            DontLetItLearn.LOGGER.warn("[DistantObservation] Preparation/start failed player={}",
                    target.m_20148_(), failure);
            return DistantObservationStartResult.OTHER_FAILURE;
        }
    }

    /**
     * The callback receives every preparation attempt, including failed ones, before startup.
     */
    public WindowObservationStartResult tryStartWindowObservation(
            ServerPlayer target, EncounterOrigin origin,
            Consumer<WindowObservationPreparation.Attempt> callback) {
        if (target == null || !target.m_6084_() || target.m_213877_() || target.m_5833_()) {
            return WindowObservationStartResult.INVALID_PLAYER;
        }
        EncounterInstance active = activeFor(target.m_20148_());
        if (active != null && active.state() != EncounterState.FINISHED) {
            return WindowObservationStartResult.CONFLICTING_ENCOUNTER;
        }
        try {
            WindowObservationPreparation.Attempt attempt = WindowObservationPreparation
                    .tryPrepare(target, origin == EncounterOrigin.MANUAL_DEBUG);
            // Unlike the distant-observation path, this callback also receives failed attempts,
            // before their result is returned.
            callback.accept(attempt);
            if (attempt.result() != WindowObservationStartResult.SUCCESS) {
                return attempt.result();
            }
            return start(target, new WindowObservationEncounter(attempt.preparation()), origin)
                    ? attempt.result()
                    : WindowObservationStartResult.OTHER_FAILURE;
        } catch (RuntimeException failure) {
            DontLetItLearn.LOGGER.warn("[WindowObservation] Preparation/start failed player={}",
                    target.m_20148_(), failure);
            return WindowObservationStartResult.OTHER_FAILURE;
        }
    }

    /**
     * Returns null when nothing is registered, or possibly a FINISHED instance that tick() has not
     * yet removed.
     */
    public EncounterInstance activeFor(UUID playerId) {
        return activeByPlayer.get(playerId);
    }

    public BuildingScanEncounterInstance activeBuildingScan(UUID playerId) {
        EncounterInstance active = activeByPlayer.get(playerId);
        // Null when nothing is registered or the registered instance belongs to another family.
        return active instanceof BuildingScanEncounterInstance building ? building : null;
    }

    public boolean start(ServerPlayer target, Encounter encounter) {
        return start(target, encounter, EncounterOrigin.MANUAL_DEBUG);
    }

    public boolean start(ServerPlayer target, Encounter encounter, EncounterOrigin origin) {
        EncounterInstance existing = activeByPlayer.get(target.m_20148_());
        // A FINISHED leftover does not block a start; the put below simply replaces it.
        if (existing != null && existing.state() != EncounterState.FINISHED) {
            DontLetItLearn.LOGGER.warn("Refusing to start {} for {}; {} is already active",
                    encounter.type(), target.m_36316_().getName(), existing.type());
            return false;
        }

        EncounterInstance instance = encounter.create(target);
        // Has to come before instance.start(), because setOrigin throws once the state leaves
        // STARTING.
        instance.setOrigin(origin);
        // Registered before start() so that code running in its hooks can find it through
        // activeFor and pass the identity check in requestPlayerScanHandoff.
        activeByPlayer.put(target.m_20148_(), instance);
        if (!instance.start()) {
            // The two-argument remove deletes the entry only if it still maps to this instance;
            // the instance has already finished itself inside start().
            activeByPlayer.remove(target.m_20148_(), instance);
            return false;
        }
        return true;
    }

    public boolean stop(ServerPlayer target, EncounterStopReason reason) {
        return stop(target.m_20148_(), reason);
    }

    public boolean stop(UUID playerId, EncounterStopReason reason) {
        // The queued handoff is dropped first, so the end of tick() does not act on it.
        pendingPlayerScanHandoffs.remove(playerId);
        // Removed before stopping, so the map no longer lists the instance while its stop hooks
        // run; the method returns true even if the instance had already finished.
        EncounterInstance instance = activeByPlayer.remove(playerId);
        if (instance == null) {
            return false;
        }
        instance.stop(reason);
        return true;
    }

    public void tick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, EncounterInstance>> iterator =
                activeByPlayer.entrySet().iterator();
        while (iterator.hasNext()) {
            EncounterInstance instance = iterator.next().getValue();
            // An instance can stop itself during its tick; removing it through the iterator avoids
            // a ConcurrentModificationException.
            instance.tick();
            if (instance.state() == EncounterState.FINISHED) {
                iterator.remove();
            }
        }
        if (!pendingPlayerScanHandoffs.isEmpty()) {
            // Handoffs run only after the loop, so they never change activeByPlayer while it is
            // being iterated; because the queue is copied and then cleared, requests made while
            // these run wait for the next tick.
            Map<UUID, PendingPlayerScanHandoff> pending = Map.copyOf(pendingPlayerScanHandoffs);
            pendingPlayerScanHandoffs.clear();
            pending.forEach(this::performPlayerScanHandoff);
        }
    }

    public void requestBuildingHandoff(
            BuildingScanEncounterInstance source, UUID hollowId, Vec3 spawn) {
        requestPlayerScanHandoff(source, hollowId, spawn);
    }

    public void requestPlayerScanHandoff(
            EncounterInstance source, UUID hollowId, Vec3 spawn) {
        // Ignored unless the source can hand off and is still the exact instance registered for
        // its player.
        if (!(source instanceof PlayerScanHandoffSource)
                || activeByPlayer.get(source.playerId()) != source) {
            return;
        }
        pendingPlayerScanHandoffs.put(source.playerId(),
                new PendingPlayerScanHandoff(source, hollowId, spawn));
    }

    private void performPlayerScanHandoff(
            UUID playerId, PendingPlayerScanHandoff handoff) {
        EncounterInstance source = handoff.source();
        PlayerScanHandoffSource controls = (PlayerScanHandoffSource) source;
        ServerPlayer player = controls.serverPlayer();
        // Checked again because the source may have stopped or been replaced between the request
        // and the end of the tick.
        if (activeByPlayer.get(playerId) != source
                || player == null || source.state() != EncounterState.ACTIVE) {
            return;
        }
        // The actor has to exist, pass its check and carry the requested hollow UUID; otherwise
        // the source stops with ACTOR_MISSING and stays in the map until a later tick drops it.
        if (controls.actor() == null
                || !controls.actor().m_6084_()
                || !controls.actor().m_20148_().equals(handoff.hollowId())) {
            source.stop(EncounterStopReason.ACTOR_MISSING);
            return;
        }
        DontLetItLearn.LOGGER.debug("PlayerScan handoff starting for {}", playerId);
        GlaresightLightManager.INSTANCE.clearLightsNow(player.m_284548_(), handoff.hollowId());

        // The new scan is aggressive, has no hooks, and reuses the requested hollow UUID and spawn
        // position.
        ScanEncounterInstance next = new ScanEncounterInstance(player,
                ScanMode.AGGRESSIVE, false, ScanEncounterHooks.NONE, handoff.hollowId(),
                handoff.spawn());
        // origin() already applies the debug-test mark, so a debug source hands MANUAL_DEBUG to
        // its successor.
        next.setOrigin(source.origin());
        next.setMemoryBuildingId(source.buildingMemoryId());
        // Unlike start(), the new scan is not registered while it starts; on failure the source
        // stays active and registered and uses its flash-exit fallback.
        if (!next.start()) {
            DontLetItLearn.LOGGER.warn("PlayerScan handoff failed; using FLASH_EXIT for {}", playerId);
            controls.fallbackFlashExit();
            return;
        }
        // The new scan accepts the handoff, then the source stops with HANDOFF, then the map entry
        // is swapped, so the player always has a registered encounter throughout this method.
        next.acceptHandoff();
        source.stop(EncounterStopReason.HANDOFF);
        activeByPlayer.put(playerId, next);
        DontLetItLearn.LOGGER.debug("PlayerScan handoff completed for {}", playerId);
    }

    public void stopAll(MinecraftServer server, EncounterStopReason reason) {
        // Pending handoffs are cleared first, so none runs against instances stopped here.
        pendingPlayerScanHandoffs.clear();
        for (EncounterInstance instance : activeByPlayer.values()) {
            instance.stop(reason);
        }
        activeByPlayer.clear();
        PlayerControlLockManager.clear();
    }
}
