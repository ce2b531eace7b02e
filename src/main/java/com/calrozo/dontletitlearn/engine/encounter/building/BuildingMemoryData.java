/*
 * Keeps one saved map from building id to BuildingMemory, fetched through the server's overworld
 * storage so that every level shares it, and writes the map out as an NBT list. A finished scan
 * goes through recordCompletedScan. It rounds the candidate's box to block bounds, uses
 * matchReport to look for an earlier memory of the same building, and then either replaces that
 * entry under its id or creates a new one. near, nearestReusable and findMatching leave the map
 * unchanged, and restoreCandidate rechecks live blocks before a memory is reused. load repairs or
 * keeps damaged entries, and the mutators flag the data dirty so that changes get saved.
 */
package com.calrozo.dontletitlearn.engine.encounter.building;

import com.calrozo.dontletitlearn.DontLetItLearn;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Overworld-owned registry of shared building experience. */
public final class BuildingMemoryData extends SavedData {
    private static final String DATA_NAME = "dontletitlearn_building_memory";
    /**
     * Centers more than 14 blocks apart never match; the merge-check logging uses twice this
     * distance, or 28 blocks.
     */
    private static final double MAX_MATCH_DISTANCE = 14.0D;
    /**
     * The fraction of the smaller box's volume that both boxes must share.
     */
    private static final double MIN_SPATIAL_OVERLAP = 0.60D;
    /**
     * Shared anchors divided by the larger of the two anchor counts must reach this fraction.
     */
    private static final double MIN_SHARED_COVERAGE = 0.50D;
    /**
     * Keyed by memory id; every update replaces the whole record under its existing key.
     */
    private final Map<UUID, BuildingMemory> memories = new HashMap<>();

    public static BuildingMemoryData get(ServerLevel level) {
        // Resolves against the server's overworld storage whichever level is passed, loading from
        // disk on first use or creating an empty instance.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(BuildingMemoryData::load, BuildingMemoryData::new, DATA_NAME);
    }

    public static BuildingMemoryData load(CompoundTag tag) {
        BuildingMemoryData data = new BuildingMemoryData();
        // 10 = compound tag type
        ListTag list = tag.m_128437_("Buildings", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            try {
                // The constructor normalizes the entry; if a malformed field makes this throw, the
                // catch below drops only this entry.
                BuildingMemory memory = new BuildingMemory(entry.m_128342_("Id"), entry.m_128461_("Dimension"),
                        readPos(entry, "Center"), readPos(entry, "Min"), readPos(entry, "Max"), entry.m_128454_("LastScan"),
                        entry.m_128451_("Familiarity"), entry.m_128451_("Scans"), readPositions(entry, "Doors"),
                        readPositions(entry, "Windows"), readPositions(entry, "Beds"),
                        readPositions(entry, "Storage"), readPositions(entry, "Utilities"));
                // Window fields are applied afterwards; when a key is absent, the defaults -1 and
                // null are used. The saver omits LastObservedWindow when there is no position.
                memory = memory.withWindowMemory(entry.m_128451_("WindowObservations"),
                        entry.m_128441_("LastWindowObservation") ? entry.m_128454_("LastWindowObservation") : -1L,
                        entry.m_128441_("LastObservedWindow") ? readPos(entry, "LastObservedWindow") : null);
                // Only inconsistent records, meaning those with invalid bounds or a center outside
                // them, go through repair or quarantine.
                BuildingGeometry.Report geometry = BuildingGeometry.inspect(memory);
                if (!geometry.consistent()) {
                    // When the bounds are valid and at least half the features lie inside them,
                    // the bounds are believed and the center is recomputed from them.
                    if (geometry.boundsTrustworthy()) {
                        BuildingMemory repaired = BuildingGeometry.recenter(memory);
                        DontLetItLearn.LOGGER.warn("""
                                [BuildingMemory][GeometryRepair] id={} oldCenter={} bounds={} newCenter={} reason=CENTER_OUTSIDE_RAW_BOUNDS distance={} strategy=RECENTER_TRUSTED_STORED_BOUNDS""",
                                memory.id(), memory.center(), new AABB(memory.minBounds(), memory.maxBounds()),
                                repaired.center(), geometry.rawDistance());
                        memory = repaired;
                        // Marking the data dirty writes the repaired center on the next save, so
                        // the repair is not repeated at every load.
                        data.m_77762_();
                    } else {
                        // Preserve the damaged record rather than deleting it.
                        DontLetItLearn.LOGGER.warn("""
                                [BuildingMemory][GeometryInvalid] id={} center={} min={} max={} report={} action=PRESERVE_AND_EXCLUDE_UNTIL_LEGITIMATE_RESCAN""",
                                memory.id(), memory.center(), memory.minBounds(), memory.maxBounds(), geometry);
                    }
                }
                // An entry with a duplicate id replaces the one loaded before it.
                data.memories.put(memory.id(), memory);
            } catch (RuntimeException exception) {
                // A partial or incompatible record must not reject the other valid building memories.
                DontLetItLearn.LOGGER.warn("[BuildingMemory] Unreadable entry index={}; retaining other entries", i, exception);
            }
        }
        return data;
    }

