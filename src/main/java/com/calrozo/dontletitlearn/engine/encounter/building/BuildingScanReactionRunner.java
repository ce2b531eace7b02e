/*
 * Plays out one chosen post-scan reaction on the hollow, one server tick at a time. prepare or
 * immediateApproach fixes the reaction and any target position. The caller then calls tick once
 * per server tick and acts on the returned Result. The tick counter and the movementEnded latch
 * are the only state that changes. NOTHING stares and then resumes the scan, and RELOCATE hides,
 * reappears closer and stares. PLAYER_SCAN hands off after a few ticks, while APPROACH pauses,
 * walks in scripted steps and stares before a red flash and completion.
 */
package com.calrozo.dontletitlearn.engine.encounter.building;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.engine.encounter.scan.ScanMode;
import com.calrozo.dontletitlearn.engine.glaresight.light.GlaresightLightManager;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

public final class BuildingScanReactionRunner {
    /**
     * tick returns RED_FLASH on a single APPROACH tick only, and FALLBACK_FLASH only when a
     * relocation fails its check on return.
     */
    public enum Result { RUNNING, RESUME_SCAN, COMPLETE, HANDOFF, FALLBACK_FLASH, RED_FLASH }

    private final BuildingScanReaction reaction;
    /**
     * Never null for a RELOCATE runner built by prepare.
     */
    @Nullable private final BlockPos relocation;
    /**
     * May be null for APPROACH; movement then ends on the first moving tick.
     */
    @Nullable private final Vec3 approachDestination;
    /**
     * Hollow position when the runner was made. It is the baseline for the relocation closer-by
     * test and the start of the approach steps.
     */
    private final Vec3 originalPosition;
    @Nullable private final BuildingCandidate building;

    /**
     * Number of tick calls so far; tick increments it first, so the first call sees 1.
     */
    private int ticks;
    /**
     * Set once the approach stops moving for any reason, and never cleared.
     */
    private boolean movementEnded;

    private BuildingScanReactionRunner(BuildingScanReaction reaction, @Nullable BlockPos relocation,
                                       @Nullable Vec3 approachDestination, Vec3 originalPosition,
                                       @Nullable BuildingCandidate building) {
        this.reaction = reaction;
        this.relocation = relocation;
        this.approachDestination = approachDestination;
        this.originalPosition = originalPosition;
        this.building = building;
    }

    @Nullable
    public static BuildingScanReactionRunner prepare(BuildingScanReaction reaction, ServerPlayer player,
                                                     TheHollowEntity hollow, @Nullable BuildingCandidate building) {
        // prepare fails only for RELOCATE without a position; an APPROACH with no destination
        // still gets a runner.
        BlockPos relocation = reaction == BuildingScanReaction.RELOCATE
                ? BuildingReactionPositions.relocate(player, hollow, building) : null;
        if (reaction == BuildingScanReaction.RELOCATE && relocation == null) return null;
        Vec3 approachDestination = reaction == BuildingScanReaction.APPROACH
                ? BuildingReactionPositions.approach(player, hollow, building) : null;
        if (reaction == BuildingScanReaction.APPROACH) {
            DontLetItLearn.LOGGER.debug("BuildingScan APPROACH destination={} start={}",
                    approachDestination, hollow.m_20182_());
        }
        return new BuildingScanReactionRunner(reaction, relocation, approachDestination, hollow.m_20182_(), building);
    }

    /**
     * Creates an approach runner that skips the initial pause.
     */
    public static BuildingScanReactionRunner immediateApproach(Vec3 originalPosition, Vec3 destination) {
        // No building is attached, so the safety checks during the walk receive null for it.
        BuildingScanReactionRunner runner = new BuildingScanReactionRunner(
                BuildingScanReaction.APPROACH, null, destination, originalPosition, null);
        // Start at the end of the pause so movement begins on the next tick.
        runner.ticks = BuildingScanTimeline.APPROACH_PAUSE_TICKS;
        return runner;
    }

