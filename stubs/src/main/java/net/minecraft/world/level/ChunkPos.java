// Stand-in for Minecraft value types: net.minecraft.world.level.ChunkPos, holding only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int f_45578_; // x
    public final int f_45579_; // z

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public static long m_45589_(int x, int z) { return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32; } // asLong

    public static int m_45592_(long packed) { return (int) packed; } // getX

    public static int m_45602_(long packed) { return (int) (packed >>> 32); } // getZ

    @Override
    public boolean equals(Object o) { return o instanceof ChunkPos c && c.f_45578_ == f_45578_ && c.f_45579_ == f_45579_; }

    /**
     * Hashes the packed long rather than using Minecraft's own formula, so hashed collections of
     * chunk positions may iterate in another order.
     */
    @Override
    public int hashCode() { return Long.hashCode(m_45589_(f_45578_, f_45579_)); }

    @Override
    public String toString() { return "[" + f_45578_ + ", " + f_45579_ + "]"; }
}
