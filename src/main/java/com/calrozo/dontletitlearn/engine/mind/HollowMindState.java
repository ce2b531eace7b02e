/*
 * Holds one scheduler's mutable state: the routine, player and encounter-history memories, the
 * latest window, predictive and decision traces, and the next-evaluation and cooldown deadlines.
 * It also keeps the outcome of the last evaluation and encounter, and per-type start and
 * completion counters. Callers record each evaluation with recordEvaluation, then call recordStart
 * when an encounter begins and recordEnd when it finishes. recordEnd credits completion to the
 * type stored by the most recent recordStart. save writes everything into one compound tag, and
 * load rebuilds it, filling missing keys with the same defaults a new state has.
 */
package com.calrozo.dontletitlearn.engine.mind;

import com.calrozo.dontletitlearn.engine.encounter.EncounterType;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanStartResult;
import com.calrozo.dontletitlearn.engine.encounter.observation.DistantObservationStartResult;
import com.calrozo.dontletitlearn.engine.mind.routine.PlayerRoutineMemory;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/** Persistent runtime scheduling state for the autonomous HollowMind scheduler. */
public final class HollowMindState {
	/**
	 * Replaced outright by resetRoutine and load, so a caller still holding the old reference
	 * keeps a detached instance.
	 */
	private PlayerRoutineMemory routine = new PlayerRoutineMemory();
	public PlayerRoutineMemory routine() { return routine; }
	public void resetRoutine() { routine = new PlayerRoutineMemory(); }

	private PlayerMemory playerMemory = new PlayerMemory();
	private EncounterHistory history = new EncounterHistory();
	/**
	 * Starts as an empty trace marked NOT_EVALUATED until a window decision is stored.
	 */
	private WindowDecisionTrace windowTrace = WindowDecisionTrace.empty("NOT_EVALUATED");
	private PredictiveDecisionTrace predictiveTrace = PredictiveDecisionTrace.empty(HollowMindReason.NOT_EVALUATED);
	public WindowDecisionTrace windowTrace() { return windowTrace; }
	public void windowTrace(final WindowDecisionTrace value) { windowTrace = value; }
	public PredictiveDecisionTrace predictiveTrace() { return predictiveTrace; }
	public void predictiveTrace(final PredictiveDecisionTrace value) { predictiveTrace = value; }
	private MindDecisionTrace decisionTrace = MindDecisionTrace.empty();
	public PlayerMemory playerMemory() { return playerMemory; }
	public EncounterHistory history() { return history; }
	public MindDecisionTrace decisionTrace() { return decisionTrace; }
	public void decisionTrace(final MindDecisionTrace trace) { decisionTrace = trace; }
	public void resetPlayerMemory() { playerMemory = new PlayerMemory(); }
	/**
	 * Clearing history also clears the player memory's reactions; the rest of the player memory is
	 * left for resetPlayerMemory.
	 */
	public void resetHistory() {
		history = new EncounterHistory();
		playerMemory.resetReactions();
	}
	private boolean enabled = true;
	private long nextEvaluationTime;
	/**
	 * Starts at zero, so gate's cooldown check passes for any non-negative game time until
	 * recordStart sets a deadline.
	 */
	private long cooldownUntil;
	/**
	 * -1 marks that no evaluation has happened yet.
	 */
	private long lastEvaluationTime = -1L;
	private HollowMindDecision lastDecision = HollowMindDecision.NOTHING;
	private HollowMindReason lastReason = HollowMindReason.NOT_EVALUATED;
	@Nullable private BuildingScanStartResult lastStartResult;
	/**
	 * Keeps the most recent non-SUCCESS building start result; a later success or null leaves it
	 * unchanged.
	 */
	@Nullable private BuildingScanStartResult lastFailedAttemptResult;
	@Nullable private EncounterType lastAutonomousEncounterType;
	/**
	 * -1 means no autonomous encounter has started or ended yet.
	 */
	private long lastAutonomousStartTime = -1L;
	private long lastAutonomousEndTime = -1L;
	private HollowMindEncounterResult lastEncounterResult = HollowMindEncounterResult.NONE;
	/**
	 * These counters only grow, in recordStart and recordEnd; load clamps stored negatives to
	 * zero.
	 */
	private int buildingScansStarted;
	private int buildingScansCompleted;
	private int observationsStarted;
	private int observationsCompleted;
	private int windowObservationsStarted;
	private int windowObservationsCompleted;
	@Nullable private DistantObservationStartResult lastObservationStartResult;
	public int windowObservationsStarted() { return windowObservationsStarted; }
	public int windowObservationsCompleted() { return windowObservationsCompleted; }
	public int observationsStarted() { return observationsStarted; }
	public int observationsCompleted() { return observationsCompleted; }
	@Nullable public DistantObservationStartResult lastObservationStartResult() { return lastObservationStartResult; }
	public void observationStartResult(final DistantObservationStartResult result) { lastObservationStartResult = result; }

