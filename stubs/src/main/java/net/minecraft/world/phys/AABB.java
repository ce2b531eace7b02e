// Stand-in for Minecraft value types: net.minecraft.world.phys.AABB, holding only what the mod calls.
package net.minecraft.world.phys;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    public final double f_82288_; // minX
    public final double f_82289_; // minY
    public final double f_82290_; // minZ
    public final double f_82291_; // maxX
    public final double f_82292_; // maxY
    public final double f_82293_; // maxZ

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    public AABB(BlockPos a, BlockPos b) {
        this(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_());
    }

    public AABB m_82377_(double x, double y, double z) { // inflate
        return new AABB(f_82288_ - x, f_82289_ - y, f_82290_ - z, f_82291_ + x, f_82292_ + y, f_82293_ + z);
    }

    public AABB m_82400_(double d) { return m_82377_(d, d, d); } // inflate

    public AABB m_82386_(double x, double y, double z) { // move
        return new AABB(f_82288_ + x, f_82289_ + y, f_82290_ + z, f_82291_ + x, f_82292_ + y, f_82293_ + z);
    }

    public AABB m_82367_(AABB o) { // minmax: the smallest box holding both
        return new AABB(Math.min(f_82288_, o.f_82288_), Math.min(f_82289_, o.f_82289_), Math.min(f_82290_, o.f_82290_),
                Math.max(f_82291_, o.f_82291_), Math.max(f_82292_, o.f_82292_), Math.max(f_82293_, o.f_82293_));
    }

    public AABB m_82383_(Vec3 v) { return m_82386_(v.f_82479_, v.f_82480_, v.f_82481_); } // move

    public boolean m_82390_(Vec3 p) { // contains (max faces exclusive)
        return p.f_82479_ >= f_82288_ && p.f_82479_ < f_82291_ && p.f_82480_ >= f_82289_ && p.f_82480_ < f_82292_
                && p.f_82481_ >= f_82290_ && p.f_82481_ < f_82293_;
    }

    public boolean m_82381_(AABB o) { // intersects (touching faces don't count)
        return f_82288_ < o.f_82291_ && f_82291_ > o.f_82288_ && f_82289_ < o.f_82292_ && f_82292_ > o.f_82289_
                && f_82290_ < o.f_82293_ && f_82293_ > o.f_82290_;
    }

    public Vec3 m_82399_() { // getCenter
        return new Vec3((f_82288_ + f_82291_) / 2, (f_82289_ + f_82292_) / 2, (f_82290_ + f_82293_) / 2);
    }

    public double m_82362_() { return f_82291_ - f_82288_; } // getXsize

    public double m_82376_() { return f_82292_ - f_82289_; } // getYsize

    public double m_82385_() { return f_82293_ - f_82290_; } // getZsize

    // clip: the nearest hit of the segment from->to on the boxes (given relative to pos), or null
    @Nullable
    public static BlockHitResult m_82342_(Iterable<AABB> boxes, Vec3 from, Vec3 to, BlockPos pos) {
        double best = Double.POSITIVE_INFINITY;
        Direction bestFace = null;
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        for (AABB local : boxes) {
            AABB b = local.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            double tNear = 0, tFar = 1;
            Direction face = null;
            double[][] slabs = {{from.f_82479_, dx, b.f_82288_, b.f_82291_}, {from.f_82480_, dy, b.f_82289_, b.f_82292_},
                    {from.f_82481_, dz, b.f_82290_, b.f_82293_}};
            Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP},
                    {Direction.NORTH, Direction.SOUTH}};
            boolean hit = true;
            for (int axis = 0; axis < 3 && hit; axis++) {
                double o = slabs[axis][0], d = slabs[axis][1], lo = slabs[axis][2], hi = slabs[axis][3];
                if (Math.abs(d) < 1.0E-9) {
                    hit = o >= lo && o <= hi;
                    continue;
                }
                double t1 = (lo - o) / d, t2 = (hi - o) / d;
                Direction enter = d > 0 ? faces[axis][0] : faces[axis][1];
                if (t1 > t2) { double t = t1; t1 = t2; t2 = t; }
                if (t1 > tNear) { tNear = t1; face = enter; }
                tFar = Math.min(tFar, t2);
                hit = tNear <= tFar;
            }
            if (hit && face != null && tNear < best) {
                best = tNear;
                bestFace = face;
            }
        }
        if (bestFace == null) return null;
        return new BlockHitResult(new Vec3(from.f_82479_ + dx * best, from.f_82480_ + dy * best, from.f_82481_ + dz * best),
                bestFace, pos, false);
    }

    @Override
    public boolean equals(Object o) {
        // This compares with ==, so -0.0 equals 0.0 and NaN never matches, unlike Minecraft, which
        // uses Double.compare.
        return o instanceof AABB b && b.f_82288_ == f_82288_ && b.f_82289_ == f_82289_ && b.f_82290_ == f_82290_
                && b.f_82291_ == f_82291_ && b.f_82292_ == f_82292_ && b.f_82293_ == f_82293_;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new double[] {f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_});
    }

    @Override
    public String toString() {
        return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]";
    }
}
