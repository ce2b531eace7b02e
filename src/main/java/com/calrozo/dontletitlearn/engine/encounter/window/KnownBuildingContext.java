/*
 * Decides whether a feet position counts as inside a remembered building. It combines three tests
 * into a score and a named reason: the stored bounds, a copy of them grown by the tolerances, and
 * structural evidence sampled at the feet. resolve picks the best passing building from the saved
 * memories and labels the outcome. resolveManual falls back to buildings detected live around the
 * player, turned into unsaved memories whose id comes from their position. The window observation
 * context and instance reuse inside to keep checking a running encounter.
 */
package com.calrozo.dontletitlearn.engine.encounter.window;

import com.calrozo.dontletitlearn.engine.encounter.building.BuildingCandidate;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingDetector;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingFeature;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingGeometry;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemory;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemoryData;
import com.calrozo.dontletitlearn.engine.encounter.building.StructuralEvidence;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class KnownBuildingContext {
    /**
     * The remembered box is grown by 2 blocks on each horizontal side and 3 vertically. A position
     * inside that margin still counts as associated with the building.
     */
    public static final double HORIZONTAL_TOLERANCE = 2.0; public static final double VERTICAL_TOLERANCE = 3.0;
    /**
     * Example: exact horizontal match 3, vertical 1, roof 2, four wall directions 3, floor 1 gives
     * 10, which passes. With no roof and two walls the total is 3+1+1+1 = 6, which fails.
     */
    private static final int MIN_INSIDE_SCORE = 8; private KnownBuildingContext() {}

    /**
     * The building is null for PLAYER_OUTSIDE_BUILDING and NO_CURRENT_BUILDING, and set for
     * SUCCESS and BUILDING_UNKNOWN.
     */
    public record Resolution(WindowObservationStartResult result, BuildingMemory building) {}
    public static AABB bounds(BuildingMemory b) { return new AABB(b.minBounds(), b.maxBounds()); }

    /**
     * Keeps every intermediate test so a verdict can be explained afterwards. structure is null
     * whenever dimension is false.
     */
    public record InsideReport(UUID building, AABB rememberedBounds, AABB containmentBounds, Vec3 player,
            boolean dimension, boolean horizontalExact, boolean horizontalTolerant, boolean verticalExact,
            boolean vertical, boolean structureAssociated, StructuralEvidence structure, int score,
            boolean inside, String reason) {}

    /**
     * Evidence is sampled only in the building's own dimension, so a wrong dimension leaves it
     * null and the result is never inside. Association comes from the tolerant bounds or from a
     * strongly enclosed room (roof and at least three wall directions) whose bounds touch a
     * recorded feature. The second route lets a player in a room outside the stored box still
     * count.
     */
    public static InsideReport inspect(ServerLevel level, BuildingMemory b, Vec3 feet) {
        AABB box = bounds(b); AABB expanded = box.m_82377_(HORIZONTAL_TOLERANCE, VERTICAL_TOLERANCE, HORIZONTAL_TOLERANCE);
        boolean dimension = b.dimension().equals(level.m_46472_().m_135782_().toString());
        boolean horizontal = horizontal(box, feet), tolerant = horizontal(expanded, feet);
        // Like the horizontal test, vertical containment is half-open: the minimum is included and
        // the maximum excluded.
        boolean verticalExact = feet.f_82480_ >= box.f_82289_ && feet.f_82480_ < box.f_82292_, vertical = feet.f_82480_ >= expanded.f_82289_ && feet.f_82480_ < expanded.f_82292_;
        StructuralEvidence evidence = dimension ? StructuralEvidence.sample(level, feet) : null;
        boolean strong = evidence != null && evidence.roof() && evidence.wallDirections() >= 3;
        boolean linked = strong && associated(b, evidence.structuralBounds());
        boolean associated = tolerant || linked;
        // The exact box gives 3; otherwise tolerant bounds or a linked room gives 2.
        int score = (horizontal ? 3 : tolerant ? 2 : linked ? 2 : 0) + (vertical ? 1 : 0);
        // Each wall direction after the first adds one point, so a single wall adds nothing.
        if (evidence != null) { score += evidence.roof() ? 2 : 0; score += Math.max(0, evidence.wallDirections() - 1); score += evidence.floor() ? 1 : 0; }
        boolean geometryValid = BuildingGeometry.inspect(b).consistent();
        // Beyond the score, inside needs consistent stored geometry and loaded evidence. It also
        // needs either a floor under the feet or strong enclosure.
        boolean inside = geometryValid && dimension && associated && evidence != null && evidence.loaded()
            && score >= MIN_INSIDE_SCORE && (evidence.floor() || strong);
        // Failure reasons are checked in this order, so the first failing condition is the one
        // named. An inside result outside the tolerant box means only the linked room gave
        // association.
        String reason = inside ? (tolerant ? "LIKELY_INSIDE" : "INSIDE_LINKED_ROOM_OUTSIDE_FEATURE_BOUNDS")
            : !geometryValid ? "INCONSISTENT_BUILDING_GEOMETRY" : !dimension ? "WRONG_DIMENSION"
            : evidence != null && !evidence.loaded() ? "UNLOADED_STRUCTURE"
            : !associated ? "NO_BOUNDS_OR_ENCLOSED_ROOM_ASSOCIATION"
            : evidence != null && !evidence.floor() && !strong ? "NO_FOOT_SUPPORT_OR_STRONG_ENCLOSURE"
            : "INSUFFICIENT_STRUCTURE_SCORE (" + score + " < " + MIN_INSIDE_SCORE + ")";
        return new InsideReport(b.id(), box, expanded, feet, dimension, horizontal, tolerant, verticalExact, vertical, linked, evidence, score, inside, reason);
    }
    /**
     * Half-open on x and z, matching the vertical test.
     */
    private static boolean horizontal(AABB box, Vec3 feet) {
        return feet.f_82479_ >= box.f_82288_ && feet.f_82479_ < box.f_82291_ && feet.f_82481_ >= box.f_82290_ && feet.f_82481_ < box.f_82293_;
    }
    /**
     * The room is grown by 0.05 so feature blocks on its edge still count. Each feature is tested
     * at its block centre.
     */
    private static boolean associated(BuildingMemory b, AABB room) {
        AABB boundary = room.m_82400_(0.05);
        return b.doors().stream().anyMatch(p -> boundary.m_82390_(Vec3.m_82512_(p))) || b.windows().stream().anyMatch(p -> boundary.m_82390_(Vec3.m_82512_(p)))
            || b.beds().stream().anyMatch(p -> boundary.m_82390_(Vec3.m_82512_(p))) || b.storage().stream().anyMatch(p -> boundary.m_82390_(Vec3.m_82512_(p)))
            || b.utilities().stream().anyMatch(p -> boundary.m_82390_(Vec3.m_82512_(p)));
    }
    public static boolean inside(ServerLevel l, BuildingMemory b, Vec3 p) { return inspect(l, b, p).inside(); }
    /**
     * Scans at most 12 blocks upward and returns false at the first unloaded block. Leaves are
     * skipped so a tree canopy is not taken as a roof. The first other block whose shape is not
     * empty counts as a roof.
     */
    public static boolean roof(ServerLevel level, BlockPos from) {
        for (int y = 1; y <= 12; y++) { BlockPos p = from.m_6630_(y);
            if (!level.m_46805_(p)) return false; if (!(level.m_8055_(p).m_60734_() instanceof LeavesBlock) && !level.m_8055_(p).m_60812_(level, p).m_83281_()) return true; }
        return false;
    }

    public static Resolution resolve(ServerPlayer player) {
        return resolve(player.m_284548_(), player.m_20182_(), BuildingMemoryData.get(player.m_284548_()).all());
    }
    /**
     * A containing building with familiarity below 1 still comes back, but as BUILDING_UNKNOWN.
     * Otherwise the result depends on distance: a same-dimension centre within squared distance
     * 4096 (64 blocks) means outside a nearby building.
     */
    public static Resolution resolve(ServerLevel level, Vec3 feet, List<BuildingMemory> memories) {
        String dimension = level.m_46472_().m_135782_().toString(); BuildingMemory containing = select(level, feet, memories);
        if (containing != null) return new Resolution(containing.familiarity() < 1 ? WindowObservationStartResult.BUILDING_UNKNOWN : WindowObservationStartResult.SUCCESS, containing);
        boolean nearby = memories.stream().anyMatch(b -> b.dimension().equals(dimension) && b.center().m_123331_(BlockPos.m_274446_(feet)) < 4096);
        return new Resolution(nearby ? WindowObservationStartResult.PLAYER_OUTSIDE_BUILDING : WindowObservationStartResult.NO_CURRENT_BUILDING, null);
    }
    /**
     * Among inside reports, the highest score wins. Ties go to the smaller remembered volume, then
     * the smaller id string, so the choice does not depend on list order. The winner is mapped
     * back to its memory by id; with no inside report the result is null.
     */
    public static BuildingMemory select(ServerLevel level, Vec3 feet, List<BuildingMemory> buildings) {
        return buildings.stream().map(b -> inspect(level, b, feet)).filter(InsideReport::inside)
            .sorted(Comparator.comparingInt(InsideReport::score).reversed()
                .thenComparingDouble(r -> volume(r.rememberedBounds())).thenComparing(r -> r.building().toString()))
            .map(r -> buildings.stream().filter(b -> b.id().equals(r.building())).findFirst().orElseThrow()).findFirst().orElse(null);
    }
    private static double volume(AABB box) { return box.m_82362_() * box.m_82376_() * box.m_82385_(); }
    /**
     * The id is a name-based UUID built from the dimension and the bounds text. The same candidate
     * bounds in the same dimension therefore always get the same id.
     */
    public static BuildingMemory detected(ServerLevel level, BuildingCandidate candidate) {
        AABB box = candidate.bounds(); UUID id = UUID.nameUUIDFromBytes((level.m_46472_().m_135782_() + ":" + box).getBytes(StandardCharsets.UTF_8));
        return new BuildingMemory(id, level.m_46472_().m_135782_().toString(), BlockPos.m_274446_(candidate.center()),
            BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_), BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_),
            0L, 0, 0, candidate.positions(BuildingFeature.DOOR), candidate.positions(BuildingFeature.WINDOW), candidate.positions(BuildingFeature.BED),
            candidate.positions(BuildingFeature.STORAGE), candidate.positions(BuildingFeature.UTILITY));
    }
    /**
     * Only a saved SUCCESS skips live detection. A detected building that passes inside is
     * returned as SUCCESS with no familiarity check. If none passes, the original result is
     * returned unchanged, for example BUILDING_UNKNOWN.
     */
    public static Resolution resolveManual(ServerPlayer player) {
        Resolution known = resolve(player); if (known.result() == WindowObservationStartResult.SUCCESS) return known;
        ServerLevel level = player.m_284548_();
        List<BuildingMemory> candidates = BuildingDetector.detect(level, player.m_20182_()).stream().map(c -> detected(level, c)).toList();
        BuildingMemory selected = select(level, player.m_20182_(), candidates);
        return selected == null ? known : new Resolution(WindowObservationStartResult.SUCCESS, selected);
    }
}