    /**
     * List.copyOf returns an unmodifiable snapshot that does not follow later changes to the map.
     */
    public List<BuildingMemory> all() { return List.copyOf(memories.values()); }

    public BuildingMemory recordCompletedScan(ServerLevel level, BuildingCandidate candidate) {
        // Every stored memory is compared against this string form of the dimension key.
        String dimension = level.m_46472_().m_135782_().toString();
        // Mins are floored and maxes are ceiled so the block bounds cover the whole candidate box;
        // x from 3.5 to 12.2 becomes 3 to 13.
        int minX = (int) Math.floor(candidate.bounds().f_82288_);
        int minY = (int) Math.floor(candidate.bounds().f_82289_);
        int minZ = (int) Math.floor(candidate.bounds().f_82290_);
        int maxX = (int) Math.ceil(candidate.bounds().f_82291_);
        int maxY = (int) Math.ceil(candidate.bounds().f_82292_);
        int maxZ = (int) Math.ceil(candidate.bounds().f_82293_);
        BlockPos min = new BlockPos(minX, minY, minZ);
        BlockPos max = new BlockPos(maxX, maxY, maxZ);
        // Throws before anything is stored if any axis spans 0 or more than 256 blocks, for
        // example a box whose min and max are the same whole number.
        BlockPos center = BuildingGeometry.center(min, max);
        // Log match diagnostics only for nearby or overlapping memories in the same dimension.
        for (BuildingMemory old : memories.values()) {
            if (!old.dimension().equals(dimension)) {
                continue;
            }
            MatchReport report = matchReport(old, candidate, center);
            if (report.centerDistance() <= MAX_MATCH_DISTANCE * 2.0D || report.boundsOverlap()) {
                DontLetItLearn.LOGGER.debug("""
                        [BuildingMemory][MergeCheck] oldId={} oldCenter={} oldBounds={} incomingCenter={} incomingBounds={} criteria={}""",
                        old.id(), old.center(), new AABB(old.minBounds(), old.maxBounds()),
                        center, candidate.bounds(), report);
            }
        }
        // Multi-metric identity rule; center proximity alone is not enough.
        BuildingMemory previous = memories.values().stream()
                .filter(memory -> memory.dimension().equals(dimension))
                .filter(memory -> matches(memory, candidate, center))
                .min(Comparator.comparingDouble(memory -> memory.center().m_123331_(center)))
                .orElse(null);
        // A matched memory keeps its id, so the put below overwrites it instead of adding a second
        // entry; with no match, a random id starts a new building.
        UUID id = previous == null ? UUID.randomUUID() : previous.id();
        // A first scan sets both scans and familiarity to 1. Scans then grow by one each time
        // without limit, while familiarity stops at 5.
        int scans = previous == null ? 1 : previous.completedScans() + 1;
        int familiarity = Math.min(5,
                previous == null ? 1 : previous.familiarity() + 1);
        // Features come only from this scan, so positions it did not find are dropped; the scan
        // time is read from the overworld.
        BuildingMemory replacement = new BuildingMemory(id, dimension, center, min, max,
                level.m_7654_().m_129783_().m_46467_(), familiarity, scans, candidate.positions(BuildingFeature.DOOR), candidate.positions(BuildingFeature.WINDOW),
                candidate.positions(BuildingFeature.BED), candidate.positions(BuildingFeature.STORAGE), candidate.positions(BuildingFeature.UTILITY));
        if (previous != null) {
            // Window history is carried over from the matched memory, because the new record would
            // otherwise start with none.
            replacement = replacement.withWindowMemory(previous.windowObservationCount(),
                    previous.lastWindowObservationGameTime(), previous.lastObservedWindowPos());
        }
        // The center came from these same bounds, so failing here throws and leaves the map
        // untouched.
        if (!BuildingGeometry.inspect(replacement).consistent()) {
            throw new IllegalStateException("Learned building geometry invariant failed: " + replacement);
        }
        DontLetItLearn.LOGGER.debug("""
                [BuildingMemory][MergeResult] action={} oldId={} oldCenter={} oldBounds={} \
                incomingCenter={} incomingBounds={} resultId={} resultCenter={} resultBounds={}""",
                previous == null ? "CREATE" : "UPDATE", previous == null ? "NONE" : previous.id(),
                previous == null ? "N/A" : previous.center(),
                previous == null ? "N/A" : new AABB(previous.minBounds(), previous.maxBounds()),
                center, candidate.bounds(), replacement.id(), replacement.center(),
                new AABB(replacement.minBounds(), replacement.maxBounds()));
        memories.put(id, replacement);
        m_77762_();
        return replacement;
    }