	public boolean enabled() { return enabled; }
	public void setEnabled(final boolean enabled) { this.enabled = enabled; }
	public long nextEvaluationTime() { return nextEvaluationTime; }
	public void setNextEvaluationTime(final long time) { nextEvaluationTime = time; }
	public long cooldownUntil() { return cooldownUntil; }
	public long lastEvaluationTime() { return lastEvaluationTime; }
	public HollowMindDecision lastDecision() { return lastDecision; }
	public HollowMindReason lastReason() { return lastReason; }
	@Nullable public BuildingScanStartResult lastStartResult() { return lastStartResult; }
	@Nullable public BuildingScanStartResult lastFailedAttemptResult() { return lastFailedAttemptResult; }
	@Nullable public EncounterType lastAutonomousEncounterType() { return lastAutonomousEncounterType; }
	public long lastAutonomousStartTime() { return lastAutonomousStartTime; }
	public long lastAutonomousEndTime() { return lastAutonomousEndTime; }
	public HollowMindEncounterResult lastEncounterResult() { return lastEncounterResult; }
	public int buildingScansStarted() { return buildingScansStarted; }
	public int buildingScansCompleted() { return buildingScansCompleted; }

	/**
	 * Call this before recordStart and observationStartResult for the same evaluation, because it
	 * clears the observation start result.
	 */
	public void recordEvaluation(
			final long now,
			final HollowMindDecision decision,
			final HollowMindReason reason,
			@Nullable final BuildingScanStartResult startResult) {
		this.lastEvaluationTime = now;
		this.lastDecision = decision;
		this.lastReason = reason;
		this.lastStartResult = startResult;
		this.lastObservationStartResult = null;
		// A failed attempt stays readable after later successful or empty evaluations, because
		// only non-SUCCESS results overwrite it.
		if (startResult != null && startResult != BuildingScanStartResult.SUCCESS) {
			this.lastFailedAttemptResult = startResult;
		}
	}

	/** Records the start of a building scan. */
	public void recordStart(final long now, final long nextCooldown) { recordStart(now, nextCooldown, EncounterType.BUILDING_SCAN); }
	/**
	 * Marks the encounter RUNNING and replaces cooldownUntil outright, unlike shortenCooldownTo.
	 * PREDICTIVE_OBSERVATION and any other uncounted type updates the time and type but no
	 * counter.
	 */
	public void recordStart(final long now, final long nextCooldown, final EncounterType type) {
		this.lastAutonomousStartTime = now;
		this.lastEncounterResult = HollowMindEncounterResult.RUNNING;
		this.lastAutonomousEncounterType = type;
		if (type == EncounterType.BUILDING_SCAN) this.buildingScansStarted++;
		if (type == EncounterType.DISTANT_OBSERVATION) this.observationsStarted++;
		if (type == EncounterType.WINDOW_OBSERVATION) this.windowObservationsStarted++;
		this.cooldownUntil = nextCooldown;
	}

	/**
	 * Only COMPLETED raises a counter, chosen by the type from the last recordStart; other results
	 * just record the time and outcome. Without a prior recordStart the type is null and nothing
	 * is counted.
	 */
	public void recordEnd(final long now, final HollowMindEncounterResult result) {
		this.lastAutonomousEndTime = now;
		this.lastEncounterResult = result;
		if (result == HollowMindEncounterResult.COMPLETED) {
			if (lastAutonomousEncounterType == EncounterType.BUILDING_SCAN) buildingScansCompleted++;
			if (lastAutonomousEncounterType == EncounterType.DISTANT_OBSERVATION) observationsCompleted++;
			if (lastAutonomousEncounterType == EncounterType.WINDOW_OBSERVATION) windowObservationsCompleted++;
		}
	}

	/**
	 * Can only move the deadline earlier: with cooldownUntil at 5000, a deadline of 3000 gives
	 * 3000, but 8000 leaves it at 5000.
	 */
	public void shortenCooldownTo(final long deadline) {
		this.cooldownUntil = Math.min(this.cooldownUntil, deadline);
	}

