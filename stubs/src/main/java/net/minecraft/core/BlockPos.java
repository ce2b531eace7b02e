// Stand-in for Minecraft value types: net.minecraft.core.BlockPos, holding only what the mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0); // ZERO
    // asLong packing: x and z 26 bits each, y 12 bits
    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static BlockPos m_274561_(double x, double y, double z) { // containing
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos m_274446_(Vec3 v) { // containing
        return m_274561_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    public long m_121878_() { // asLong
        return (m_123341_() & XZ_MASK) << (XZ_BITS + Y_BITS) | (m_123343_() & XZ_MASK) << Y_BITS | (m_123342_() & Y_MASK);
    }

    public static BlockPos m_122022_(long packed) { // of(long)
        int x = (int) (packed << 0 >> (XZ_BITS + Y_BITS));
        int z = (int) (packed << XZ_BITS >> (XZ_BITS + Y_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        return new BlockPos(x, y, z);
    }

    // betweenClosed: every position in the box spanned by both corners, inclusive
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        int x0 = Math.min(a.m_123341_(), b.m_123341_()), x1 = Math.max(a.m_123341_(), b.m_123341_());
        int y0 = Math.min(a.m_123342_(), b.m_123342_()), y1 = Math.max(a.m_123342_(), b.m_123342_());
        int z0 = Math.min(a.m_123343_(), b.m_123343_()), z1 = Math.max(a.m_123343_(), b.m_123343_());
        // Every position is built up front as a separate object; Minecraft's betweenClosed yields
        // them lazily through one reused mutable position. Code that keeps positions without
        // calling immutable() works here but not in the game.
        List<BlockPos> out = new ArrayList<>();
        for (int z = z0; z <= z1; z++)
            for (int y = y0; y <= y1; y++)
                for (int x = x0; x <= x1; x++) out.add(new BlockPos(x, y, z));
        return out;
    }

    public BlockPos m_7949_() { return this; } // immutable

    public Vec3 m_252807_() { return Vec3.m_82512_(this); } // getCenter

    public BlockPos m_7918_(int dx, int dy, int dz) { // offset
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    public BlockPos m_5484_(Direction d, int n) { // relative(direction, distance)
        return m_7918_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n);
    }

    public BlockPos m_121945_(Direction d) { return m_5484_(d, 1); } // relative

    public BlockPos m_6630_(int n) { return m_7918_(0, n, 0); } // above(n)

    public BlockPos m_7495_() { return m_6625_(1); } // below

    public BlockPos m_6625_(int n) { return m_7918_(0, -n, 0); } // below(n)

    public BlockPos m_122012_() { return m_7918_(0, 0, -1); } // north

    public BlockPos m_122019_() { return m_7918_(0, 0, 1); } // south

    public BlockPos m_122024_() { return m_7918_(-1, 0, 0); } // west

    public BlockPos m_122029_() { return m_122030_(1); } // east

    public BlockPos m_122030_(int n) { return m_7918_(n, 0, 0); } // east(n)
}
