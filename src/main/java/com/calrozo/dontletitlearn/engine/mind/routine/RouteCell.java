/*
 * Maps world positions onto a square grid of CELL_SIZE (8) blocks and back, round-trips cells
 * through NBT, and orders them by x then z so that sorting is deterministic.
 */
package com.calrozo.dontletitlearn.engine.mind.routine;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

public record RouteCell(int x, int z) implements Comparable<RouteCell> {
	/**
	 * Flooring keeps negative coordinates in the right cell: -0.5 / 8 floors to -1, where an int
	 * cast would give 0.
	 */
	public static RouteCell at(Vec3 p) { return new RouteCell((int)Math.floor(p.f_82479_ / RoutineConfig.CELL_SIZE), (int)Math.floor(p.f_82481_ / RoutineConfig.CELL_SIZE)); }
	/**
	 * Cell 2 has its centre at 2.5 × 8 = 20.
	 */
	public Vec3 center(double y) { return new Vec3((x + 0.5) * RoutineConfig.CELL_SIZE, y, (z + 0.5) * RoutineConfig.CELL_SIZE); }
	public CompoundTag save() { CompoundTag t = new CompoundTag(); t.m_128405_("X", x); t.m_128405_("Z", z); return t; }
	public static RouteCell load(CompoundTag t) { return new RouteCell(t.m_128451_("X"), t.m_128451_("Z")); }
	@Override
	public int compareTo(RouteCell o) { int c = Integer.compare(x, o.x); return c != 0 ? c : Integer.compare(z, o.z); }
}