    public Result tick(ServerPlayer player, TheHollowEntity hollow) {
        // Incremented before any branch, so every timeline threshold counts tick calls starting
        // from 1.
        ticks++;
        // The look target is the player's eye position, reapplied on every tick; RELOCATE uses its
        // own turn rate and yaw limit.
        if (reaction == BuildingScanReaction.RELOCATE) {
            hollow.setScriptedLookTarget(BlockPos.m_274446_(player.m_146892_()),
                    BuildingScanTimeline.RELOCATE_HEAD_TURN_DEGREES_PER_TICK,
                    BuildingScanTimeline.RELOCATE_HEAD_MAX_YAW_DEGREES);
        } else {
            hollow.setScriptedLookTarget(BlockPos.m_274446_(player.m_146892_()), 1.1F);
        }
        return switch (reaction) {
            case NOTHING -> tickNothing(hollow);
            case RELOCATE -> tickRelocate(player, hollow);
            // PLAYER_SCAN returns HANDOFF from the fifth tick on.
            case PLAYER_SCAN -> ticks >= 5 ? Result.HANDOFF : Result.RUNNING;
            case APPROACH -> tickApproach(player, hollow);
            // FLASH_EXIT never finishes in this runner; it keeps returning RUNNING.
            case FLASH_EXIT -> Result.RUNNING;
        };
    }

    private Result tickNothing(TheHollowEntity hollow) {
        // RESUME_SCAN first comes on tick 30, and scan mode and glow are restored in that same
        // call.
        if (ticks < BuildingScanTimeline.NOTHING_STARE_TICKS) return Result.RUNNING;
        hollow.setScanMode(ScanMode.NORMAL);
        hollow.setInteriorGlowIntensity(BuildingScanTimeline.SCAN_GLOW);
        return Result.RESUME_SCAN;
    }

    private Result tickRelocate(ServerPlayer player, TheHollowEntity hollow) {
        // Tick 1 hides the hollow, dims it and drops its light; it stays hidden until tick
        // RELOCATE_HIDE_TICKS.
        if (ticks == 1) {
            // Vanish before reappearing at the new position.
            hollow.setInteriorGlowIntensity(0.0F);
            hollow.m_6842_(true);
            // Remove the hollow's light while it is hidden.
            GlaresightLightManager.INSTANCE.clearOwner(player.m_284548_(), hollow.m_20148_());
        }
        // Runs once, on tick 5.
        if (ticks == BuildingScanTimeline.RELOCATE_HIDE_TICKS && relocation != null) {
            double currentDistance = relocation.m_252807_().m_82554_(player.m_20182_());
            // The new spot must be no more than RELOCATE_MAX_DISTANCE from the player and at least
            // RELOCATE_MIN_CLOSER_BY closer than the start. From 12 blocks away it must be under
            // 10.5, so 10.5 itself fails, and it must also still pass safe().
            double originalDistance = originalPosition.m_82554_(player.m_20182_());
            // Revalidate the destination at the moment of return.
            if (currentDistance > BuildingScanTimeline.RELOCATE_MAX_DISTANCE
                    || currentDistance >= originalDistance - BuildingScanTimeline.RELOCATE_MIN_CLOSER_BY
                    || !BuildingReactionPositions.safe(player.m_284548_(), building, relocation, hollow)) {
                // The hollow is shown again where it vanished, since it never moved.
                DontLetItLearn.LOGGER.warn("BuildingScan RELOCATE fallback: selected position became unsafe");
                hollow.m_6842_(false);
                return Result.FALLBACK_FLASH;
            }
            // The hollow is placed at the position's x/z and the block's y. It gets the red glow
            // before it is shown.
            Vec3 target = relocation.m_252807_();
            double toPlayerX = player.m_20185_() - target.f_82479_;
            double toPlayerZ = player.m_20189_() - target.f_82481_;
            // Yaw toward the player, built from the x/z offset; the same value goes to the
            // placement call and to the two calls after it.
            float facingPlayer = (float) (Mth.m_14136_(toPlayerZ, toPlayerX) * 57.2957763671875) - 90.0F;
            hollow.m_7678_(target.f_82479_, relocation.m_123342_(), target.f_82481_, facingPlayer, 0.0F);
            hollow.m_5618_(facingPlayer);
            hollow.m_5616_(facingPlayer);
            hollow.setInteriorGlowIntensity(BuildingScanTimeline.WARNING_RED_GLOW);
            hollow.m_6842_(false);
            DontLetItLearn.LOGGER.debug("BuildingScan RELOCATE {} -> {}", originalPosition, hollow.m_20182_());
        }
        // Stare time counts from reappearance and is negative while the hollow is hidden, so
        // neither exit can fire then.
        int visibleAt = ticks - BuildingScanTimeline.RELOCATE_HIDE_TICKS;
        // Ends on tick 405 at the latest; from tick 205 it also ends once the player is more than
        // 18 blocks from the hollow.
        if (visibleAt >= BuildingScanTimeline.RELOCATE_MAX_STARE_TICKS) return Result.COMPLETE;
        if (visibleAt >= BuildingScanTimeline.RELOCATE_MIN_STARE_TICKS
                && hollow.m_20182_().m_82554_(player.m_20182_()) > BuildingScanTimeline.RELOCATE_RELEASE_DISTANCE) {
            return Result.COMPLETE;
        }
        return Result.RUNNING;
    }

