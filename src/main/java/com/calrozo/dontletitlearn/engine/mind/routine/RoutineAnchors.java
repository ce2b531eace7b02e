/*
 * Tracks where a player spends time: occupancy ticks per building, entry and exit counts per door,
 * and the last bed used. sample is called periodically with the building the player is in, or null
 * when outside. It credits the previously occupied building with elapsed time, records exits and
 * entries through doors, and keeps at most MAX_BUILDINGS by evicting the least-used, least-recent
 * one. primary picks the building with the most accumulated time. occupied and lastSample are not
 * saved, so a loaded instance starts outside any building.
 */
package com.calrozo.dontletitlearn.engine.mind.routine;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class RoutineAnchors {
	public record Entrance(int entries, int exits, long lastUsed) {}

	public static final class Occupancy {
		/**
		 * Mutable fields written by sample, entrance and load. entrances keeps insertion order,
		 * which is also the saved order.
		 */
		public long ticks, lastEntered, lastExited; public int recentEntries; public final Map<BlockPos, Entrance> entrances = new LinkedHashMap<>();
	}

	private final Map<UUID, Occupancy> buildings = new LinkedHashMap<>();
	private UUID occupied; private long lastSample; private BlockPos bed; private int bedUses; private long lastBedUse;

	public Map<UUID, Occupancy> buildings() { return Collections.unmodifiableMap(buildings); }
	public UUID occupied() { return occupied; }
	/**
	 * Returns null when no building has any ticks. Equal tick totals go to the greater UUID.
	 */
	public UUID primary() { return buildings.entrySet().stream().filter(e -> e.getValue().ticks > 0L).max(Comparator.<Map.Entry<UUID, Occupancy>>comparingLong(e -> e.getValue().ticks).thenComparing(Map.Entry::getKey)).map(Map.Entry::getKey).orElse(null); }
	public BlockPos bed() { return bed; }
	public int bedUses() { return bedUses; }
	public long lastBedUse() { return lastBedUse; }

	/**
	 * The use count saturates at Integer.MAX_VALUE.
	 */
	public void sleep(BlockPos at, long now) { bed = at.m_7949_(); bedUses = saturated(bedUses); lastBedUse = now; }

	private static int saturated(int n) { return n == Integer.MAX_VALUE ? n : n + 1; }

	public void sample(UUID building, BlockPos exitDoor, BlockPos entryDoor, long now) {
		if (occupied != null) {
			Occupancy previous = buildings.get(occupied);
			if (previous != null) {
				// The credit is the time since the last sample, capped at OCCUPANCY_SAMPLE_TICKS
				// and never negative, so samples at 1000 and 1300 add 100. The existing total is
				// capped first so that the sum cannot overflow a long.
				previous.ticks = Math.min(Long.MAX_VALUE - RoutineConfig.OCCUPANCY_SAMPLE_TICKS, previous.ticks) + Math.min(RoutineConfig.OCCUPANCY_SAMPLE_TICKS, Math.max(0L, now - lastSample));
				if (!occupied.equals(building)) { previous.lastExited = now; entrance(previous, exitDoor, false, now); }
			}
		}
		// Remaining in the same building records no new entry.
		if (building != null && !building.equals(occupied)) {
			Occupancy next = buildings.computeIfAbsent(building, k -> new Occupancy());
			// An entry more than RECENCY_HALF_LIFE (72000 ticks) after the previous one restarts
			// recentEntries at zero, so it becomes 1.
			if (now - next.lastEntered > RoutineConfig.RECENCY_HALF_LIFE) next.recentEntries = 0;
			next.lastEntered = now; next.recentEntries = saturated(next.recentEntries); entrance(next, entryDoor, true, now);
		}
		occupied = building; lastSample = now; while (buildings.size() > RoutineConfig.MAX_BUILDINGS) {
			// The occupied building is never evicted. The victim has the lowest ticks times the
			// recency of its latest entry or exit, with ties broken by UUID order.
			UUID victim = buildings.keySet().stream().filter(k -> !k.equals(occupied)).min(Comparator.<UUID>comparingDouble(k -> buildings.get(k).ticks * RoutineConfig.recency(Math.max(buildings.get(k).lastEntered, buildings.get(k).lastExited), now)).thenComparing(Comparator.<UUID>naturalOrder())).orElseThrow();
			buildings.remove(victim);
		}
	}

	/**
	 * After this, the next sample credits no building, because nothing counts as occupied.
	 */
	public void breakContinuity() { occupied = null; lastSample = 0L; }

	/**
	 * A null door records nothing. Entering increments entries and leaving increments exits.
	 * Beyond MAX_ENTRANCES, the door with the lowest total uses times recency is evicted.
	 */
	private static void entrance(Occupancy o, BlockPos door, boolean entering, long now) {
		if (door == null) return;
		Entrance old = o.entrances.getOrDefault(door, new Entrance(0, 0, 0L));
		o.entrances.put(door.m_7949_(), new Entrance(entering ? saturated(old.entries()) : old.entries(), entering ? old.exits() : saturated(old.exits()), now));
		while (o.entrances.size() > RoutineConfig.MAX_ENTRANCES) o.entrances.remove(o.entrances.keySet().stream().min(Comparator.<BlockPos>comparingDouble(p -> ((double)o.entrances.get(p).entries() + o.entrances.get(p).exits()) * RoutineConfig.recency(o.entrances.get(p).lastUsed(), now)).thenComparingLong(BlockPos::m_121878_)).orElseThrow());
	}

	public CompoundTag save() {
		CompoundTag t = new CompoundTag(); ListTag list = new ListTag();
		buildings.forEach((id, o) -> {
			CompoundTag b = new CompoundTag(); b.m_128362_("Id", id); b.m_128356_("Ticks", o.ticks); b.m_128356_("Entered", o.lastEntered); b.m_128356_("Exited", o.lastExited); b.m_128405_("RecentEntries", o.recentEntries); ListTag doors = new ListTag(); o.entrances.forEach((p, e) -> { CompoundTag d = new CompoundTag(); d.m_128356_("Pos", p.m_121878_()); d.m_128405_("Entries", e.entries()); d.m_128405_("Exits", e.exits()); d.m_128356_("Last", e.lastUsed()); doors.add(d); }); b.m_128365_("Entrances", doors); list.add(b);
		});
		t.m_128365_("Buildings", list);
		if (bed != null) t.m_128356_("Bed", bed.m_121878_());
		t.m_128405_("BedUses", bedUses); t.m_128356_("LastBedUse", lastBedUse); return t;
	}

	public static RoutineAnchors load(CompoundTag t) {
		RoutineAnchors a = new RoutineAnchors();
		for (Tag v : t.m_128437_("Buildings", 10)) {
			// Entries without an Id, and any beyond MAX_BUILDINGS, are skipped. Ticks and entry
			// counts are clamped to zero or more.
			CompoundTag b = (CompoundTag)v; if (!b.m_128403_("Id") || a.buildings.size() >= RoutineConfig.MAX_BUILDINGS) continue; Occupancy o = new Occupancy(); o.ticks = Math.max(0L, b.m_128454_("Ticks")); o.lastEntered = b.m_128454_("Entered"); o.lastExited = b.m_128454_("Exited"); o.recentEntries = Math.max(0, b.m_128451_("RecentEntries"));
			// Only the first MAX_ENTRANCES doors of each building are kept.
			for (Tag dv : b.m_128437_("Entrances", 10)) { if (o.entrances.size() >= RoutineConfig.MAX_ENTRANCES) break; CompoundTag d = (CompoundTag)dv; o.entrances.put(BlockPos.m_122022_(d.m_128454_("Pos")), new Entrance(Math.max(0, d.m_128451_("Entries")), Math.max(0, d.m_128451_("Exits")), d.m_128454_("Last"))); }
			a.buildings.put(b.m_128342_("Id"), o);
		}
		if (t.m_128441_("Bed")) a.bed = BlockPos.m_122022_(t.m_128454_("Bed")); a.bedUses = Math.max(0, t.m_128451_("BedUses")); a.lastBedUse = t.m_128454_("LastBedUse"); return a;
	}
}
