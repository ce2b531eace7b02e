// Stand-in for Minecraft blocks: net.minecraft.world.phys.shapes.VoxelShape, holding only what the mod calls.
package net.minecraft.world.phys.shapes;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A shape as a list of boxes, in block-local coordinates (0..1) unless moved. */
public class VoxelShape {
    private static final double EPSILON = 1.0E-7;
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean m_83281_() { // isEmpty
        return boxes.isEmpty();
    }

    public AABB m_83215_() { // bounds
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (AABB b : boxes) {
            minX = Math.min(minX, b.f_82288_); minY = Math.min(minY, b.f_82289_); minZ = Math.min(minZ, b.f_82290_);
            maxX = Math.max(maxX, b.f_82291_); maxY = Math.max(maxY, b.f_82292_); maxZ = Math.max(maxZ, b.f_82293_);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** clip: where the segment from->to first meets this shape placed at pos, or null. */
    @Nullable
    public BlockHitResult m_83220_(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) return null;
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        if (dx * dx + dy * dy + dz * dz < EPSILON) return null;
        double lx = from.f_82479_ - pos.m_123341_(), ly = from.f_82480_ - pos.m_123342_(), lz = from.f_82481_ - pos.m_123343_();
        for (AABB b : boxes) {
            // A segment starting inside the shape hits it at its start, on the face it came from.
            if (lx >= b.f_82288_ && lx < b.f_82291_ && ly >= b.f_82289_ && ly < b.f_82292_ && lz >= b.f_82290_ && lz < b.f_82293_) {
                return new BlockHitResult(from, nearest(-dx, -dy, -dz), pos, true);
            }
        }
        return AABB.m_82342_(boxes, from, to, pos);
    }

    public List<AABB> boxes() {
        return boxes;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(b -> b.m_82386_(dx, dy, dz)).toList());
    }

    /** Whether one box covers the whole unit face on this side. */
    public boolean coversFace(Direction side) {
        for (AABB b : boxes) {
            boolean spansX = b.f_82288_ <= 0 && b.f_82291_ >= 1;
            boolean spansY = b.f_82289_ <= 0 && b.f_82292_ >= 1;
            boolean spansZ = b.f_82290_ <= 0 && b.f_82293_ >= 1;
            boolean covers = switch (side) {
                case DOWN -> b.f_82289_ <= 0 && spansX && spansZ;
                case UP -> b.f_82292_ >= 1 && spansX && spansZ;
                case NORTH -> b.f_82290_ <= 0 && spansX && spansY;
                case SOUTH -> b.f_82293_ >= 1 && spansX && spansY;
                case WEST -> b.f_82288_ <= 0 && spansY && spansZ;
                case EAST -> b.f_82291_ >= 1 && spansY && spansZ;
            };
            if (covers) return true;
        }
        return false;
    }

    public boolean isFullBlock() {
        for (AABB b : boxes) {
            if (b.f_82288_ <= 0 && b.f_82289_ <= 0 && b.f_82290_ <= 0 && b.f_82291_ >= 1 && b.f_82292_ >= 1 && b.f_82293_ >= 1) {
                return true;
            }
        }
        return false;
    }

    /** The direction closest to the vector (x, y, z). */
    public static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ay >= ax && ay >= az) return y < 0 ? Direction.DOWN : Direction.UP;
        if (az >= ax) return z < 0 ? Direction.NORTH : Direction.SOUTH;
        return x < 0 ? Direction.WEST : Direction.EAST;
    }
}