    private Result tickApproach(ServerPlayer player, TheHollowEntity hollow) {
        // Tick calls 1 to APPROACH_PAUSE_TICKS (15) only hold the stare.
        if (ticks <= BuildingScanTimeline.APPROACH_PAUSE_TICKS) return Result.RUNNING;
        int movingAt = ticks - BuildingScanTimeline.APPROACH_PAUSE_TICKS;
        // Steps run on movingAt 1..APPROACH_MOVE_TICKS until something ends the walk. Each step's
        // target lies between originalPosition and approachDestination at fraction progress, so
        // movingAt 20 of 80 gives 0.25.
        if (!movementEnded && approachDestination != null && movingAt <= BuildingScanTimeline.APPROACH_MOVE_TICKS) {
            double progress = movingAt / (double) BuildingScanTimeline.APPROACH_MOVE_TICKS;
            Vec3 target = originalPosition.m_165921_(approachDestination, progress);
            Vec3 movement = target.m_82546_(hollow.m_20182_());
            BlockPos footprint = BlockPos.m_274446_(target);
            // Stops before moving if the step would come within APPROACH_MIN_PLAYER_DISTANCE of
            // the player (compared squared, as 12.25). It also stops if the step's block fails
            // safe() or the level check on the bounding box shifted by the step fails.
            if (target.m_82557_(player.m_20182_()) < BuildingScanTimeline.APPROACH_MIN_PLAYER_DISTANCE
                    * BuildingScanTimeline.APPROACH_MIN_PLAYER_DISTANCE
                    || !BuildingReactionPositions.safe(player.m_284548_(), building, footprint, hollow)
                    || !player.m_284548_().m_45756_(hollow, hollow.m_20191_().m_82383_(movement))) {
                movementEnded = true;
                logApproachEnd(hollow, "terrain or player became unsafe");
            } else {
                hollow.faceApproachDirection(movement);
                hollow.playApproachAnimation();
                hollow.m_6478_(MoverType.SELF, movement);
                // Uses the same squared measure as the player check, so a gap of more than 0.1
                // blocks counts as blocked.
                if (hollow.m_20182_().m_82557_(target) > 0.01) {
                    // Collision kept the hollow short of the scripted step.
                    movementEnded = true;
                    logApproachEnd(hollow, "movement blocked by collision");
                }
            }
        }
        // Ends the walk after the last scripted step, or at once when there is no destination.
        if (!movementEnded && (approachDestination == null
                || movingAt >= BuildingScanTimeline.APPROACH_MOVE_TICKS)) {
            movementEnded = true;
            logApproachEnd(hollow, approachDestination == null ? "no safe path" : "scripted steps complete");
        }
        // Called on every tick after the walk ends, not just once.
        if (movementEnded) hollow.stopApproachAnimation();

        // Stare timing runs from the start of movement, however early the walk stopped. endAt is
        // 80 + 45 = 125, so RED_FLASH comes at movingAt 117 and COMPLETE at 125, which are tick
        // calls 132 and 140 for a runner from prepare.
        int endAt = BuildingScanTimeline.APPROACH_MOVE_TICKS + BuildingScanTimeline.APPROACH_STARE_TICKS;
        // The equality test makes RED_FLASH last exactly one tick.
        if (movingAt == endAt - BuildingScanTimeline.APPROACH_RED_FLASH_LEAD_TICKS) return Result.RED_FLASH;
        return movingAt >= endAt ? Result.COMPLETE : Result.RUNNING;
    }

    private void logApproachEnd(TheHollowEntity hollow, String reason) {
        // Logs the distance from the starting point, formatted to two decimals.
        DontLetItLearn.LOGGER.debug("BuildingScan APPROACH ended: {} moved={} blocks",
                reason, String.format("%.2f", hollow.m_20182_().m_82554_(originalPosition)));
    }
}
