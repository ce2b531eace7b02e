/*
 * Decides where the Hollow could appear ahead of a player, based on where the player's learned
 * routine predicts they will go next. tryPrepare gates on the player's state, dimension and
 * surface context. It then reads the player's routine memory and lets DebugPredictionSnapshots
 * pick the current cell and prediction to use, and hands both to prepare. prepare walks the
 * predicted route, tries points to either side of each cell, and filters them by load state,
 * distance, corridor offset and ObservationSpawnSafety. It scores the survivors and returns the
 * best one in an Attempt, along with a count of each rejection reason. No state is kept between
 * calls.
 */
package com.calrozo.dontletitlearn.engine.encounter.predictive;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.engine.encounter.EncounterOrigin;
import com.calrozo.dontletitlearn.engine.encounter.observation.ObservationSpawnSafety;
import com.calrozo.dontletitlearn.engine.mind.HollowMindData;
import com.calrozo.dontletitlearn.engine.mind.HollowMindManager;
import com.calrozo.dontletitlearn.engine.mind.HollowMindReason;
import com.calrozo.dontletitlearn.engine.mind.routine.DebugPredictionSnapshots;
import com.calrozo.dontletitlearn.engine.mind.routine.PlayerRoutineMemory;
import com.calrozo.dontletitlearn.engine.mind.routine.RouteCell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Stateless forecast-derived spawn validation. */
public record PredictiveObservationPreparation(RouteCell targetCell, Vec3 target, Vec3 spawn, double confidence,
        double distance, double routeOffset) {
    /**
     * Outcome of one preparation: the reason code, the prediction used, how many candidates passed
     * every check, the chosen position or null, rejection counts keyed by reason name, and the
     * debug selection if any.
     */
    public record Attempt(HollowMindReason reason, PlayerRoutineMemory.Prediction prediction, int safeCandidates,
            PredictiveObservationPreparation preparation, Map<String, Integer> rejections,
            DebugPredictionSnapshots.Selection selection) {
        /**
         * Leaves the selection null; tryPrepare attaches one later through withSelection.
         */
        public Attempt(HollowMindReason reason, PlayerRoutineMemory.Prediction prediction, int safeCandidates,
                PredictiveObservationPreparation preparation, Map<String, Integer> rejections) {
            this(reason, prediction, safeCandidates, preparation, rejections, null);
        }
        /**
         * Used by early exits that have nothing to count, so the rejection map is empty.
         */
        public Attempt(HollowMindReason reason, PlayerRoutineMemory.Prediction prediction, int safeCandidates,
                PredictiveObservationPreparation preparation) { this(reason, prediction, safeCandidates, preparation, Map.of()); }
        /**
         * Success depends only on a position having been chosen, not on the reason code.
         */
        public boolean success() { return preparation != null; }
        /**
         * Returns a copy because records are immutable; every other field is carried over
         * unchanged.
         */
        public Attempt withSelection(DebugPredictionSnapshots.Selection value) {
            return new Attempt(reason, prediction, safeCandidates, preparation, rejections, value);
        }
    }

    public static Attempt tryPrepare(ServerPlayer player) {
        return tryPrepare(player, EncounterOrigin.AUTONOMOUS);
    }

    /**
     * The gates run from cheapest to costliest, and each returns a zero safe count with no
     * prediction before any routine memory is read.
     */
    public static Attempt tryPrepare(ServerPlayer player, EncounterOrigin origin) {
        if (!player.m_6084_() || player.m_213877_() || player.m_5833_()) return new Attempt(HollowMindReason.INVALID_PLAYER, null, 0, null);
        if (player.m_9236_().m_46472_() != Level.f_46428_) return new Attempt(HollowMindReason.DIMENSION_NOT_ELIGIBLE, null, 0, null);
        if (!HollowMindManager.surfaceContext(player)) return new Attempt(HollowMindReason.PLAYER_NOT_SURFACE, null, 0, null);
        PlayerRoutineMemory memory = HollowMindData.get(player.f_8924_).state(player.m_20148_()).routine();
        long now = player.f_8924_.m_129783_().m_46467_();
        // From here on the code uses the selection's current cell and prediction, not the memory's
        // own, so a snapshot chosen by DebugPredictionSnapshots replaces the live forecast.
        DebugPredictionSnapshots.Selection selection = DebugPredictionSnapshots.INSTANCE.select(player.m_20148_(),
                memory.current(), memory.predict(now), now, origin);
        PlayerRoutineMemory.Prediction prediction = selection.prediction();
        // valueOf needs the prediction's reason string to match a HollowMindReason constant
        // exactly; any other string throws IllegalArgumentException.
        if (!prediction.available()) return new Attempt(HollowMindReason.valueOf(prediction.reason()), prediction, 0, null).withSelection(selection);
        return prepare(player.m_284548_(), player.m_20182_(), player.m_20154_(), selection.current(), prediction)
                .withSelection(selection);
    }

    /**
     * Callable directly with any level, position, look vector and route, which is how tryPrepare
     * reaches it once its player checks pass.
     */
    public static Attempt prepare(ServerLevel level, Vec3 player, Vec3 look, RouteCell current,
            PlayerRoutineMemory.Prediction prediction) {
        if (!prediction.available() || current == null) return new Attempt(HollowMindReason.NO_PREDICTED_TARGET, prediction, 0, null);
        // Path index 0 is the current cell, and index i ≥ 1 is prediction cell i − 1; the lookup
        // at the end depends on this offset.
        ArrayList<Vec3> path = new ArrayList<>();
        path.add(current.center(player.f_82480_));
        prediction.cells().forEach(cell -> path.add(cell.center(player.f_82480_)));
        PredictiveObservationPreparation best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        int safe = 0;
        Map<String, Integer> rejected = new TreeMap<>();
        // Starting at 2 skips the current cell and the first predicted cell as targets. With three
        // predicted cells the path has four points, so only cells 1 and 2 are tried.
        for (int i = 2; i < path.size(); i++) {
            Vec3 target = path.get(i);
            BlockPos targetColumn = BlockPos.m_274446_(target);
            if (!level.m_46805_(targetColumn)) {
                rejected.merge("TARGET_UNLOADED", 1, Integer::sum);
                continue;
            }
            // The path points share one height taken from the player's position, so each target is
            // dropped onto the surface height of its own column before any distance is measured.
            target = new Vec3(target.f_82479_,
                    level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, targetColumn.m_123341_(),
                            targetColumn.m_123343_()),
                    target.f_82481_);
            // Targets within 12 of the player horizontally are skipped, since the player is
            // treated as having already reached them.
            if (horizontalDistance(player, target) <= 12.0) {
                rejected.merge("ARRIVAL_ALREADY_NEAR", 1, Integer::sum);
                continue;
            }
            // The y component is zeroed so the travel direction lies flat. For example, a step
            // along +x gives direction (1, 0, 0) and a side vector of (0, 0, 1).
            Vec3 direction = target.m_82546_(path.get(i - 1)).m_82542_(1.0, 0.0, 1.0).m_82541_();
            Vec3 side = new Vec3(-direction.f_82481_, 0.0, direction.f_82479_);
            // This gives six candidates per target: 5, 8 and 12 out on the left, then on the
            // right.
            for (double offset : new double[] {5.0, 8.0, 12.0}) {
                for (int sign : new int[] {-1, 1}) {
                    Vec3 p = target.m_82549_(side.m_82490_(offset * sign));
                    BlockPos column = BlockPos.m_274446_(p);
                    if (!level.m_46805_(column)) {
                        rejected.merge("SPAWN_UNLOADED", 1, Integer::sum);
                        continue;
                    }
                    int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.m_123341_(),
                            column.m_123343_());
                    // The spawn is snapped to the centre of its column at that column's surface
                    // height, so it can differ slightly from p.
                    Vec3 spawn = new Vec3(column.m_123341_() + 0.5, y, column.m_123343_() + 0.5);
                    double distance = spawn.m_82554_(player);
                    // The offset is measured against the whole route, not just this segment, so a
                    // point can pass as near because it is close to another part of the path.
                    double corridor = corridorDistance(spawn, path);
                    if (distance < PredictiveObservationConfig.MIN_DISTANCE || distance > PredictiveObservationConfig.MAX_DISTANCE) {
                        rejected.merge("DISTANCE_RANGE", 1, Integer::sum);
                        continue;
                    }
                    if (corridor < PredictiveObservationConfig.MIN_OFFSET || corridor > PredictiveObservationConfig.MAX_OFFSET) {
                        rejected.merge("CORRIDOR_OFFSET", 1, Integer::sum);
                        continue;
                    }
                    ObservationSpawnSafety.Result safety = ObservationSpawnSafety.inspect(level, spawn);
                    if (!safety.safe()) {
                        // The safety result's reason name becomes a rejection key, so the map can
                        // hold keys beyond the four fixed ones used here.
                        rejected.merge(safety.reason().name(), 1, Integer::sum);
                        DontLetItLearn.LOGGER.debug("[PredictiveObservation] Rejected spawn={} height={} ground={} reason={}",
                                spawn, y, level.m_8055_(BlockPos.m_274446_(spawn).m_7495_()), safety);
                        continue;
                    }
                    safe++;
                    // This is zero inside the preferred band and grows by one for each unit of
                    // distance outside it.
                    double distancePenalty = Math.max(0.0, PredictiveObservationConfig.PREFERRED_MIN_DISTANCE - distance)
                            + Math.max(0.0, distance - PredictiveObservationConfig.PREFERRED_MAX_DISTANCE);
                    // The penalty applies when the line from a point 1.6 above the player to a
                    // point 4 above the spawn lies close to the look direction (the measure
                    // exceeds 0.96). This pushes the choice away from where the player is already
                    // looking.
                    double crosshairPenalty = look.m_82541_().m_82526_(spawn.m_82520_(0.0, 4.0, 0.0)
                            .m_82546_(player.m_82520_(0.0, 1.6, 0.0)).m_82541_()) > 0.96 ? 4.0 : 0.0;
                    // Lower is better. A candidate 30 away, inside the preferred band and off the
                    // crosshair, scores 0 + 2.5 × 0.1 + 0 = 0.25.
                    double score = distancePenalty * 4.0 + Math.abs(distance - 27.5) * 0.1 + crosshairPenalty;
                    // The strict comparison keeps the first of any tied candidates, so earlier
                    // targets, smaller offsets and the left side win ties.
                    if (score < bestScore) {
                        bestScore = score;
                        // Uses i − 1 because of the path offset set up above, so targetCell is the
                        // predicted cell the target came from.
                        best = new PredictiveObservationPreparation(prediction.cells().get(i - 1), target, spawn,
                                prediction.confidence(), distance, corridor);
                    }
                }
            }
        }
        // The reason reflects only whether a best position exists. The rejection counts are
        // copied, so the returned map no longer tracks the working TreeMap.
        return new Attempt(best == null ? HollowMindReason.NO_SAFE_PREDICTIVE_POSITION
                : HollowMindReason.PREDICTIVE_OBSERVATION_SELECTED, prediction, safe, best, Map.copyOf(rejected));
    }

    private static double horizontalDistance(Vec3 a, Vec3 b) { return Math.sqrt(a.m_82546_(b).m_165925_()); }

    /**
     * Returns the smallest flat distance from p to any segment of the path. A path with fewer than
     * two points has no segments and gives positive infinity, which fails any MAX_OFFSET check.
     */
    public static double corridorDistance(Vec3 p, List<Vec3> path) {
        double best = Double.POSITIVE_INFINITY;
        for (int i = 1; i < path.size(); i++) {
            Vec3 a = path.get(i - 1);
            Vec3 delta = path.get(i).m_82546_(a).m_82542_(1.0, 0.0, 1.0);
            // t is p's position along the segment, clamped to 0..1. The 1.0e-3 floor stops a
            // zero-length segment from dividing by zero; it then yields t = 0, the segment's
            // start. For a segment from (0,0) to (10,0) and p at (4,3), t = 0.4, the nearest point
            // is (4,0), and the distance is 3.
            double t = Math.max(0.0, Math.min(1.0,
                    p.m_82546_(a).m_82542_(1.0, 0.0, 1.0).m_82526_(delta) / Math.max(1.0e-3, delta.m_82556_())));
            best = Math.min(best, horizontalDistance(p, a.m_82549_(delta.m_82490_(t))));
        }
        return best;
    }
}
