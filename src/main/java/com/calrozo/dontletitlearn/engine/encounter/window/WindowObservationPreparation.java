/*
 * Finds a spot outside a known building from which an observer can see the player through a
 * window, and packages it with a random duration. tryPrepare checks the dimension and resolves the
 * building context, then prepare collects window blocks with windows, joins touching ones with
 * groups, and, for each group and each horizontal side facing out of the building, walks a grid of
 * candidate feet positions. Each candidate must pass distance, inside-building, spawn-safety and
 * line-of-sight filters before it is scored, and the highest score wins. One
 * WindowPreparationDiagnostics instance records each rejection along the way, and its lines are
 * logged at debug level.
 */
package com.calrozo.dontletitlearn.engine.encounter.window;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemory;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanTimeline;
import com.calrozo.dontletitlearn.engine.encounter.observation.DistantObservationPreparation;
import com.calrozo.dontletitlearn.engine.encounter.observation.ObservationSpawnSafety;
import com.calrozo.dontletitlearn.engine.glaresight.raycast.GlassSightCorridor;
import com.calrozo.dontletitlearn.registry.ModBlockTags;
import com.calrozo.dontletitlearn.registry.ModEntities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record WindowObservationPreparation(
        BuildingMemory building,
        BlockPos window,
        Vec3 position,
        Direction outside,
        int durationTicks,
        int windowsFound,
        int validCandidates,
        double distanceToPlayer,
        double distanceToWindow,
        Set<BlockPos> windowCells
) {
    /**
     * Set.copyOf makes windowCells an unmodifiable copy, so later changes to the caller's set do
     * not reach the record, and a null set or element throws here.
     */
    public WindowObservationPreparation { windowCells = Set.copyOf(windowCells); }

    /**
     * In the shown code, preparation is non-null only with SUCCESS, and context is null only for
     * the dimension failure.
     */
    public record Attempt(
            WindowObservationStartResult result,
            KnownBuildingContext.Resolution context,
            int windowsFound,
            int validCandidates,
            WindowObservationPreparation preparation,
            WindowPreparationDiagnostics diagnostics
    ) {
        /**
         * Convenience form for early failures, which supplies fresh, empty diagnostics.
         */
        public Attempt(
                WindowObservationStartResult result,
                KnownBuildingContext.Resolution context,
                int windowsFound,
                int validCandidates,
                WindowObservationPreparation preparation
        ) {
            this(result, context, windowsFound, validCandidates, preparation, new WindowPreparationDiagnostics());
        }
    }

    public static Attempt tryPrepare(ServerPlayer player) {
        return tryPrepare(player, false);
    }

    /**
     * manualDebug selects the manual building resolution; anything but a SUCCESS resolution ends
     * the attempt with zero counts and no preparation.
     */
    public static Attempt tryPrepare(ServerPlayer player, boolean manualDebug) {
        // Only one dimension is eligible; other dimensions fail before any building lookup.
        if (player.m_284548_().m_46472_() != Level.f_46428_) {
            return new Attempt(
                    WindowObservationStartResult.DIMENSION_NOT_ELIGIBLE,
                    null,
                    0,
                    0,
                    null);
        }
        var context = manualDebug ? KnownBuildingContext.resolveManual(player) : KnownBuildingContext.resolve(player);
        if (context.result() != WindowObservationStartResult.SUCCESS) {
            return new Attempt(context.result(), context, 0, 0, null);
        }
        return prepare(player, context);
    }

    /**
     * Expects a resolution whose building is set; tryPrepare only calls this after the resolution
     * reports SUCCESS.
     */
    public static Attempt prepare(ServerPlayer player, KnownBuildingContext.Resolution context) {
        var level = player.m_284548_();
        var building = context.building();
        var diagnostics = new WindowPreparationDiagnostics();
        var windows = windows(level, building);
        var groups = groups(windows);
        diagnostics.discovered(windows.size(), groups.size());
        if (windows.isEmpty()) {
            return new Attempt(WindowObservationStartResult.NO_WINDOW, context, 0, 0, null, diagnostics);
        }

        Vec3 best = null;
        BlockPos selected = null;
        Direction selectedSide = null;
        Set<BlockPos> selectedGroup = null;
        double bestScore = -Double.MAX_VALUE;
        int valid = 0;
        int checks = 0;
        int safetyEntered = 0;
        int safetyAccepted = 0;
        // Groups are visited in discovery order and share a single check budget, so early groups
        // can use it up before later ones are tried.
        groupLoop:
        for (var group : groups) {
            // The representative window is the group cell closest to the mean of all cell centres;
            // on ties min keeps the first in group order.
            var average = group.stream().map(Vec3::m_82512_)
                    .reduce(Vec3.f_82478_, Vec3::m_82549_).m_82490_(1.0D / group.size());
            var window = group.stream()
                    .min(Comparator.comparingDouble(pos -> Vec3.m_82512_(pos).m_82557_(average)))
                    .orElseThrow();
            var windowCenter = Vec3.m_82512_(window);
            for (var side : Direction.Plane.HORIZONTAL) {
                var normal = Vec3.m_82528_(side.m_122436_());
                // A side is kept only when the window-to-eyes vector has a dot product with its
                // normal below -0.25, so the normal points away from the player and a player
                // nearly in the wall plane is skipped for that side.
                if (player.m_146892_().m_82546_(windowCenter).m_82526_(normal) >= -0.25D) continue;
                var inside = windowCenter.m_82546_(normal.m_82490_(1.5D));
                var outside = windowCenter.m_82549_(normal.m_82490_(1.5D));
                // The point 1.5 units inward must be inside the building and the point 1.5 units
                // outward must not be, both tested with a vertical coordinate taken from the
                // player; this keeps only sides that face out of the building.
                if (!KnownBuildingContext.inside(level, building, new Vec3(inside.f_82479_, player.m_20186_(), inside.f_82481_))
                        || KnownBuildingContext.inside(
                        level, building, new Vec3(outside.f_82479_, player.m_20186_(), outside.f_82481_))) continue;
                diagnostics.exterior(group);
                var lateral = normal.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
                // Each exterior side generates (MAX_DISTANCE - MIN_DISTANCE + 1) × 7 lateral
                // offsets × (2 × VERTICAL_RANGE + 1) heights, all counted against
                // MAX_POSITION_CHECKS.
                for (int distance = WindowObservationConfig.MIN_DISTANCE; distance <= WindowObservationConfig.MAX_DISTANCE; distance++) {
                    for (int lateralOffset = -3; lateralOffset <= 3; lateralOffset++) {
                        var horizontal = windowCenter.m_82549_(normal.m_82490_(distance)).m_82549_(lateral.m_82490_(lateralOffset));
                        for (int y = player.m_20183_().m_123342_() - WindowObservationConfig.VERTICAL_RANGE;
                                y <= player.m_20183_().m_123342_() + WindowObservationConfig.VERTICAL_RANGE; y++) {
                            // Once the candidate budget is spent, the whole search ends.
                            if (checks >= WindowObservationConfig.MAX_POSITION_CHECKS) {
                                diagnostics.cap();
                                break groupLoop;
                            }
                            checks++;
                            diagnostics.generated();
                            // Feet are snapped to the centre of their block column, so the real
                            // distance is measured again below; for example, at loop distance
                            // MAX_DISTANCE with lateral offset 3, the distance is about sqrt(MAX²
                            // + 9), which exceeds MAX_DISTANCE and is rejected.
                            var feet = new Vec3(Math.floor(horizontal.f_82479_) + 0.5D, y, Math.floor(horizontal.f_82481_) + 0.5D);
                            double windowDistance = feet.m_82554_(windowCenter);
                            double playerDistance = feet.m_82554_(player.m_20182_());
                            if (windowDistance < WindowObservationConfig.MIN_DISTANCE || windowDistance > WindowObservationConfig.MAX_DISTANCE) {
                                diagnostics.count(WindowPreparationDiagnostics.Rejection.TOO_FAR_FROM_WINDOW); continue;
                            }
                            if (playerDistance < WindowObservationConfig.PROXIMITY_DISTANCE) {
                                diagnostics.count(WindowPreparationDiagnostics.Rejection.TOO_CLOSE_TO_PLAYER); continue;
                            }
                            // A fixed 40-block limit from the player applies whatever the config
                            // values are.
                            if (playerDistance > 40.0D) {
                                diagnostics.count(WindowPreparationDiagnostics.Rejection.TOO_FAR_FROM_PLAYER); continue;
                            }
                            if (KnownBuildingContext.inside(level, building, feet)) {
                                diagnostics.count(WindowPreparationDiagnostics.Rejection.INSIDE_BUILDING); continue;
                            }
                            safetyEntered++;
                            var safety = ObservationSpawnSafety.inspect(level, feet);
                            if (!safety.safe()) {
                                // Each reason the safety check returns must have a Rejection
                                // constant of the same name, or valueOf throws
                                // IllegalArgumentException.
                                diagnostics.count(WindowPreparationDiagnostics.Rejection.valueOf(safety.reason().name())); continue;
                            }
                            safetyAccepted++;
                            diagnostics.safe(group);
                            // Sight is tested from the observer's eye height above the feet, not
                            // from the feet.
                            var entityPosition = feet.m_82520_(0.0D, BuildingScanTimeline.OBSERVER_EYE_HEIGHT, 0.0D);
                            var eyes = player.m_146892_();
                            var result = WindowSight.inspect(level, player, entityPosition, eyes, group);
                            if (!result.visible()) {
                                var reason = result.ray().reason();
                                // Ray reasons other than the three named ones are all counted as
                                // INVALID_WINDOW_RAY.
                                diagnostics.count(
                                        reason == GlassSightCorridor.Reason.OPAQUE_OBSTRUCTION
                                                ? WindowPreparationDiagnostics.Rejection.OPAQUE_OBSTRUCTION
                                                : reason == GlassSightCorridor.Reason.UNLOADED
                                                ? WindowPreparationDiagnostics.Rejection.UNLOADED
                                                : reason == GlassSightCorridor.Reason.FLUID
                                                ? WindowPreparationDiagnostics.Rejection.FLUID
                                                : WindowPreparationDiagnostics.Rejection.INVALID_WINDOW_RAY);
                                continue;
                            }
                            valid++;
                            diagnostics.accepted();
                            diagnostics.visible(group);
                            // Margin counts how many of four eye points shifted half a unit
                            // sideways or a quarter unit vertically also see through the group,
                            // from 0 to 4, which favours sightlines that survive small movement.
                            int margin = 0;
                            for (var offset : new Vec3[]{lateral.m_82490_(0.5D), lateral.m_82490_(-0.5D),
                                    new Vec3(0.0D, 0.25D, 0.0D), new Vec3(0.0D, -0.25D, 0.0D)}) {
                                if (GlassSightCorridor.window(level, player, entityPosition,
                                        player.m_146892_().m_82549_(offset), group)) margin++;
                            }
                            // Example: margin 3, preference 0.5, a level value of 7 at the feet, 2
                            // blocks above the player and distance 7 give 6 + 1.5 + 0.4 - 0.24 -
                            // 0.16 = 7.5.
                            double score = margin * 2.0D
                                    + DistantObservationPreparation.visibilityPreference(
                                    player.m_20154_(), feet.m_82546_(player.m_146892_())) * 3.0D
                                    + (15 - level.m_46803_(BlockPos.m_274446_(feet))) * 0.05D
                                    - Math.abs(y - player.m_20183_().m_123342_()) * 0.12D
                                    - Math.abs(distance - 5) * 0.08D;
                            // Reusing the group of the last observed window is penalised but still
                            // allowed.
                            if (building.lastObservedWindowPos() != null
                                    && group.contains(building.lastObservedWindowPos())) score -= 0.75D;
                            // Strict comparison keeps the first candidate among equal scores;
                            // every score exceeds -Double.MAX_VALUE, so best stays null only when
                            // no candidate was valid.
                            if (score > bestScore) {
                                bestScore = score;
                                best = feet;
                                selected = window;
                                selectedSide = side;
                                selectedGroup = group;
                            }
                        }
                    }
                }
            }
        }
        // Funnel stages: stage F is entered by every generated check, G by candidates that passed
        // the distance and inside filters, and H by candidates that passed safety.
        diagnostics.stage("F distance/inside filters", checks, safetyEntered);
        diagnostics.stage("G real-AABB safety", safetyEntered, safetyAccepted);
        diagnostics.stage("H face-group-player LOS", safetyAccepted, valid);
        DontLetItLearn.LOGGER.debug(
                "[WindowObservation][Preparation] player={} building={} dimensions={} eyeHeight={} result={} diagnostics={}",
                player.m_20148_(), building.id(), ModEntities.THE_HOLLOW.get().m_20680_(),
                6.0625F,
                best == null ? "NO_SAFE_WINDOW_POSITION" : "SUCCESS", diagnostics.lines());
        if (best == null) {
            return new Attempt(
                    WindowObservationStartResult.NO_SAFE_WINDOW_POSITION, context, windows.size(), 0, null, diagnostics);
        }
        // The draw gives 0–300, so the duration is 200–500 ticks inclusive.
        int duration = WindowObservationConfig.MIN_DURATION_TICKS + player.m_217043_().m_188503_(
                WindowObservationConfig.MAX_DURATION_TICKS - WindowObservationConfig.MIN_DURATION_TICKS + 1);
        // window is the representative block and windowCells is its whole group; both distances
        // are measured from the chosen feet position.
        var prepared = new WindowObservationPreparation(
                building, selected, best, selectedSide, duration, windows.size(), valid,
                best.m_82554_(player.m_20182_()), best.m_82554_(Vec3.m_82512_(selected)), selectedGroup);
        return new Attempt(
                WindowObservationStartResult.SUCCESS, context, windows.size(), valid, prepared, diagnostics);
    }

    /**
     * Remembered windows inside the building bounds, grown by 2, 3 and 2 blocks, come first; a
     * cell scan of the same box then adds more until MAX_SEARCH_CELLS cells are checked or
     * MAX_WINDOWS are found. The LinkedHashSet drops duplicates and keeps remembered windows at
     * the front. Remembered windows are added before any cap check, so the final limit trims any
     * surplus.
     */
    public static List<BlockPos> windows(ServerLevel level, BuildingMemory building) {
        var found = new LinkedHashSet<BlockPos>();
        AABB area = KnownBuildingContext.bounds(building).m_82377_(2, 3, 2);
        for (var pos : building.windows()) {
            if (area.m_82390_(Vec3.m_82512_(pos)) && isWindow(level, pos)) found.add(pos.m_7949_());
        }
        int checked = 0;
        for (var pos : BlockPos.m_121940_(BlockPos.m_274561_(area.f_82288_, area.f_82289_, area.f_82290_),
                BlockPos.m_274561_(area.f_82291_, area.f_82292_, area.f_82293_))) {
            if (++checked > WindowObservationConfig.MAX_SEARCH_CELLS || found.size() >= WindowObservationConfig.MAX_WINDOWS) break;
            if (isWindow(level, pos)) found.add(pos.m_7949_());
        }
        return found.stream().limit(WindowObservationConfig.MAX_WINDOWS).toList();
    }

    /**
     * Breadth-first flood fill over the six face neighbours, in input order; each group stops at
     * 64 cells, and cells left over stay in remaining to seed later groups. An empty input gives
     * an empty list.
     */
    public static List<Set<BlockPos>> groups(List<BlockPos> windows) {
        var remaining = new LinkedHashSet<>(windows);
        var result = new ArrayList<Set<BlockPos>>();
        while (!remaining.isEmpty()) {
            var first = remaining.iterator().next();
            var group = new LinkedHashSet<BlockPos>();
            var queue = new ArrayDeque<BlockPos>();
            remaining.remove(first);
            queue.add(first);
            group.add(first);
            // The cap is checked both here and per neighbour, so a group stops at exactly 64 even
            // partway through one cell's neighbours.
            while (!queue.isEmpty() && group.size() < 64) {
                var current = queue.removeFirst();
                for (var direction : Direction.values()) {
                    var next = current.m_121945_(direction);
                    if (group.size() < 64 && remaining.remove(next)) {
                        group.add(next.m_7949_());
                        queue.addLast(next.m_7949_());
                    }
                }
            }
            result.add(Set.copyOf(group));
        }
        return List.copyOf(result);
    }

    /**
     * Scans the 13×13×13 cube centred on selected, groups the window cells found, and returns the
     * group holding selected, or a set of selected alone if it is not currently a window.
     */
    public static Set<BlockPos> aperture(ServerLevel level, BlockPos selected, Direction outside) {
        var area = new ArrayList<BlockPos>();
        for (var pos : BlockPos.m_121940_(selected.m_7918_(-6, -6, -6), selected.m_7918_(6, 6, 6))) {
            if (isWindow(level, pos)) area.add(pos.m_7949_());
        }
        return groups(area).stream().filter(group -> group.contains(selected)).findFirst().orElse(Set.of(selected));
    }

    /**
     * The level's m_46749_ check on pos must pass before the block state is read and tested
     * against the HOLLOW_SCAN_TRANSMISSIVE tag.
     */
    public static boolean isWindow(ServerLevel level, BlockPos pos) {
        return level.m_46749_(pos) && level.m_8055_(pos).m_204336_(ModBlockTags.HOLLOW_SCAN_TRANSMISSIVE);
    }
}