    /** Read-only nearby lookup, nearest first; it does not change familiarity. */
    public List<BuildingMemory> near(ServerLevel level, BlockPos origin, double radius) {
        // Squared distances are compared to avoid a square root per memory; a radius of 10 admits
        // centers at squared distance 100 or less.
        double radiusSquared = radius * radius;
        String dimension = level.m_46472_().m_135782_().toString();
        return memories.values().stream()
                .filter(memory -> memory.dimension().equals(dimension))
                .filter(memory -> memory.center().m_123331_(origin) <= radiusSquared)
                .sorted(Comparator.comparingDouble(memory -> memory.center().m_123331_(origin)))
                .toList();
    }

    /** A remembered building paired with the candidate restored from it. */
    public record ReusableBuilding(BuildingMemory memory, BuildingCandidate candidate) {
    }

    /** Picks the best-scoring nearby memory whose candidate can still be restored. */
    public ReusableBuilding nearestReusable(ServerLevel level, Vec3 origin, double radius) {
        // Each nearby memory is restored against live blocks, and those that fail are dropped. The
        // highest detector selection score wins rather than the nearest memory, and the result is
        // null when no memory survives.
        return near(level, BlockPos.m_274446_(origin), radius).stream()
                .map(memory -> new ReusableBuilding(memory, restoreCandidate(level, memory)))
                .filter(reusable -> reusable.candidate() != null)
                .max(Comparator.comparingDouble(
                        reusable -> BuildingDetector.selectionScore(reusable.candidate(), origin)))
                .orElse(null);
    }

    public BuildingMemory findMatching(ServerLevel level, BuildingCandidate candidate) {
        // The lookup center is the block containing the candidate's own center, not the
        // rounded-bounds center that recordCompletedScan uses; nothing is stored.
        BlockPos center = BlockPos.m_274446_(candidate.center());
        return memories.values().stream()
                .filter(memory -> memory.dimension().equals(level.m_46472_().m_135782_().toString()))
                .filter(memory -> matches(memory, candidate, center))
                .min(Comparator.comparingDouble(
                        memory -> memory.center().m_123331_(center)))
                .orElse(null);
    }

