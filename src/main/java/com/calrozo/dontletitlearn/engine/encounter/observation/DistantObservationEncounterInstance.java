/*
 * Runs one distant observation on top of PassiveObservationInstance and adds reactions to it. On
 * each tick the ObservationReactionController gets the first turn. Once the timeline is in
 * REACTING, afterObservationTick picks a BuildingScanReaction from player memory, or a forced one,
 * records it and hands it to the controller. The instance also acts as a scan handoff source,
 * falling back to a flash exit when the handoff fails, and lets the controller clean up before the
 * base stop logic runs.
 */
package com.calrozo.dontletitlearn.engine.encounter.observation;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.engine.encounter.EncounterState;
import com.calrozo.dontletitlearn.engine.encounter.EncounterStopReason;
import com.calrozo.dontletitlearn.engine.encounter.EncounterType;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanReaction;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanReactionResolver;
import com.calrozo.dontletitlearn.engine.encounter.building.PlayerAttentionTracker;
import com.calrozo.dontletitlearn.engine.encounter.scan.PlayerScanHandoffSource;
import com.calrozo.dontletitlearn.engine.mind.HollowMindData;
import com.calrozo.dontletitlearn.engine.mind.PlayerMemory;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/** Passive first contact with the same reaction vocabulary used by building-scan encounters. */
public final class DistantObservationEncounterInstance extends PassiveObservationInstance implements PlayerScanHandoffSource {
    /**
     * Created with this instance, so the controller can reach the package-private hooks below.
     */
    private final ObservationReactionController reactions = new ObservationReactionController(this);
    /**
     * Set by forceReaction and used once: afterObservationTick takes it in place of the resolver
     * and then clears it, so later selections resolve normally.
     */
    @Nullable
    private BuildingScanReaction forcedReaction;
    /**
     * Counts every selection, forced or resolved, and is read through reactionSelections.
     */
    private int reactionSelections;

    public DistantObservationEncounterInstance(ServerPlayer player, DistantObservationPreparation preparation) {
        super(player, preparation.position(), preparation.durationTicks(), "DistantObservation", true);
    }

    @Override
    public EncounterType type() {
        return EncounterType.DISTANT_OBSERVATION;
    }

    @Override
    protected boolean hasSight(ServerPlayer player, TheHollowEntity hollow) {
        return PlayerAttentionTracker.hasClearSight(level, hollow.m_146892_(), player.m_146892_(), hollow);
    }

    @Override
    protected void validateContext(ServerPlayer player, TheHollowEntity hollow) {
        // MAX_PLAYER_DISTANCE (56 blocks) matches the attention range, compared squared to avoid
        // a square root. Beyond it the exit is recorded in memory and the encounter ends quietly.
        if (player.m_20280_(hollow) > DistantObservationConfig.MAX_PLAYER_DISTANCE
                * DistantObservationConfig.MAX_PLAYER_DISTANCE) {
            memory().observationExit(false, true);
            quietExit(EncounterStopReason.PLAYER_OUT_OF_RANGE);
        }
    }

    @Override
    protected boolean beforeObservationTick(ServerPlayer player, TheHollowEntity hollow, int elapsed) {
        return !reactions.tick(player, hollow);
    }

    @Override
    protected void afterObservationTick(ServerPlayer player, TheHollowEntity hollow) {
        // Runs only in the REACTING phase; provoke and reaction are both stamped with the same
        // game time, read once.
        if (timeline.phase() != DistantObservationPhase.REACTING) return;
        PlayerMemory playerMemory = HollowMindData.get(server()).state(playerId()).playerMemory();
        BuildingScanReactionResolver.Context context = new BuildingScanReactionResolver.Context(
                player.m_217043_(), null, playerMemory.snapshot(), playerMemory.reactions().recentReactions(),
                DistantObservationConfig.OBSERVATION_FAMILIARITY_GAIN);
        BuildingScanReaction selected = forcedReaction != null ? forcedReaction
                : BuildingScanReactionResolver.resolve(context);
        forcedReaction = null;
        reactionSelections++;
        long now = server().m_129783_().m_46467_();
        memory().provoke(now);
        memory().reaction(selected, now);
        DontLetItLearn.LOGGER.info("[EncounterReaction] type=DISTANT_OBSERVATION encounter={} selected={}",
                instanceId(), selected);
        reactions.begin(player, hollow, selected);
    }

    /**
     * Re-arms attention through the base class and logs that the encounter went back to
     * PLAYER_NOTICED.
     */
    void rearmAfterNothing() {
        rearmAttention();
        DontLetItLearn.LOGGER.info(
                "[EncounterReaction] type=DISTANT_OBSERVATION encounter={} rearmed=PLAYER_NOTICED", instanceId());
    }

    /**
     * Memory always records FLASH_EXIT here, while the log still names the reaction the controller
     * had selected, so the two can differ.
     */
    void recordFallback(String reason) {
        memory().reaction(BuildingScanReaction.FLASH_EXIT, server().m_129783_().m_46467_());
        DontLetItLearn.LOGGER.warn(
                "[EncounterReaction] type=DISTANT_OBSERVATION encounter={} selected={} fallback=FLASH_EXIT reason={}",
                instanceId(), reactions.selected(), reason);
    }

    public int reactionSelections() {
        return reactionSelections;
    }

    @Nullable
    public BuildingScanReaction selectedReaction() {
        return reactions.selected();
    }

    /**
     * Returns false unless the encounter is ACTIVE and not already reacting, exiting or finished.
     * Otherwise it marks the run as a debug test, stores the reaction and moves the timeline into
     * its reaction step for afterObservationTick to pick up.
     */
    public boolean forceReaction(BuildingScanReaction reaction) {
        if (state() != EncounterState.ACTIVE || phase() == DistantObservationPhase.REACTING
                || phase() == DistantObservationPhase.EXITING || phase() == DistantObservationPhase.FINISHED) {
            return false;
        }
        markDebugTest();
        forcedReaction = Objects.requireNonNull(reaction);
        timeline.beginReaction();
        return true;
    }

    @Override
    @Nullable
    public ServerPlayer serverPlayer() {
        return getPlayer();
    }

    /**
     * With no player, no actor, or an actor that fails m_6084_, the encounter stops as
     * ACTOR_MISSING instead; otherwise the fallback is recorded before the controller starts the
     * flash.
     */
    @Override
    public void fallbackFlashExit() {
        ServerPlayer player = getPlayer();
        TheHollowEntity hollow = actor();
        if (player == null || hollow == null || !hollow.m_6084_()) {
            stop(EncounterStopReason.ACTOR_MISSING);
            return;
        }
        recordFallback("PLAYER_SCAN_HANDOFF_FAILED");
        reactions.beginFlash(player, hollow);
    }

    @Override
    protected void onStop(@Nullable ServerPlayer player, EncounterStopReason reason) {
        reactions.cleanup(player, reason);
        super.onStop(player, reason);
    }
}
