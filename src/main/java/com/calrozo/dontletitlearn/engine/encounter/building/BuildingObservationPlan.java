/*
 * Chooses where an observer should stand to watch a building and which of its features it can see
 * from there. find builds feature targets, then samples spots on rings around the building centre
 * at several heights. It drops spots that fail isSafePosition and scores the rest by how many
 * targets have a clear ray from an eye point and by their distances to the building and the
 * player. Only the winning spot is then reworked: interior surfaces glimpsed through its windows
 * are inserted, and every target is rechecked for visibility. isSafePosition and isStillValid are
 * public so callers can recheck a spot later.
 */
package com.calrozo.dontletitlearn.engine.encounter.building;

import com.calrozo.dontletitlearn.engine.glaresight.raycast.GlaresightRayTracer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds the feet block of the observer, the targets visible from it, their count, and the
 * distances from the spot to the building centre and to the player that score uses.
 */
public record BuildingObservationPlan(
        BlockPos position,
        List<BuildingScanTarget> targets,
        int visibleTargetCount,
        double buildingDistance,
        double playerDistance) {
    /**
     * Ring radii around the building centre; each ring gets ANGLE_SAMPLES directions, and 24
     * samples gives 360 / 24 = 15 degree steps.
     */
    private static final double[] RING_DISTANCES = {8.0D, 11.0D, 14.0D, 18.0D};
    private static final int ANGLE_SAMPLES = 24;
    /**
     * Offsets -3 through 3 give seven heights per sample, so at most 4 * 24 * 7 = 672 spots before
     * repeats are dropped.
     */
    private static final int HALF_SEARCH_HEIGHT = 3;

    /**
     * Normalises the position and copies the targets, so the record keeps its own unmodifiable
     * list whatever list the caller passed; List.copyOf rejects null lists and null elements.
     */
    public BuildingObservationPlan {
        position = position.m_7949_();
        targets = List.copyOf(targets);
    }

    public static BuildingObservationPlan find(
            ServerLevel level, BuildingCandidate candidate, Vec3 playerPosition) {
        // With no feature targets there is nothing to observe, so null is returned before any spot
        // is sampled.
        List<BuildingScanTarget> targets = targets(candidate);
        if (targets.isEmpty()) {
            return null;
        }
        Vec3 center = candidate.center();
        // baseY is the block row taken from a point on the bounds lifted by one block; the
        // vertical search is centred on it.
        int baseY = BlockPos.m_274561_(
                        candidate.bounds().f_82288_,
                        candidate.bounds().f_82289_ + 1.0D,
                        candidate.bounds().f_82290_)
                .m_123342_();
        List<BlockPos> options = new ArrayList<>();
        Set<BlockPos> uniqueOptions = new HashSet<>();
        for (double distance : RING_DISTANCES) {
            for (int angle = 0; angle < ANGLE_SAMPLES; angle++) {
                double radians = Math.PI * 2.0D * angle / ANGLE_SAMPLES;
                // x and z are read from the same converted point; the two conversions differ only
                // in which coordinate they return.
                int x = BlockPos.m_274561_(
                        center.f_82479_ + Math.cos(radians) * distance, 0.0D,
                        center.f_82481_ + Math.sin(radians) * distance).m_123341_();
                int z = BlockPos.m_274561_(
                        center.f_82479_ + Math.cos(radians) * distance, 0.0D,
                        center.f_82481_ + Math.sin(radians) * distance).m_123343_();
                for (int yOffset = -HALF_SEARCH_HEIGHT;
                        yOffset <= HALF_SEARCH_HEIGHT; yOffset++) {
                    BlockPos feet = new BlockPos(x, baseY + yOffset, z);
                    // Nearby angles on the inner rings can land on the same block, so the set
                    // drops repeats while the list keeps first-seen order: ring, then angle, then
                    // height.
                    if (uniqueOptions.add(feet)) {
                        options.add(feet);
                    }
                }
            }
        }
        // The safety filter runs before the costlier ray evaluation, and spots that see no target
        // at all are discarded before scoring.
        BuildingObservationPlan best = options.stream()
                .filter(pos -> isSafePosition(level, candidate, pos, playerPosition))
                .map(pos -> evaluate(level, candidate, targets, pos, playerPosition))
                .filter(plan -> plan.visibleTargetCount() > 0)
                .max(Comparator.comparingDouble(BuildingObservationPlan::score))
                .orElse(null);
        // Null when no spot is both safe and able to see at least one target.
        return best == null ? null : addVisibleInteriorTargets(level, candidate, best);
    }

    /**
     * Each visible target adds VISIBLE_TARGET_POSITION_WEIGHT, each block of difference from
     * IDEAL_BUILDING_DISTANCE subtracts BUILDING_DISTANCE_PENALTY in either direction, and player
     * distance earns a bonus that stops growing at PLAYER_DISTANCE_BONUS_CAP; a spot 3 blocks too
     * far costs the same as one 3 blocks too near.
     */
    private static double score(BuildingObservationPlan plan) {
        return plan.visibleTargetCount() * BuildingScanTimeline.VISIBLE_TARGET_POSITION_WEIGHT
                - Math.abs(plan.buildingDistance() - BuildingScanTimeline.IDEAL_BUILDING_DISTANCE)
                        * BuildingScanTimeline.BUILDING_DISTANCE_PENALTY
                + Math.min(plan.playerDistance(), BuildingScanTimeline.PLAYER_DISTANCE_BONUS_CAP)
                        * BuildingScanTimeline.PLAYER_DISTANCE_BONUS;
    }

    /**
     * Tests every target from the eye point of pos; the returned plan keeps only the targets with
     * a clear ray, so its count equals their number.
     */
    private static BuildingObservationPlan evaluate(
            ServerLevel level, BuildingCandidate candidate,
            List<BuildingScanTarget> allTargets, BlockPos pos, Vec3 playerPosition) {
        Vec3 eye = observationEye(pos);
        List<BuildingScanTarget> visible = allTargets.stream()
                .filter(target -> hasLineOfSight(level, eye, target.position()))
                .toList();
        return new BuildingObservationPlan(
                pos, visible, visible.size(),
                pos.m_252807_().m_82554_(candidate.center()),
                pos.m_252807_().m_82554_(playerPosition));
    }

    /**
     * Runs only on the winning spot, since each interior probe is a second trace per window;
     * targets that fail the recheck are dropped, so the final count can differ from the count used
     * for scoring.
     */
    private static BuildingObservationPlan addVisibleInteriorTargets(
            ServerLevel level, BuildingCandidate candidate,
            BuildingObservationPlan plan) {
        Vec3 eye = observationEye(plan.position());
        List<BuildingScanTarget> usefulTargets = addInteriorTargets(
                level, eye, candidate, plan.targets());
        List<BuildingScanTarget> visible = usefulTargets.stream()
                .filter(target -> isVisible(level, eye, target))
                .toList();
        return new BuildingObservationPlan(plan.position(), visible, visible.size(),
                plan.buildingDistance(), plan.playerDistance());
    }

    /**
     * Eye point on the horizontal middle of the feet block, x and z plus 0.5, raised by
     * OBSERVER_EYE_HEIGHT; scoring and the interior pass both look from here.
     */
    private static Vec3 observationEye(BlockPos feet) {
        return new Vec3(feet.m_123341_() + 0.5D, feet.m_123342_() + BuildingScanTimeline.OBSERVER_EYE_HEIGHT,
                feet.m_123343_() + 0.5D);
    }

    /**
     * Adds the player-separation rule to isStillValid; the distance value is compared with
     * MIN_PLAYER_SEPARATION squared, so a separation of 4 would reject values under 16.
     */
    public static boolean isSafePosition(
            ServerLevel level, BuildingCandidate candidate, BlockPos feet, Vec3 playerPosition) {
        if (candidate.bounds().m_82400_(0.5D).m_82390_(feet.m_252807_())
                || feet.m_252807_().m_82557_(playerPosition) < BuildingScanTimeline.MIN_PLAYER_SEPARATION
                        * BuildingScanTimeline.MIN_PLAYER_SEPARATION) {
            return false;
        }
        return isStillValid(level, candidate, feet);
    }

    /**
     * Checks a spot without reference to the player, so it can be rechecked later: it fails the
     * bounds test taken with 0.5, the feet block and the block below pass the level test, the
     * block below passes the test on its upward face, and the clearance box passes the level's box
     * test.
     */
    public static boolean isStillValid(
            ServerLevel level, BuildingCandidate candidate, BlockPos feet) {
        if (candidate.bounds().m_82400_(0.5D).m_82390_(feet.m_252807_())
                || !level.m_46805_(feet) || !level.m_46805_(feet.m_7495_())
                || !level.m_8055_(feet.m_7495_())
                        .m_60783_(level, feet.m_7495_(), Direction.UP)) {
            return false;
        }
        // The box is OBSERVER_CLEARANCE_WIDTH wide around x + 0.5 and z + 0.5; a width of 1.0
        // gives x to x + 1.0, exactly the block, and it runs OBSERVER_HEIGHT up from the feet.
        double halfWidth = BuildingScanTimeline.OBSERVER_CLEARANCE_WIDTH / 2.0D;
        double centerX = feet.m_123341_() + 0.5D;
        double centerZ = feet.m_123343_() + 0.5D;
        AABB clearance = new AABB(
                centerX - halfWidth, feet.m_123342_(), centerZ - halfWidth,
                centerX + halfWidth, feet.m_123342_() + BuildingScanTimeline.OBSERVER_HEIGHT, centerZ + halfWidth);
        return level.m_45756_(null, clearance);
    }

    /**
     * Casts a block-collider ray that ignores fluids from start toward the target; a miss counts
     * as seen, and so does a first hit on the target block itself, since a solid target would
     * otherwise always stop its own ray.
     */
    private static boolean hasLineOfSight(ServerLevel level, Vec3 start, BlockPos target) {
        Vec3 end = Vec3.m_82512_(target);
        BlockHitResult hit = level.m_45547_(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
        return hit.m_6662_() == HitResult.Type.MISS || hit.m_82425_().equals(target);
    }

    private static boolean isVisible(
            ServerLevel level, Vec3 eye, BuildingScanTarget target) {
        // Non-interior targets use the plain ray; an interior target was found through a window,
        // so the glaresight trace must end on it and must have recorded at least one crossing on
        // the way.
        if (target.type() != BuildingScanTarget.Type.INTERIOR) {
            return hasLineOfSight(level, eye, target.position());
        }
        var trace = GlaresightRayTracer.trace(
                level, null, eye, Vec3.m_82512_(target.position()));
        return trace.terminalHit() != null
                && trace.terminalHit().m_82425_().equals(target.position())
                && !trace.crossingDetails().isEmpty();
    }

    /**
     * Rebuilds the target order: windows, doors, at most MAX_INTERIOR_TARGETS interior surfaces in
     * window order, then every other type, cut to MAX_SCAN_TARGETS; when the cap bites, the
     * trailing utility, roof or centre targets go first.
     */
    private static List<BuildingScanTarget> addInteriorTargets(
            ServerLevel level, Vec3 eye, BuildingCandidate candidate,
            List<BuildingScanTarget> detected) {
        List<BuildingScanTarget> ordered = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        List<BuildingScanTarget> windows = detected.stream()
                .filter(target -> target.type() == BuildingScanTarget.Type.WINDOW)
                .toList();
        List<BuildingScanTarget> doors = detected.stream()
                .filter(target -> target.type() == BuildingScanTarget.Type.DOOR)
                .toList();
        List<BuildingScanTarget> remaining = detected.stream()
                .filter(target -> target.type() != BuildingScanTarget.Type.WINDOW
                        && target.type() != BuildingScanTarget.Type.DOOR)
                .toList();
        addUnique(ordered, seen, windows);
        addUnique(ordered, seen, doors);
        int interiorCount = 0;
        for (BuildingScanTarget window : windows) {
            BlockPos interior = findInteriorSurface(level, eye, candidate, window.position());
            // A window whose probe finds nothing, or a block already listed, is skipped; two
            // windows facing the same wall add it once, and skipped windows don't count toward the
            // interior cap.
            if (interior == null || !seen.add(interior)) {
                continue;
            }
            ordered.add(new BuildingScanTarget(
                    BuildingScanTarget.Type.INTERIOR, interior));
            if (++interiorCount >= BuildingScanTimeline.MAX_INTERIOR_TARGETS) {
                break;
            }
        }
        addUnique(ordered, seen, remaining);
        return ordered.stream().limit(BuildingScanTimeline.MAX_SCAN_TARGETS).toList();
    }

    /**
     * Extends the eye-to-window ray INTERIOR_PROBE_DISTANCE past the window and traces it; the end
     * block is accepted only if the trace crossed that exact window, the hit point passes the
     * bounds test, and the block is not the window itself, otherwise null.
     */
    private static BlockPos findInteriorSurface(
            ServerLevel level, Vec3 eye, BuildingCandidate candidate, BlockPos window) {
        Vec3 windowCenter = Vec3.m_82512_(window);
        Vec3 direction = windowCenter.m_82546_(eye).m_82541_();
        Vec3 end = windowCenter.m_82549_(direction.m_82490_(BuildingScanTimeline.INTERIOR_PROBE_DISTANCE));
        var trace = GlaresightRayTracer.trace(level, null, eye, end);
        boolean crossedWindow = trace.crossingDetails().stream()
                .anyMatch(crossing -> crossing.pos().equals(window));
        if (!crossedWindow || trace.terminalHit() == null) {
            return null;
        }
        BlockPos hit = trace.terminalHit().m_82425_().m_7949_();
        return candidate.bounds().m_82390_(trace.terminalHit().m_82450_())
                && !hit.equals(window) ? hit : null;
    }

    /**
     * Appends in order, skipping positions already in seen; the shared set keeps one target per
     * block across all categories.
     */
    private static void addUnique(
            List<BuildingScanTarget> targetList, Set<BlockPos> seen,
            List<BuildingScanTarget> additions) {
        for (BuildingScanTarget target : additions) {
            if (seen.add(target.position())) {
                targetList.add(target);
            }
        }
    }

    /**
     * Collects targets in priority order: windows, doors, utilities, storage and beds, each with
     * its own limit, the last three all tagged UTILITY. A block claimed by an earlier category is
     * skipped later, so a window block never also becomes a door.
     */
    public static List<BuildingScanTarget> targets(BuildingCandidate candidate) {
        List<BuildingScanTarget> targets = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        add(targets, seen, BuildingScanTarget.Type.WINDOW,
                candidate.positions(BuildingFeature.WINDOW), BuildingScanTimeline.MAX_WINDOW_TARGETS);
        add(targets, seen, BuildingScanTarget.Type.DOOR,
                candidate.positions(BuildingFeature.DOOR), BuildingScanTimeline.MAX_DOOR_TARGETS);
        add(targets, seen, BuildingScanTarget.Type.UTILITY,
                candidate.positions(BuildingFeature.UTILITY), BuildingScanTimeline.MAX_UTILITY_TARGETS);
        add(targets, seen, BuildingScanTarget.Type.UTILITY,
                candidate.positions(BuildingFeature.STORAGE), BuildingScanTimeline.MAX_STORAGE_TARGETS);
        add(targets, seen, BuildingScanTarget.Type.UTILITY,
                candidate.positions(BuildingFeature.BED), BuildingScanTimeline.MAX_BED_TARGETS);
        // With fewer than three targets, the indicator whose position has the greatest m_123342_
        // value becomes a ROOF target; two windows plus that indicator make three.
        if (targets.size() < 3) {
            candidate.indicators().stream()
                    .max(Comparator.comparingInt(indicator -> indicator.position().m_123342_()))
                    .ifPresent(indicator -> add(targets, seen,
                            BuildingScanTarget.Type.ROOF,
                            List.of(indicator.position()), 1));
        }
        // Still short of three, because there are no indicators or the roof block was already
        // taken: the block at the candidate centre is added as CENTER unless it is present
        // already.
        if (targets.size() < 3) {
            BlockPos center = BlockPos.m_274446_(candidate.center());
            if (seen.add(center)) {
                targets.add(new BuildingScanTarget(
                        BuildingScanTarget.Type.CENTER, center));
            }
        }
        return targets.stream().limit(BuildingScanTimeline.MAX_SCAN_TARGETS).toList();
    }

    private static void add(
            List<BuildingScanTarget> targets, Set<BlockPos> seen,
            BuildingScanTarget.Type type, List<BlockPos> positions, int limit) {
        // distinct runs before limit, so repeated positions don't use up a category's quota, but a
        // block already taken by an earlier category still counts toward it.
        positions.stream().distinct().limit(limit).forEach(position -> {
            if (seen.add(position)) {
                targets.add(new BuildingScanTarget(type, position));
            }
        });
    }
}
