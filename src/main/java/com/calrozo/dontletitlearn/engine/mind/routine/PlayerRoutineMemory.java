/*
 * Learns a player's movement routine as a graph of grid cells and transitions, each with a use
 * count and a last-used tick. visit feeds movement in: it counts the new cell and the edge from
 * the current cell, and shifts current and previous. It then trims both maps to their limits by
 * evicting the lowest count-times-recency scores. outgoing ranks the edges leaving a cell, and
 * predictions are delegated to RoutinePredictor. save and load round-trip the graph, the anchors
 * and the prediction counters in a deterministic order.
 */
package com.calrozo.dontletitlearn.engine.mind.routine;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class PlayerRoutineMemory {
	public record Edge(RouteCell from, RouteCell to) {}

	/**
	 * Counts saturate at Integer.MAX_VALUE rather than wrapping. Score example: count 4 last used
	 * 72000 ticks ago gives 4 × 0.5 = 2.0.
	 */
	public record Usage(int count, long lastUsed) {
		Usage increment(long now) { return new Usage(count == Integer.MAX_VALUE ? count : count + 1, now); }
		public double score(long now) { return count * RoutineConfig.recency(lastUsed, now); }
	}

	public record Outgoing(RouteCell to, Usage usage, double score) {}

	public record Prediction(List<RouteCell> cells, double confidence, String reason) {
		/**
		 * Requires at least MIN_LOOKAHEAD (2) cells and a confidence of at least MIN_CONFIDENCE
		 * (0.55).
		 */
		public boolean available() { return cells.size() >= RoutineConfig.MIN_LOOKAHEAD && confidence >= RoutineConfig.MIN_CONFIDENCE; }
	}

	private final Map<RouteCell, Usage> cells = new HashMap<>();
	private final Map<Edge, Usage> edges = new HashMap<>();
	/**
	 * current is the origin of the next recorded edge, and trim never evicts current or previous.
	 */
	private RouteCell current, previous;
	private long lastMovement;
	private int attempted, matched, missed;
	private RoutineAnchors anchors = new RoutineAnchors();

	public long lastMovement() { return lastMovement; }
	/**
	 * Only a pair already stored as an edge is accepted, so after this call current and previous
	 * always describe a known transition.
	 */
	public void establishDirection(RouteCell from, RouteCell to, long now) {
		if (usage(from, to) == null) throw new IllegalArgumentException("Direction must reference stored transition evidence");
		previous = from; current = to; lastMovement = now;
	}
	public RouteCell current() { return current; }
	public RouteCell previous() { return previous; }
	public int cellCount() { return cells.size(); }
	public int transitionCount() { return edges.size(); }
	public Usage usage(RouteCell from, RouteCell to) { return edges.get(new Edge(from, to)); }
	public RoutineAnchors anchors() { return anchors; }
	public int attempted() { return attempted; }
	public int matched() { return matched; }
	public int missed() { return missed; }
	public void attemptedPrediction() { attempted = increment(attempted); }
	public void matchedPrediction() { matched = increment(matched); }
	public void missedPrediction() { missed = increment(missed); }
	private static int increment(int n) { return n == Integer.MAX_VALUE ? n : n + 1; }
	/**
	 * With current null, the next visit counts its cell but records no edge.
	 */
	public void breakContinuity() { previous = null; current = null; }

	/**
	 * Sets a starting cell without counting it or recording any edge.
	 */
	public void baseline(RouteCell cell) { current = cell; previous = null; }

	/**
	 * Returns true only on the visit that brings the edge's count to exactly MIN_OBSERVATIONS (3),
	 * so each transition reports as learned once. Staying in the same cell only updates
	 * lastMovement.
	 */
	public boolean visit(RouteCell next, long now) {
		lastMovement = now;
		if (next.equals(current)) return false;
		cells.compute(next, (k, v) -> v == null ? new Usage(1, now) : v.increment(now));
		boolean learned = false;
		if (current != null) {
			// The current cell may have no usage entry if baseline or establishDirection set it,
			// so it is added before any edge refers to it.
			cells.putIfAbsent(current, new Usage(1, now));
			Edge edge = new Edge(current, next);
			Usage use = edges.compute(edge, (k, v) -> v == null ? new Usage(1, now) : v.increment(now));
			learned = use.count() == RoutineConfig.MIN_OBSERVATIONS;
		}
		previous = current; current = next; lastMovement = now; trim(now); return learned;
	}

	private void trim(long now) {
		// Equal scores fall back to cell order, so which cell is evicted does not depend on
		// HashMap iteration.
		Comparator<RouteCell> cellOrder = Comparator.<RouteCell>comparingDouble(c -> cells.get(c).score(now)).thenComparing(Comparator.<RouteCell>naturalOrder());
		while (cells.size() > RoutineConfig.MAX_CELLS) {
			// Removing a cell also removes every edge touching it, so no edge ever refers to a
			// cell that is absent.
			RouteCell victim = cells.keySet().stream().filter(c -> !c.equals(current) && !c.equals(previous)).min(cellOrder).orElseThrow();
			cells.remove(victim);
			edges.keySet().removeIf(e -> e.from().equals(victim) || e.to().equals(victim));
		}
		// Edges are trimmed after cells, because cell eviction may already have brought the edge
		// count under the limit.
		Comparator<Edge> edgeOrder = Comparator.<Edge>comparingDouble(e -> edges.get(e).score(now)).thenComparing(Edge::from).thenComparing(Edge::to);
		while (edges.size() > RoutineConfig.MAX_TRANSITIONS) edges.remove(edges.keySet().stream().min(edgeOrder).orElseThrow());
	}

	public List<Outgoing> outgoing(RouteCell from, long now) {
		// Sorted by highest score first, with equal scores ordered by destination cell.
		return edges.entrySet().stream().filter(e -> e.getKey().from().equals(from)).map(e -> new Outgoing(e.getKey().to(), e.getValue(), e.getValue().score(now))).sorted(Comparator.comparingDouble(Outgoing::score).reversed().thenComparing(Outgoing::to)).toList();
	}

	public Prediction predict(long now) { return trace(now).prediction(); }

	public RoutinePredictor.Trace trace(long now) { return RoutinePredictor.trace(this, now); }

	public CompoundTag save() {
		CompoundTag t = new CompoundTag(); t.m_128405_("Version", 1);
		ListTag cs = new ListTag();
		// Sorting keys makes the saved list order independent of map iteration order.
		cells.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e -> {
			CompoundTag v = e.getKey().save(); writeUsage(v, e.getValue()); cs.add(v);
		});
		t.m_128365_("Cells", cs);
		ListTag es = new ListTag();
		edges.entrySet().stream().sorted(Comparator.<Map.Entry<Edge, Usage>,RouteCell>comparing(e -> e.getKey().from()).thenComparing(e -> e.getKey().to())).forEach(e -> {
			CompoundTag v = new CompoundTag(); v.m_128365_("From", e.getKey().from().save()); v.m_128365_("To", e.getKey().to().save()); writeUsage(v, e.getValue()); es.add(v);
		});
		t.m_128365_("Transitions", es);
		t.m_128365_("Anchors", anchors.save());
		t.m_128405_("Attempted", attempted); t.m_128405_("Matched", matched); t.m_128405_("Missed", missed); return t;
	}

	private static void writeUsage(CompoundTag t, Usage u) { t.m_128405_("Count", u.count()); t.m_128356_("Last", u.lastUsed()); }
	/**
	 * On read, the count is clamped to at least 1 and the last-used tick to at least 0.
	 */
	private static Usage readUsage(CompoundTag t) { return new Usage(Math.max(1, t.m_128451_("Count")), Math.max(0L, t.m_128454_("Last"))); }

	public static PlayerRoutineMemory load(CompoundTag t) {
		PlayerRoutineMemory m = new PlayerRoutineMemory(); long newest = 0L;
		// Trim here uses the newest last-used tick read so far as its current time.
		for (Tag v : t.m_128437_("Cells", 10)) { CompoundTag c = (CompoundTag)v; Usage u = readUsage(c); m.cells.put(RouteCell.load(c), u); newest = Math.max(newest, u.lastUsed()); if (m.cells.size() > RoutineConfig.MAX_CELLS) m.trim(newest); }
		// Self-loops and edges whose endpoints were not loaded or were trimmed are dropped, which
		// keeps the rule that every edge's cells exist.
		for (Tag v : t.m_128437_("Transitions", 10)) { CompoundTag c = (CompoundTag)v; Edge e = new Edge(RouteCell.load(c.m_128469_("From")), RouteCell.load(c.m_128469_("To"))); if (!e.from().equals(e.to()) && m.cells.containsKey(e.from()) && m.cells.containsKey(e.to())) { Usage u = readUsage(c); m.edges.put(e, u); newest = Math.max(newest, u.lastUsed()); m.trim(newest); } }
		m.anchors = RoutineAnchors.load(t.m_128469_("Anchors")); m.attempted = Math.max(0, t.m_128451_("Attempted")); m.matched = Math.max(0, t.m_128451_("Matched")); m.missed = Math.max(0, t.m_128451_("Missed")); return m;
	}
}
