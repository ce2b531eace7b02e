/*
 * Keeps, per player, the most recent usable routine prediction so that a manual debug encounter
 * can still use it for a short grace period after the live prediction stops being available. Each
 * select call first refreshes the stored snapshot from the live prediction. It then measures the
 * snapshot's age, drops it once expired, and returns a Selection saying which prediction is in
 * force and why. All players share the map held by the single INSTANCE.
 */
package com.calrozo.dontletitlearn.engine.mind.routine;

import com.calrozo.dontletitlearn.ReleaseRuntime;
import com.calrozo.dontletitlearn.engine.encounter.EncounterOrigin;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class DebugPredictionSnapshots {
	public static final DebugPredictionSnapshots INSTANCE = new DebugPredictionSnapshots();
	private static final int TICKS_PER_SECOND = 20;
	public static final int GRACE_SECONDS = 60;
	/**
	 * 60 seconds at 20 ticks per second gives a window of 1200 ticks.
	 */
	public static final int GRACE_TICKS = GRACE_SECONDS * TICKS_PER_SECOND;
	public record Snapshot(RouteCell current, PlayerRoutineMemory.Prediction prediction, long capturedAt) {
		/**
		 * Copies the cell list so that later changes to the source prediction cannot alter the
		 * stored snapshot.
		 */
		public Snapshot { prediction = new PlayerRoutineMemory.Prediction(List.copyOf(prediction.cells()), prediction.confidence(), prediction.reason()); }
	}
	public record Selection(PlayerRoutineMemory.Prediction live, PlayerRoutineMemory.Prediction prediction, RouteCell current, Snapshot snapshot, long snapshotAge, String snapshotStatus, boolean usingSnapshot) {
		/**
		 * A selection that fell back to the snapshot is only allowed for MANUAL_DEBUG, while a
		 * live selection is allowed for any origin.
		 */
		public boolean allowedFor(EncounterOrigin origin) { return !usingSnapshot || origin == EncounterOrigin.MANUAL_DEBUG; }
		/**
		 * The age is shown in seconds, so 1100 ticks prints as "55.0s"; with no snapshot it prints
		 * N/A.
		 */
		public List<String> lines() { return List.of("Live prediction: " + (live.available() ? "AVAILABLE" : live.reason()), "Debug snapshot: " + snapshotStatus + "; snapshot age: " + (snapshot == null ? "N/A" : String.format(Locale.ROOT, "%.1fs", snapshotAge / (double) TICKS_PER_SECOND)) + "; developer grace: 60s", "Prediction source: " + (usingSnapshot ? "DEBUG_SNAPSHOT (MANUAL_DEBUG only)" : "LIVE") + "; prediction=" + prediction.cells() + "; confidence=" + prediction.confidence()); }
	}
	private final Map<UUID, Snapshot> snapshots = new HashMap<>();
	/**
	 * A snapshot is stored only when development tools are enabled, the cell is known and the
	 * prediction is available. Each store overwrites the last one, so capturedAt is the tick of
	 * the latest available prediction.
	 */
	public void observe(UUID player, RouteCell current, PlayerRoutineMemory.Prediction prediction, long now) { if (ReleaseRuntime.developmentToolsEnabled() && current != null && prediction.available()) snapshots.put(player, new Snapshot(current, prediction, now)); }
	public Selection select(UUID player, RouteCell current, PlayerRoutineMemory.Prediction live, long now, EncounterOrigin origin) {
		// Example: with a snapshot captured at tick 1000, now 2100 gives age 1100, which is
		// AVAILABLE, while now 2200 gives 1200, which is EXPIRED and removed. A now earlier than
		// the capture gives a negative age, which also expires it. Because observe runs first, an
		// available live prediction resets the age to 0, but it is then used directly, since the
		// snapshot only applies when the live prediction is unavailable.
		observe(player, current, live, now); Snapshot snapshot = snapshots.get(player); long age = snapshot == null ? 0L : now - snapshot.capturedAt(); boolean available = snapshot != null && age >= 0L && age < GRACE_TICKS; String status = snapshot == null ? "MISSING" : available ? "AVAILABLE" : "EXPIRED"; if (snapshot != null && !available) snapshots.remove(player); boolean use = !live.available() && available && origin == EncounterOrigin.MANUAL_DEBUG;
		return new Selection(live, use ? snapshot.prediction() : live, use ? snapshot.current() : current, snapshot, age, status, use);
	}
	public void clear(UUID player) { snapshots.remove(player); }
	public void clear() { snapshots.clear(); }
}
