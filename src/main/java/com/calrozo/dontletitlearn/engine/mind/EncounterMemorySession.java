/*
 * Records what happens during one encounter into a player's saved memory, and checks on every
 * write whether the encounter's origin records memory and whether the session has already
 * finished. The public start looks up the player's HollowMindState, creates an EncounterRecord,
 * appends it to history when it records, and passes HollowMindData.changed as the callback that
 * flags the data for saving. While the encounter runs, callers report events such as notices,
 * warnings, reactions, exits, predictions and building studies. Each event updates the record and,
 * for some events, PlayerMemory or the routine counters, then runs the callback. finish closes the
 * record once, and every event call after that is ignored.
 */
package com.calrozo.dontletitlearn.engine.mind;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.engine.encounter.EncounterOrigin;
import com.calrozo.dontletitlearn.engine.encounter.EncounterStopReason;
import com.calrozo.dontletitlearn.engine.encounter.EncounterType;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingCandidate;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemory;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemoryData;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanReaction;
import com.calrozo.dontletitlearn.engine.mind.routine.PlayerRoutineMemory;
import com.calrozo.dontletitlearn.engine.mind.routine.RouteCell;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class EncounterMemorySession {
    private final PlayerMemory playerMemory;
    private final EncounterRecord record;
    private final Runnable changed;
    /**
     * Fixed at construction to the first value of recording, and still true after
     * suppressFurtherRecording, so a record already placed in history is still saved when
     * recording is suppressed and when the session finishes.
     */
    private final boolean persistent;
    /**
     * Can be switched off in the middle of an encounter but never back on.
     */
    private boolean recording;
    private boolean finished;
    /**
     * Only the static start sets this, after construction, so a session built directly through the
     * constructor has it null; that is why the prediction methods check it for null.
     */
    private PlayerRoutineMemory routine;
    /**
     * Set by the first accepted predictionAttempt; predictionMatched and predictionMissed do
     * nothing until it is set.
     */
    private boolean predictionAttempted;

    public EncounterMemorySession(PlayerMemory playerMemory, EncounterRecord record, Runnable changed) {
        this.playerMemory = playerMemory; this.record = record; this.changed = changed; this.recording = record.origin().recordsMemory(); this.persistent = recording;
    }

    /**
     * Delegates with the current game time and data::changed as the callback. The debug line logs
     * history size before and after, so an origin that does not record memory shows no growth.
     */
    public static EncounterMemorySession start(ServerPlayer player, UUID id, EncounterType type, EncounterOrigin origin, UUID building) {
        HollowMindData data = HollowMindData.get(player.f_8924_); HollowMindState state = data.state(player.m_20148_());
        int before = state.history().records().size();
        EncounterMemorySession session = start(state, id, type, origin, player.f_8924_.m_129783_().m_46467_(), building, data::changed);
        DontLetItLearn.LOGGER.debug("[HollowMind][Memory] start encounter={} player={} state={} type={} origin={} recordMemory={} autonomous={} building={} history={}->{} directorRecent={}", id, player.m_20148_(), System.identityHashCode(state), type, origin, session.recordsMemory(), origin==EncounterOrigin.AUTONOMOUS, building, before, state.history().records().size(), state.history().recentAutonomous(type));
        return session;
    }

    /**
     * The record joins history and the callback runs only when the origin records memory;
     * otherwise the session still works but stops at the recordsMemory checks.
     */
    static EncounterMemorySession start(HollowMindState state, UUID id, EncounterType type, EncounterOrigin origin, long now, UUID building, Runnable changed) {
        EncounterRecord record = new EncounterRecord(id, type, origin, now, building);
        if (origin.recordsMemory()) { state.history().add(record); changed.run(); }
        EncounterMemorySession session = new EncounterMemorySession(state.playerMemory(), record, changed);
        session.routine = state.routine();
        return session;
    }

    /**
     * Returns null and leaves BuildingMemoryData untouched unless this is a completed
     * BUILDING_SCAN whose study finished, still records memory, and has not been studied yet. For
     * example, a CANCELLED stop or a second call after success returns null.
     */
    public BuildingMemory completeBuildingStudy(ServerLevel level, BuildingCandidate candidate, BuildingMemoryData buildings, boolean studyFinished, EncounterStopReason reason) {
        if (record.type() != EncounterType.BUILDING_SCAN || reason != EncounterStopReason.COMPLETED || !studyFinished || !recordsMemory() || record.studied()) {
            DontLetItLearn.LOGGER.debug("[HollowMind][Memory] study skipped encounter={} origin={} recordMemory={} reason={} targetsComplete={} alreadyStudied={}", record.id(), record.origin(), recordsMemory(), reason, studyFinished, record.studied());
            return null;
        }
        // previous is looked up before recordCompletedScan so the log can show familiarity and
        // scan counts before and after; a building seen for the first time logs 0 for both.
        BuildingMemory previous = buildings.findMatching(level, candidate); BuildingMemory updated = buildings.recordCompletedScan(level, candidate);
        // startBuilding is read before studied() because studied replaces the record's building
        // with the resolved id.
        UUID startBuilding=record.building(); studied(updated.id());
        DontLetItLearn.LOGGER.debug("[HollowMind][Memory] study committed encounter={} origin={} recordMemory={} autonomous={} reason={} startBuilding={} resolvedBefore={} building={} center={} familiarity={}->{} scans={}->{}",
            record.id(), record.origin(), recordsMemory(), record.origin()==EncounterOrigin.AUTONOMOUS, reason, startBuilding, previous==null?null:previous.id(), updated.id(), updated.center(), previous==null?0:previous.familiarity(), updated.familiarity(), previous==null?0:previous.completedScans(), updated.completedScans());
        return updated;
    }

    /**
     * Accepted at most once per session, and only for PREDICTIVE_OBSERVATION encounters that still
     * record memory; later attempts keep the first confidence and cell.
     */
    public void predictionAttempt(double confidence, RouteCell cell) { if (!recordsMemory() || record.type()!=EncounterType.PREDICTIVE_OBSERVATION || predictionAttempted) return; predictionAttempted=true; record.prediction(confidence, cell); if (routine!=null) routine.attemptedPrediction(); changed.run(); }
    /**
     * Matched and missed exclude each other: once either has been recorded, both calls return
     * early. For example, attempt, then a miss, then a match counts only the miss in the routine.
     */
    public void predictionMatched() { if (!recordsMemory() || !predictionAttempted || record.predictionMatched() || record.waitExpired()) return; record.matchPrediction(); if (routine!=null) routine.matchedPrediction(); changed.run(); }
    public void predictionMissed() { if (!recordsMemory() || !predictionAttempted || record.predictionMatched() || record.waitExpired()) return; record.missPrediction(); if (routine!=null) routine.missedPrediction(); changed.run(); }
    /**
     * Does not need a prediction attempt, and is recorded only once.
     */
    public void predictionApproached() { if (!recordsMemory() || record.playerApproached()) return; record.approachPrediction(); changed.run(); }

    /**
     * False after finish even for a session that started out recording.
     */
    public boolean recordsMemory() { return recording && !finished; }
    /**
     * After this, record.origin() reports MANUAL_DEBUG. The callback runs only when persistent,
     * because a record that never recorded is not in history.
     */
    public void suppressFurtherRecording() { recording=false; record.suppressLearning(); if(persistent) changed.run(); }
    /**
     * notice, warn and provoke each take effect only once per encounter, because they check the
     * record's own flag before updating PlayerMemory.
     */
    public void notice() { if (recordsMemory() && !record.noticed()) { record.notice(); playerMemory.notice(); changed.run(); } }
    public void warn() { if (recordsMemory() && !record.warning()) { record.warn(); playerMemory.warn(); changed.run(); } }
    public void provoke(long now) { if (recordsMemory() && !record.escalation()) { record.escalate(); playerMemory.provoke(now); changed.run(); } }
    /**
     * Has no once-only check: every call adds the reaction with its time to PlayerMemory, while
     * the record keeps only the latest one.
     */
    public void reaction(BuildingScanReaction reaction, long now) { if (recordsMemory()) { record.reaction(reaction); playerMemory.reactions().record(reaction, now); changed.run(); } }
    public void sustainedAttention() { if (recordsMemory()) { record.recordSustainedAttention(); changed.run(); } }
    public void windowExit(boolean left, boolean invalid, boolean proximity) { if (recordsMemory()) { record.windowExit(left, invalid, proximity); changed.run(); } }
    public void observationExit(boolean sightLost, boolean outOfRange) { if (recordsMemory()) { record.observationExit(sightLost, outOfRange); changed.run(); } }
    public void studied(UUID building) { if (recordsMemory()) { record.studied(building); changed.run(); } }

    /**
     * Runs only once. recordMemory is read before finished flips, so the log shows whether the
     * session was still recording at that moment.
     */
    public void finish(long now, EncounterStopReason reason) {
        if (finished) return;
        boolean recordMemory=recordsMemory();
        // Completion credit depends on type and needs a COMPLETED stop: SCAN counts as a scan,
        // while distant and window observations count as observations.
        if (recordsMemory() && record.type()==EncounterType.SCAN && reason==EncounterStopReason.COMPLETED) playerMemory.completeScan(now);
        if (recordsMemory() && (record.type() == EncounterType.DISTANT_OBSERVATION
                || record.type() == EncounterType.WINDOW_OBSERVATION)
                && reason == EncounterStopReason.COMPLETED) {
            playerMemory.completeObservation();
        }
        // A predictive observation counts as a completed observation only if its prediction
        // matched; an unmatched one that completes adds nothing.
        if (recordsMemory() && record.type() == EncounterType.PREDICTIVE_OBSERVATION
                && record.predictionMatched() && reason == EncounterStopReason.COMPLETED)
            playerMemory.completeObservation();
        // The record gets its end and result even when no longer recording; the callback runs only
        // for records that were put in history.
        record.finish(now, reason); finished=true; if (persistent) changed.run();
        DontLetItLearn.LOGGER.debug("[HollowMind][Memory] finish encounter={} type={} origin={} recordMemory={} autonomous={} reason={} result={} building={} studied={}",
            record.id(), record.type(), record.origin(), recordMemory, record.origin()==EncounterOrigin.AUTONOMOUS, reason, record.result(), record.building(), record.studied());
    }
}