    public boolean setFamiliarity(UUID id, int familiarity) {
        BuildingMemory old = memories.get(id);
        // An unknown id leaves the map untouched and returns false.
        if (old == null) return false;
        // Rebuilding through the constructor clamps the requested familiarity to 0 to 5, and
        // withWindowMemory restores the history that constructor resets.
        memories.put(id, new BuildingMemory(old.id(), old.dimension(), old.center(), old.minBounds(), old.maxBounds(),
                old.lastScanGameTime(), familiarity, old.completedScans(), old.doors(), old.windows(),
                old.beds(), old.storage(), old.utilities()).withWindowMemory(old.windowObservationCount(),
                old.lastWindowObservationGameTime(), old.lastObservedWindowPos()));
        m_77762_();
        return true;
    }

    /** Rebuilds a candidate from remembered features using current block state. */
    public static BuildingCandidate restoreCandidate(ServerLevel level, BuildingMemory memory) {
        // Inconsistent memories, including those load kept without repair, are never restored.
        if (!BuildingGeometry.inspect(memory).consistent()) {
            return null;
        }
        // Revalidate role by role: a saved block may have been replaced since the scan.
        List<BuildingIndicator> restored = new ArrayList<>();
        // Reject the entire memory on any role mismatch instead of salvaging the other entries.
        if (!addValidIndicators(level, restored, memory.doors(), BuildingFeature.DOOR)
                || !addValidIndicators(level, restored, memory.windows(), BuildingFeature.WINDOW)
                || !addValidIndicators(level, restored, memory.beds(), BuildingFeature.BED)
                || !addValidIndicators(level, restored, memory.storage(), BuildingFeature.STORAGE)
                || !addValidIndicators(level, restored, memory.utilities(), BuildingFeature.UTILITY)) {
            return null;
        }
        BlockPos min = memory.minBounds();
        BlockPos max = memory.maxBounds();
        // Requalify with the detector inside the stored bounds, widened horizontally by three blocks.
        BuildingDetector.ClusterReport report = BuildingDetector.qualify(level, restored,
                new AABB(min, max).m_82377_(3.0D, 0.0D, 3.0D));
        // Without structural bounds, fall back to the stored bounds; otherwise use the detector's candidate.
        if (!report.accepted()) return null;
        return report.structuralBounds() == null
                ? new BuildingCandidate(restored, report.score(), new AABB(min, max))
                : report.candidate();
    }

    private static boolean addValidIndicators(ServerLevel level, List<BuildingIndicator> destination,
                                              List<BlockPos> positions, BuildingFeature feature) {
        // Stops at the first position that is not loaded or no longer classifies as the expected
        // role. Indicators added before that point stay in destination, but the caller discards
        // the whole list on false. An empty list returns true.
        for (BlockPos position : positions) {
            if (!level.m_46805_(position) || BuildingDetector.classify(level.m_8055_(position)) != feature) {
                return false;
            }
            destination.add(new BuildingIndicator(position, feature));
        }
        return true;
    }

    public boolean recordWindowObservation(UUID id, long gameTime, BlockPos window) {
        BuildingMemory old = memories.get(id);
        if (old == null) return false;
        // The count grows by one, and the time and position are replaced by the latest values.
        memories.put(id, old.withWindowMemory(old.windowObservationCount() + 1, gameTime, window));
        m_77762_();
        return true;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (BuildingMemory memory : memories.values()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Id", memory.id());
            entry.m_128359_("Dimension", memory.dimension());
            writePos(entry, "Center", memory.center()); writePos(entry, "Min", memory.minBounds());
            writePos(entry, "Max", memory.maxBounds()); entry.m_128356_("LastScan", memory.lastScanGameTime());
            entry.m_128405_("Familiarity", memory.familiarity());
            entry.m_128405_("Scans", memory.completedScans());
            entry.m_128405_("WindowObservations", memory.windowObservationCount());
            // The timestamp is always written, even the -1 that means no observation, while the
            // position is written only when present; load's presence checks match this.
            entry.m_128356_("LastWindowObservation", memory.lastWindowObservationGameTime());
            if (memory.lastObservedWindowPos() != null) {
                writePos(entry, "LastObservedWindow", memory.lastObservedWindowPos());
            }
            writePositions(entry, "Doors", memory.doors()); writePositions(entry, "Windows", memory.windows());
            writePositions(entry, "Beds", memory.beds()); writePositions(entry, "Storage", memory.storage());
            writePositions(entry, "Utilities", memory.utilities());
            list.add(entry);
        }
        tag.m_128365_("Buildings", list);
        return tag;
    }

