/*
 * Runs a scripted sighting in which a Hollow entity is spawned at a prepared position and watches
 * one player until a timeline ends it. onStart spawns the actor and keeps only its UUID, so every
 * later step finds it again through actor(). Each onTick runs the subclass hook
 * beforeObservationTick, then checks context and line of sight, feeds the attention tracker and
 * timeline, and records memory events the first time the noticed or warning phases appear. Exits
 * go through the timeline's EXITING phase. When the timeline reaches FINISHED the instance stops
 * with exitReason, and onStop removes the actor unless the stop is a handoff.
 */
package com.calrozo.dontletitlearn.engine.encounter.observation;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.engine.encounter.EncounterInstance;
import com.calrozo.dontletitlearn.engine.encounter.EncounterStopReason;
import com.calrozo.dontletitlearn.engine.encounter.building.PlayerAttentionTracker;
import com.calrozo.dontletitlearn.engine.encounter.scan.ScanMode;
import com.calrozo.dontletitlearn.engine.glaresight.light.GlaresightLightManager;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;
import com.calrozo.dontletitlearn.registry.ModEntities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public abstract class PassiveObservationInstance extends EncounterInstance {
    private final Vec3 spawn;
    private final String logName;
    protected final ObservationTimeline timeline;
    private final PlayerAttentionTracker attention = new PlayerAttentionTracker(ObservationConfig.ATTENTION);
    protected ServerLevel level;
    /**
     * Only the UUID is kept, and actor() looks the entity up each time, so a removed actor shows
     * up as null rather than as a stale reference.
     */
    private UUID actorId;
    /**
     * Counts consecutive ticks without sight and goes back to 0 on any tick with sight.
     */
    private int obstructedTicks;
    /**
     * noticed and warning latch, so the matching memory calls fire at most once per instance even
     * if the timeline moves from WARNING back to OBSERVING and returns.
     */
    private boolean noticed;
    private boolean warning;
    @Nullable
    private Float faceIntensityOverride;
    /**
     * Reason given to stop() once the timeline reaches FINISHED; it stays COMPLETED unless an exit
     * path sets it.
     */
    protected EncounterStopReason exitReason = EncounterStopReason.COMPLETED;

    protected PassiveObservationInstance(ServerPlayer player, Vec3 spawn, int durationTicks, String logName) {
        this(player, spawn, durationTicks, logName, false);
    }

    protected PassiveObservationInstance(
            ServerPlayer player,
            Vec3 spawn,
            int durationTicks,
            String logName,
            boolean reactionsEnabled) {
        super(player);
        this.spawn = spawn;
        this.logName = logName;
        timeline = new ObservationTimeline(durationTicks, reactionsEnabled);
    }

    protected abstract boolean hasSight(ServerPlayer player, TheHollowEntity hollow);
    protected abstract void validateContext(ServerPlayer player, TheHollowEntity hollow);

    /**
     * Starts a non-reaction exit only if one is not already under way, so the first recorded
     * reason wins and repeat calls on later ticks neither overwrite it nor restart the exit.
     */
    protected final void quietExit(EncounterStopReason reason) {
        if (timeline.phase() != DistantObservationPhase.EXITING) {
            exitReason = reason;
            timeline.beginExit(false);
            DontLetItLearn.LOGGER.debug("[{}] Ending encounter={} reason={}",
                    logName,
                    instanceId(),
                    reason);
        }
    }

    public final double attention() {
        return attention.value();
    }

    public DistantObservationPhase phase() {
        return timeline.phase();
    }

    /**
     * Returns false with nothing changed when there is no actor or the encounter is exiting or
     * finished. Otherwise it applies the glow at once rather than on the next tick, and a null
     * intensity turns face diagnostics off.
     */
    public boolean setFaceIntensityOverride(@Nullable Float intensity) {
        TheHollowEntity hollow = actor();
        if (hollow == null
                || timeline.phase() == DistantObservationPhase.EXITING
                || timeline.phase() == DistantObservationPhase.FINISHED) {
            return false;
        }

        faceIntensityOverride = intensity;
        hollow.setInteriorGlowDebugEnabled(false);
        hollow.setFaceEmissiveDiagnosticsEnabled(intensity != null);
        hollow.setInteriorGlowIntensity(timeline.faceIntensity(faceIntensityOverride));
        DontLetItLearn.LOGGER.debug(
                "[" + logName + "][Face] encounter={} actor={} override={} syncedTarget={} worldLight={}",
                instanceId(),
                hollow.m_20148_(),
                intensity,
                hollow.getInteriorGlowIntensity(),
                hollow.isEnvironmentalLightEnabled());
        return true;
    }

    protected Vec3 initialFacingPoint(ServerPlayer player) {
        return player.m_20182_();
    }

    @Nullable
    protected Vec3 initialLookTarget(ServerPlayer player) {
        return player.m_146892_();
    }

    /**
     * Hook run every tick after the actor checks. Returning false skips the rest of the base tick
     * for that tick, including the FINISHED check.
     */
    protected boolean beforeObservationTick(ServerPlayer player, TheHollowEntity hollow, int elapsedTicks) {
        return true;
    }

    protected void afterObservationTick(ServerPlayer player, TheHollowEntity hollow) {
    }

    /**
     * Adjusts the attention tracker and the timeline together so that the two stay in step.
     */
    protected final void rearmAttention() {
        attention.reduceTo(ObservationConfig.NOTICED_THRESHOLD);
        timeline.rearmAfterNothing();
    }

    @Override
    protected void onStart(ServerPlayer player) {
        level = player.m_284548_();
        // The spawn was chosen before construction, so it is checked again here, and a failure
        // throws instead of spawning.
        if (!DistantObservationPreparation.safe(level, spawn)) {
            throw new IllegalStateException("Prepared observation position is no longer safe");
        }

        TheHollowEntity hollow = ModEntities.THE_HOLLOW.get().m_20615_(level);
        if (hollow == null) {
            throw new IllegalStateException("Could not create observation actor");
        }

        actorId = hollow.m_20148_();
        Vec3 toward = initialFacingPoint(player).m_82546_(spawn);
        // Yaw aims the actor at initialFacingPoint. An offset with f_82479_ = 0 and f_82481_ = 1
        // gives atan2(0, 1) = 0 degrees, and one with f_82479_ = 1 and f_82481_ = 0 gives
        // atan2(-1, 0) = -90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-toward.f_82479_, toward.f_82481_));
        hollow.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, yaw, 0f);
        hollow.f_20883_ = yaw;
        hollow.f_20885_ = yaw;

        PassiveObservationActor.configure(hollow);
        hollow.setScriptedLookPosition(initialLookTarget(player), ObservationConfig.HEAD_TURN_DEGREES_PER_TICK);
        // If the level rejects the entity the start fails, and timeline.spawned runs only after a
        // successful add.
        if (!level.m_7967_(hollow)) {
            throw new IllegalStateException("Observation actor spawn was rejected");
        }

        timeline.spawned();
        DontLetItLearn.LOGGER.debug(
                "[" + logName + "] Started encounter={} origin={} distance={} durationTicks={}",
                instanceId(),
                origin(),
                spawn.m_82554_(player.m_20182_()),
                timeline.durationTicks());
    }

    @Override
    protected void onTick(ServerPlayer player, int elapsedTicks) {
        TheHollowEntity hollow = actor();
        // Both checks stop with ACTOR_MISSING: when the actor cannot be found, fails m_6084_, or
        // its block position fails level.m_46805_.
        if (hollow == null || !hollow.m_6084_()) {
            stop(EncounterStopReason.ACTOR_MISSING);
            return;
        }
        if (!level.m_46805_(hollow.m_20183_())) {
            stop(EncounterStopReason.ACTOR_MISSING);
            return;
        }
        hollow.m_20256_(Vec3.f_82478_);
        if (!beforeObservationTick(player, hollow, elapsedTicks)) {
            return;
        }
        // Look tracking, context checks and the line-of-sight countdown run only before an exit
        // has started.
        if (timeline.phase() != DistantObservationPhase.EXITING) {
            hollow.setScriptedLookPosition(player.m_146892_(), ObservationConfig.HEAD_TURN_DEGREES_PER_TICK);
            validateContext(player, hollow);
            // Checked again because validateContext may have called quietExit.
            if (timeline.phase() != DistantObservationPhase.EXITING) {
                boolean sight = hasSight(player, hollow);
                obstructedTicks = sight ? 0 : obstructedTicks + 1;
                // With a grace of N ticks, sight lost for N ticks in a row starts the exit, and a
                // single tick with sight resets the count.
                if (obstructedTicks >= ObservationConfig.LOS_GRACE_TICKS) {
                    memory().observationExit(true, false);
                    exitReason = EncounterStopReason.LINE_OF_SIGHT_LOST;
                    timeline.beginExit(false);
                    DontLetItLearn.LOGGER.debug("[" + logName + "] Ending: line of sight lost encounter={}", instanceId());
                }
            }
        }

        // Computed even while exiting, so attention and the timeline keep ticking until FINISHED.
        // hasSight is evaluated again here, apart from the countdown above.
        boolean looking = hasSight(player, hollow) && attention.lookAligned(player, hollow);
        double value = attention.tick(looking);
        DistantObservationPhase before = timeline.phase();
        timeline.tick(looking, value);
        if (timeline.phase() == DistantObservationPhase.PLAYER_NOTICED && !noticed) {
            noticed = true;
            memory().notice();
            memory().sustainedAttention();
            DontLetItLearn.LOGGER.debug("[" + logName + "] Player noticed Hollow encounter={}", instanceId());
        }
        if (timeline.phase() == DistantObservationPhase.WARNING && !warning) {
            warning = true;
            memory().warn();
            DontLetItLearn.LOGGER.debug("[" + logName + "] Warning triggered encounter={}", instanceId());
        }
        if (before == DistantObservationPhase.WARNING && timeline.phase() == DistantObservationPhase.OBSERVING) {
            DontLetItLearn.LOGGER.debug("[" + logName + "] Player looked away; resuming encounter={}", instanceId());
        }
        // Scan mode and glow are rewritten on every tick from the timeline, so values that hooks
        // set earlier in the tick are replaced here.
        hollow.setScanMode(timeline.red() ? ScanMode.AGGRESSIVE : ScanMode.NORMAL);
        hollow.setInteriorGlowIntensity(timeline.faceIntensity(faceIntensityOverride));
        afterObservationTick(player, hollow);
        if (timeline.phase() == DistantObservationPhase.FINISHED) {
            stop(exitReason);
        }
    }

    @Nullable
    public final TheHollowEntity actor() {
        // Null before onStart sets level and actorId, when the UUID no longer resolves, or when it
        // resolves to an entity that is not a TheHollowEntity.
        return level != null && actorId != null
                && level.m_8791_(actorId) instanceof TheHollowEntity hollow ? hollow : null;
    }

    @Override
    protected void onStop(@Nullable ServerPlayer player, EncounterStopReason reason) {
        // A handoff only marks the timeline finished. The actor is left in the world with its
        // state untouched.
        if (reason == EncounterStopReason.HANDOFF) {
            timeline.finished();
            return;
        }
        TheHollowEntity hollow = actor();
        // Cleanup resets the actor's look, glow, diagnostics, light binding and encounter flag
        // before the final m_146870_ call.
        if (hollow != null) {
            hollow.stopApproachAnimation();
            hollow.m_6842_(false);
            faceIntensityOverride = null;
            hollow.setFaceEmissiveDiagnosticsEnabled(false);
            hollow.setInteriorGlowIntensity(0f);
            hollow.setScriptedLookPosition(null, ObservationConfig.HEAD_TURN_DEGREES_PER_TICK);
            GlaresightLightManager.INSTANCE.unbind(hollow);
            hollow.setEncounterActive(false);
            hollow.m_146870_();
        }
        timeline.finished();
        DontLetItLearn.LOGGER.debug(
                "[" + logName + "] Ended encounter={} reason={} noticed={} warning={}",
                instanceId(),
                reason,
                noticed,
                warning);
    }
}
