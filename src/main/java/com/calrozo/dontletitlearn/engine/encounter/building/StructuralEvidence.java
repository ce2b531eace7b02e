/*
 * Judges whether a point sits inside a built shelter by probing the blocks around it. sample walks
 * up to 12 cells out from the eye cell on each horizontal side and up from five columns, then
 * looks for support under the feet. find runs sample at probe points near door, bed and storage
 * indicators and keeps the result with the highest quality. roof and enclosed read the resulting
 * counts, and structuralBounds turns the hit cells into a box.
 */
package com.calrozo.dontletitlearn.engine.encounter.building;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record StructuralEvidence(
        boolean loaded,
        int roofColumns,
        int wallDirections,
        boolean floor,
        BlockPos feet,
        List<BlockPos> boundaries,
        List<BlockPos> ceilings
) {
    /**
     * List.copyOf makes both lists immutable and throws NullPointerException on a null list or a
     * null entry.
     */
    public StructuralEvidence {
        boundaries = List.copyOf(boundaries);
        ceilings = List.copyOf(ceilings);
    }

    /**
     * Two of the at most five ceiling hits are enough; failing that, one hit that matches feet on
     * both m_123341_ and m_123343_ still counts as a roof.
     */
    public boolean roof() {
        return roofColumns >= 2
                || ceilings.stream().anyMatch(p -> p.m_123341_() == feet.m_123341_() && p.m_123343_() == feet.m_123343_());
    }

    /**
     * Needs at least three of the four possible wall sides, and an unloaded cell met while
     * sampling makes this false.
     */
    public boolean enclosed() {
        return loaded && floor && roof() && wallDirections >= 3;
    }

    public static StructuralEvidence sample(ServerLevel level, Vec3 position) {
        BlockPos feet = BlockPos.m_274446_(position);
        BlockPos eye = BlockPos.m_274446_(position.m_82520_(0, 1.62, 0));
        boolean loaded = true;
        List<BlockPos> walls = new ArrayList<>();
        List<BlockPos> ceilings = new ArrayList<>();
        // Each side stops at its first cell that is neither leaves nor of m_83281_ shape, so
        // leaves never count and walls gets at most one entry per side; an unloaded cell clears
        // loaded and ends that side.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            for (int distance = 1; distance <= 12; distance++) {
                BlockPos cell = eye.m_5484_(side, distance);
                if (!level.m_46805_(cell)) {
                    loaded = false;
                    break;
                }
                BlockState state = level.m_8055_(cell);
                if (state.m_60734_() instanceof LeavesBlock
                        || state.m_60812_(level, cell).m_83281_()) {
                    continue;
                }
                walls.add(cell.m_7949_());
                break;
            }
        }
        // Upward rays from the eye cell and its four neighbours follow the same rules, so ceilings
        // holds at most five cells.
        for (BlockPos start : new BlockPos[]{eye, eye.m_122012_(), eye.m_122019_(), eye.m_122029_(), eye.m_122024_()}) {
            for (int y = 1; y <= 12; y++) {
                BlockPos cell = start.m_6630_(y);
                if (!level.m_46805_(cell)) {
                    loaded = false;
                    break;
                }
                BlockState state = level.m_8055_(cell);
                if (state.m_60734_() instanceof LeavesBlock
                        || state.m_60812_(level, cell).m_83281_()) {
                    continue;
                }
                ceilings.add(cell.m_7949_());
                break;
            }
        }
        Vec3 supportStart = position.m_82520_(0, 0.05, 0);
        Vec3 supportEnd = position.m_82520_(0, -0.6, 0);
        boolean floor = false;
        // Unloaded cells clear loaded but the scan continues; a cell is floor only if its fluid
        // check passes and its shape's m_83220_ between the two support points is non-null.
        for (int y = BlockPos.m_274446_(supportEnd).m_123342_(); y <= BlockPos.m_274446_(supportStart).m_123342_(); y++) {
            BlockPos cell = new BlockPos(feet.m_123341_(), y, feet.m_123343_());
            if (!level.m_46805_(cell)) {
                loaded = false;
                continue;
            }
            BlockState state = level.m_8055_(cell);
            if (!level.m_6425_(cell).m_76178_()
                    || state.m_60812_(level, cell).m_83220_(supportStart, supportEnd, cell) == null) continue;
            floor = true;
            break;
        }
        return new StructuralEvidence(loaded, ceilings.size(), walls.size(), floor, feet, walls, ceilings);
    }

    /**
     * Example: feet at (10, 64, 10), walls reaching 6 and 13 on one axis and 8 and 12 on the
     * other, and a ceiling at 67 give (6, 63, 8) to (14, 68, 13); the +1 on the upper corners
     * covers the top cells fully.
     */
    public AABB structuralBounds() {
        int minX = feet.m_123341_();
        int maxX = minX;
        int minZ = feet.m_123343_();
        int maxZ = minZ;
        int top = feet.m_123342_() + 2;
        for (BlockPos p : boundaries) {
            minX = Math.min(minX, p.m_123341_());
            maxX = Math.max(maxX, p.m_123341_());
            minZ = Math.min(minZ, p.m_123343_());
            maxZ = Math.max(maxZ, p.m_123343_());
        }
        for (BlockPos p : ceilings) top = Math.max(top, p.m_123342_());
        return new AABB(minX, feet.m_123342_() - 1, minZ, maxX + 1, top + 1, maxZ + 1);
    }

    /**
     * Up to 24 door, bed or storage indicators give 12 probes each, plus one at bounds.m_82399_()
     * placed at the lowest indicator height, or at bounds.f_82289_ + 1 when there are no
     * indicators. Probes that fail the load, shape or fluid check are skipped, and null comes back
     * when none pass.
     */
    public static StructuralEvidence find(ServerLevel level, List<BuildingIndicator> indicators, AABB bounds) {
        List<Vec3> probes = new ArrayList<>();
        for (BuildingIndicator i : indicators.stream()
                .filter(indicator -> indicator.feature() == BuildingFeature.DOOR
                        || indicator.feature() == BuildingFeature.BED
                        || indicator.feature() == BuildingFeature.STORAGE)
                .limit(24)
                .toList()) {
            if (i.feature() != BuildingFeature.DOOR
                    && i.feature() != BuildingFeature.BED
                    && i.feature() != BuildingFeature.STORAGE) continue;
            for (Direction side : Direction.Plane.HORIZONTAL) {
                for (int d = 1; d <= 3; d++) {
                    BlockPos p = i.position().m_5484_(side, d);
                    probes.add(Vec3.m_82539_(p));
                }
            }
        }
        int floorY = indicators.stream().mapToInt(indicator -> indicator.position().m_123342_()).min()
                .orElse((int) bounds.f_82289_ + 1);
        probes.add(new Vec3(bounds.m_82399_().f_82479_, floorY, bounds.m_82399_().f_82481_));
        StructuralEvidence best = null;
        for (Vec3 p : probes) {
            BlockPos feet = BlockPos.m_274446_(p);
            if (!level.m_46805_(feet)) continue;
            if (!level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                    || !level.m_6425_(feet).m_76178_()) continue;
            StructuralEvidence evidence = sample(level, p);
            // Ties keep the earlier probe; a probe that is enclosed with four walls and five roof
            // columns cannot be beaten, so the search stops there.
            if (best == null || quality(evidence) > quality(best)) best = evidence;
            if (evidence.enclosed()
                    && evidence.wallDirections() == 4
                    && evidence.roofColumns() == 5) return evidence;
        }
        return best;
    }

    /**
     * The 100 bonus outweighs any non-enclosed total, which is at most 12 + 5 + 1 = 18; for
     * example, enclosed with 3 walls, 2 roof columns and a floor scores 100 + 9 + 2 + 1 = 112.
     */
    private static int quality(StructuralEvidence e) {
        return (e.enclosed() ? 100 : 0) + e.wallDirections() * 3 + e.roofColumns() + (e.floor() ? 1 : 0);
    }
}