    /**
     * Each position is stored as one packed long, which readPos and readPositions unpack with the
     * matching call.
     */
    private static void writePos(CompoundTag tag, String key, BlockPos pos) { tag.m_128356_(key, pos.m_121878_()); }

    /** Breakdown of the criteria used to decide whether a memory matches a scanned candidate. */
    public record MatchReport(double centerDistance, boolean boundsOverlap, double overlapCoverage,
                              int exactSharedAnchors, double sharedCoverage,
                              boolean mutuallyContainedCenters, boolean accepted, String reason) {
    }

    /** A match requires close centers, overlapping bounds and shared typed anchors. */
    private static boolean matches(BuildingMemory old, BuildingCandidate candidate, BlockPos center) {
        return matchReport(old, candidate, center).accepted();
    }

    public static MatchReport matchReport(BuildingMemory old, BuildingCandidate candidate, BlockPos center) {
        AABB oldBounds = new AABB(old.minBounds(), old.maxBounds());
        AABB candidateBounds = candidate.bounds();
        // True Euclidean distance, compared directly against MAX_MATCH_DISTANCE.
        double centerDistance = Math.sqrt(old.center().m_123331_(center));
        boolean boundsOverlap = oldBounds.m_82381_(candidateBounds);
        // Each axis overlap is the shared length of the two intervals, clipped at zero; old x from
        // 0 to 10 and candidate x from 5 to 20 give min(10, 20) - max(0, 5) = 5.
        double overlapX = Math.max(0.0D, Math.min(oldBounds.f_82291_, candidateBounds.f_82291_)
                - Math.max(oldBounds.f_82288_, candidateBounds.f_82288_));
        double overlapY = Math.max(0.0D, Math.min(oldBounds.f_82292_, candidateBounds.f_82292_)
                - Math.max(oldBounds.f_82289_, candidateBounds.f_82289_));
        double overlapZ = Math.max(0.0D, Math.min(oldBounds.f_82293_, candidateBounds.f_82293_)
                - Math.max(oldBounds.f_82290_, candidateBounds.f_82290_));
        double overlapVolume = overlapX * overlapY * overlapZ;
        // A 512-volume candidate lying fully inside a 1000-volume memory gives 512 / 512 = 1.0. If
        // either box has zero volume, coverage is 0, so it fails the overlap rule.
        double smallestVolume = Math.min(oldBounds.m_82362_() * oldBounds.m_82376_() * oldBounds.m_82385_(),
                candidateBounds.m_82362_() * candidateBounds.m_82376_() * candidateBounds.m_82385_());
        // Intersection volume relative to the smaller of the two boxes, not IoU.
        double overlapCoverage = smallestVolume > 0.0D ? overlapVolume / smallestVolume : 0.0D;

        // Anchors compare by position and role together, so a block stored as a window but now
        // seen as a door is not shared.
        List<BuildingIndicator> previousAnchors = anchors(old);
        List<BuildingIndicator> currentAnchors = candidate.indicators().stream()
                .filter(indicator -> indicator.feature() != BuildingFeature.LIGHT).distinct().toList();
        // Lights are not counted as anchors.
        int sharedAnchors = (int) previousAnchors.stream().filter(currentAnchors::contains).count();
        // With 4 stored anchors, 6 current anchors and 3 shared, coverage is 3 / 6 = 0.5, which
        // just meets MIN_SHARED_COVERAGE; with no anchors on either side, coverage is 0.
        int largerAnchorCount = Math.max(previousAnchors.size(), currentAnchors.size());
        double sharedCoverage = largerAnchorCount == 0 ? 0.0D : (double) sharedAnchors / largerAnchorCount;
        // Each center must lie inside the other's box; one center inside the other box is not
        // enough.
        boolean mutuallyContainedCenters = oldBounds.m_82390_(Vec3.m_82512_(center))
                && candidateBounds.m_82390_(Vec3.m_82512_(old.center()));
        // A memory with broken stored geometry is still accepted when at least two anchors match
        // and they cover three quarters of the larger set, so the rescan replaces its bounds and
        // center.
        boolean rebuiltModelRepair = !BuildingGeometry.inspect(old).consistent()
                && sharedAnchors >= 2 && sharedCoverage >= 0.75D;
        // The chain reports only the first failing criterion in this order, even when several
        // fail; any other acceptance requires passing every check.
        String reason = rebuiltModelRepair ? "REBUILD_QUARANTINED_SPATIAL_METADATA"
                : !BuildingGeometry.inspect(old).consistent() ? "INVALID_STORED_GEOMETRY"
                : centerDistance > MAX_MATCH_DISTANCE ? "CENTER_DISTANCE"
                : !boundsOverlap ? "NO_SPATIAL_OVERLAP" : sharedAnchors == 0 ? "NO_EXACT_SHARED_TYPED_ANCHOR"
                : sharedCoverage < MIN_SHARED_COVERAGE ? "INSUFFICIENT_SHARED_ANCHOR_COVERAGE"
                : !mutuallyContainedCenters ? "CENTERS_NOT_IN_SAME_REGION"
                : overlapCoverage < MIN_SPATIAL_OVERLAP ? "INSUFFICIENT_SPATIAL_OVERLAP"
                : "SAME_REGION_AND_SHARED_ANCHORS";
        return new MatchReport(centerDistance, boundsOverlap, overlapCoverage, sharedAnchors,
                sharedCoverage, mutuallyContainedCenters,
                rebuiltModelRepair || reason.equals("SAME_REGION_AND_SHARED_ANCHORS"), reason);
    }

