/*
 * Drives one encounter for one player through STARTING, ACTIVE, ENDING and FINISHED, calling
 * subclass hooks at each step and turning any hook exception into an ERROR stop. The player object
 * is never kept: each step looks it up again by the captured UUID, so a missing player ends the
 * instance. start() runs onStart, then opens a memory session and calls onMemoryStarted. tick()
 * ends the instance on a missing player, the PLAYER_DIED check or a dimension change before
 * calling onTick. stop() runs its hooks at most once and closes the memory session whenever one
 * was opened.
 */
package com.calrozo.dontletitlearn.engine.encounter;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.engine.mind.EncounterMemorySession;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Generic engine-owned instance lifecycle. Minecraft-facing side effects are delegated
 * to subclasses through the lifecycle hooks.
 */
public abstract class EncounterInstance {

    /**
     * A random id per object; it is given to the memory session and appears in every log line.
     */
    private final UUID instanceId = UUID.randomUUID();
    private final MinecraftServer server;
    private final UUID playerId;
    private final ResourceKey<Level> startingDimension;

    private EncounterState state = EncounterState.STARTING;
    private int elapsedTicks;
    @Nullable
    private EncounterStopReason stopReason;
    /**
     * Defaults to MANUAL_DEBUG; EncounterManager.start overwrites it through setOrigin before
     * calling start().
     */
    private EncounterOrigin origin = EncounterOrigin.MANUAL_DEBUG;
    private boolean debugTest;
    /**
     * Null until start() gets past onStart, and stays null if onStart throws or the player is
     * missing.
     */
    private EncounterMemorySession memory;
    private UUID memoryBuildingId;

    public final EncounterOrigin origin() {
        // A debug-test mark overrides any origin set, so a test started as AUTONOMOUS still
        // reports MANUAL_DEBUG.
        return debugTest ? EncounterOrigin.MANUAL_DEBUG : origin;
    }

    /**
     * Before start this only changes what origin() returns, which is then handed to the memory
     * session; after start it also tells the live session to stop recording.
     */
    protected final void markDebugTest() {
        this.debugTest = true;
        if (memory != null) {
            memory.suppressFurtherRecording();
        }
    }

    public final void setOrigin(EncounterOrigin origin) {
        // The origin is frozen once start() leaves STARTING, because start() passes it to the
        // memory session.
        if (state != EncounterState.STARTING) {
            throw new IllegalStateException("Origin must be set before start");
        }
        this.origin = Objects.requireNonNull(origin);
    }

    public final void setMemoryBuildingId(UUID buildingMemoryId) {
        this.memoryBuildingId = buildingMemoryId;
    }

    public UUID buildingMemoryId() {
        return memoryBuildingId;
    }

    protected final EncounterMemorySession memory() {
        return memory;
    }

    /**
     * Only the server, the player's UUID and the starting dimension key are captured; getPlayer()
     * looks the player up again on every call.
     */
    protected EncounterInstance(ServerPlayer target) {
        this.server = target.f_8924_;
        this.playerId = target.m_20148_();
        this.startingDimension = target.m_9236_().m_46472_();
    }

    public abstract EncounterType type();

    public final boolean start() {
        ServerPlayer target = getPlayer();
        // A player who is already gone finishes the instance without calling any hook and without
        // setting stopReason.
        if (target == null) {
            state = EncounterState.FINISHED;
            return false;
        }
        try {
            // onStart runs while the state is still STARTING, so if it throws, stop(ERROR) below
            // still proceeds and calls onStop with no memory session open.
            onStart(target);
            state = EncounterState.ACTIVE;
            memory = EncounterMemorySession.start(target, instanceId, type(),
                    origin(), buildingMemoryId());
            onMemoryStarted();
            DontLetItLearn.LOGGER.debug("[HollowEngine] Started {} encounter {} for {}",
                    type(), instanceId, target.m_36316_().getName());
            return true;
        } catch (Exception exception) {
            DontLetItLearn.LOGGER.error("[HollowEngine] Failed to start {} encounter {} for {}",
                    type(), instanceId, target.m_36316_().getName(), exception);
            stop(EncounterStopReason.ERROR);
            return false;
        }
    }

    public final void tick() {
        if (state != EncounterState.ACTIVE) {
            return;
        }
        ServerPlayer target = getPlayer();
        if (target == null) {
            stop(EncounterStopReason.PLAYER_DISCONNECTED);
            return;
        }
        if (target.m_21224_()) {
            stop(EncounterStopReason.PLAYER_DIED);
            return;
        }
        // Any dimension key other than the one captured at construction ends the instance.
        if (target.m_9236_().m_46472_() != startingDimension) {
            stop(EncounterStopReason.PLAYER_CHANGED_DIMENSION);
            return;
        }
        try {
            // Incremented before the hook, so the first onTick call receives 1.
            elapsedTicks++;
            onTick(target, elapsedTicks);
        } catch (Exception exception) {
            DontLetItLearn.LOGGER.error("[HollowEngine] Error while ticking {} encounter {}",
                    type(), instanceId, exception);
            stop(EncounterStopReason.ERROR);
        }
    }

    public final void stop(EncounterStopReason reason) {
        // Repeat calls, including one made from inside onStop, return here, so the stop hooks run
        // at most once per instance.
        if (state == EncounterState.ENDING || state == EncounterState.FINISHED) {
            return;
        }
        state = EncounterState.ENDING;
        stopReason = reason;
        ServerPlayer target = getPlayer();
        try {
            // target is null when the player can no longer be found, so onStop has to handle null.
            onStop(target, reason);
            // Runs only when onStop returned normally.
            onStoppedSuccessfully(reason);
        } catch (Exception exception) {
            // The recorded and logged reason becomes ERROR, replacing the reason passed in.
            stopReason = EncounterStopReason.ERROR;
            DontLetItLearn.LOGGER.error("[HollowEngine] Error while stopping {} encounter {}",
                    type(), instanceId, exception);
        } finally {
            // Set whether or not a hook threw, so the manager's tick loop can drop the instance.
            state = EncounterState.FINISHED;
            if (memory != null) {
                memory.finish(server.m_129783_().m_46467_(), stopReason);
            }
            DontLetItLearn.LOGGER.debug("[HollowEngine] Ended {} encounter {} for player {}: {}",
                    type(), instanceId, playerId, stopReason);
        }
    }

    protected void onMemoryStarted() {
    }

    protected abstract void onStart(ServerPlayer target);

    protected abstract void onTick(ServerPlayer target, int elapsedTicks);

    protected abstract void onStop(@Nullable ServerPlayer target, EncounterStopReason reason);

    protected void onStoppedSuccessfully(EncounterStopReason reason) {
    }

    protected final void complete() {
        stop(EncounterStopReason.COMPLETED);
    }

    protected final MinecraftServer server() {
        return server;
    }

    public final UUID instanceId() {
        return instanceId;
    }

    public final UUID playerId() {
        return playerId;
    }

    public final EncounterState state() {
        return state;
    }

    @Nullable
    public final EncounterStopReason stopReason() {
        return stopReason;
    }

    public final int elapsedTicks() {
        return elapsedTicks;
    }

    @Nullable
    protected final ServerPlayer getPlayer() {
        // Null whenever the server has no player with this UUID.
        return server.m_6846_().m_11259_(playerId);
    }
}