	/**
	 * Nested memories and traces are stored as child tags built by their own save. Null enum
	 * fields are written as a blank name, which load maps back to null through parse.
	 */
	public CompoundTag save() {
		final CompoundTag tag = new CompoundTag();
		tag.m_128365_("PlayerMemory", playerMemory.save());
		tag.m_128365_("RoutineMemory", routine.save());
		tag.m_128365_("EncounterHistory", history.save());
		tag.m_128365_("WindowTrace", windowTrace.save());
		tag.m_128365_("PredictiveTrace", predictiveTrace.save());
		tag.m_128405_("WindowObservationsStarted", windowObservationsStarted);
		tag.m_128405_("WindowObservationsCompleted", windowObservationsCompleted);
		tag.m_128365_("DecisionTrace", decisionTrace.save());
		tag.m_128379_("Enabled", enabled);
		tag.m_128356_("NextEvaluation", nextEvaluationTime);
		tag.m_128356_("CooldownUntil", cooldownUntil);
		tag.m_128356_("LastEvaluation", lastEvaluationTime);
		tag.m_128359_("LastDecision", lastDecision.name());
		tag.m_128359_("LastReason", lastReason.name());
		tag.m_128359_("LastStartResult", lastStartResult == null ? "" : lastStartResult.name());
		tag.m_128359_("LastFailedAttempt", lastFailedAttemptResult == null ? "" : lastFailedAttemptResult.name());
		tag.m_128359_("LastAutonomousEncounter", lastAutonomousEncounterType == null ? "" : lastAutonomousEncounterType.name());
		tag.m_128356_("LastAutonomousStart", lastAutonomousStartTime);
		tag.m_128356_("LastAutonomousEnd", lastAutonomousEndTime);
		tag.m_128359_("LastEncounterResult", lastEncounterResult.name());
		tag.m_128405_("ObservationsStarted", observationsStarted);
		tag.m_128405_("ObservationsCompleted", observationsCompleted);
		tag.m_128359_("LastObservationStartResult", lastObservationStartResult == null ? "" : lastObservationStartResult.name());
		tag.m_128405_("BuildingScansStarted", buildingScansStarted);
		tag.m_128405_("BuildingScansCompleted", buildingScansCompleted);
		return tag;
	}

	/**
	 * Each field is read on its own with a default, so a missing key gives the same value a new
	 * state has: enabled true, the -1 sentinels and the enum fallbacks.
	 */
	public static HollowMindState load(final CompoundTag tag) {
		final HollowMindState state = new HollowMindState();
		state.routine = PlayerRoutineMemory.load(tag.m_128469_("RoutineMemory"));
		state.playerMemory = PlayerMemory.load(tag.m_128469_("PlayerMemory"));
		// 10 is the compound tag type id
		state.history = EncounterHistory.load(tag.m_128437_("EncounterHistory", 10));
		state.windowTrace = WindowDecisionTrace.load(tag.m_128469_("WindowTrace"));
		state.predictiveTrace = PredictiveDecisionTrace.load(tag.m_128469_("PredictiveTrace"));
		state.windowObservationsStarted = Math.max(0, tag.m_128451_("WindowObservationsStarted"));
		state.windowObservationsCompleted = Math.max(0, tag.m_128451_("WindowObservationsCompleted"));
		state.decisionTrace = MindDecisionTrace.load(tag.m_128469_("DecisionTrace"));
		// Enabled is true unless the key is present and false.
		state.enabled = !tag.m_128441_("Enabled") || tag.m_128471_("Enabled");
		state.nextEvaluationTime = tag.m_128454_("NextEvaluation");
		state.cooldownUntil = tag.m_128454_("CooldownUntil");
		// The -1 sentinel is used only when the key is absent; a stored value is read back
		// unchanged.
		state.lastEvaluationTime = tag.m_128441_("LastEvaluation") ? tag.m_128454_("LastEvaluation") : -1L;
		state.lastDecision = parse(HollowMindDecision.class, tag.m_128461_("LastDecision"), HollowMindDecision.NOTHING);
		state.lastReason = parse(HollowMindReason.class, tag.m_128461_("LastReason"), HollowMindReason.NOT_EVALUATED);
		state.lastStartResult = parse(BuildingScanStartResult.class, tag.m_128461_("LastStartResult"), null);
		state.lastFailedAttemptResult = parse(BuildingScanStartResult.class, tag.m_128461_("LastFailedAttempt"), null);
		state.lastAutonomousEncounterType = parse(EncounterType.class, tag.m_128461_("LastAutonomousEncounter"), null);
		state.lastAutonomousStartTime = tag.m_128441_("LastAutonomousStart") ? tag.m_128454_("LastAutonomousStart") : -1L;
		state.lastAutonomousEndTime = tag.m_128441_("LastAutonomousEnd") ? tag.m_128454_("LastAutonomousEnd") : -1L;
		state.lastEncounterResult = parse(HollowMindEncounterResult.class, tag.m_128461_("LastEncounterResult"), HollowMindEncounterResult.NONE);
		state.observationsStarted = Math.max(0, tag.m_128451_("ObservationsStarted"));
		state.observationsCompleted = Math.max(0, tag.m_128451_("ObservationsCompleted"));
		state.lastObservationStartResult = parse(DistantObservationStartResult.class, tag.m_128461_("LastObservationStartResult"), null);
		state.buildingScansStarted = Math.max(0, tag.m_128451_("BuildingScansStarted"));
		state.buildingScansCompleted = Math.max(0, tag.m_128451_("BuildingScansCompleted"));
		return state;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException for a name that matches no constant, so unknown
	 * or blank names yield the fallback instead of failing the load.
	 */
	static <T extends Enum<T>> T parse(final Class<T> type, final String text, final T fallback) {
		try {
			return Enum.valueOf(type, text);
		} catch (final IllegalArgumentException ignored) {
			return fallback;
		}
	}
}