    /**
     * Rebuilds typed indicators from the five stored lists; repeated pairs of the same position
     * and role collapse to one.
     */
    private static List<BuildingIndicator> anchors(BuildingMemory memory) {
        List<BuildingIndicator> anchors = new ArrayList<>();
        memory.doors().forEach(position -> anchors.add(new BuildingIndicator(position, BuildingFeature.DOOR)));
        memory.windows().forEach(position -> anchors.add(new BuildingIndicator(position, BuildingFeature.WINDOW)));
        memory.beds().forEach(position -> anchors.add(new BuildingIndicator(position, BuildingFeature.BED)));
        memory.storage().forEach(position -> anchors.add(new BuildingIndicator(position, BuildingFeature.STORAGE)));
        memory.utilities().forEach(position -> anchors.add(new BuildingIndicator(position, BuildingFeature.UTILITY)));
        return anchors.stream().distinct().toList();
    }

    private static BlockPos readPos(CompoundTag tag, String key) { return BlockPos.m_122022_(tag.m_128454_(key)); }

    private static void writePositions(CompoundTag tag, String key, List<BlockPos> positions) {
        ListTag list = new ListTag();
        for (BlockPos position : positions) list.add(LongTag.m_128882_(position.m_121878_()));
        tag.m_128365_(key, list);
    }

    /**
     * A missing key yields an empty list, so an entry without it loads with no features of that
     * role.
     */
    private static List<BlockPos> readPositions(CompoundTag tag, String key) {
        // 4 = long tag type
        ListTag list = tag.m_128437_(key, 4);
        List<BlockPos> positions = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) positions.add(BlockPos.m_122022_(((LongTag) list.get(i)).m_7046_()));
        return positions;
    }
}
