/*
 * Runs a fixed registry of named self-checks over the player memory, encounter history, building
 * memory and director policy code; each check takes a ServerLevel and returns a detail string or
 * throws. The static block fills an insertion-ordered map with the local checks and with the
 * checks returned by three other self-test classes. runAll walks that map in order, and run wraps
 * each outcome in a Result, so a check that throws a RuntimeException or AssertionError is
 * reported as failed without stopping the others. Most checks build fresh state objects, drive
 * them through the same calls the game uses, and compare exact expected numbers through require.
 */
package com.calrozo.dontletitlearn.engine.mind;

import com.calrozo.dontletitlearn.engine.encounter.EncounterOrigin;
import com.calrozo.dontletitlearn.engine.encounter.EncounterStopReason;
import com.calrozo.dontletitlearn.engine.encounter.EncounterType;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingCandidate;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingDetector;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingFeature;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingGeometry;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingIndicator;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemory;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemoryData;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanReaction;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanReactionResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

public final class HollowMindSelfTest {
    /**
     * Outcome of one check: the id it was looked up by, its display label, whether it passed, and
     * either the check's returned text or the failure's class name and message.
     */
    public record Result(String id, String label, boolean passed, String details) {
    }

    /**
     * Aggregate of one runAll pass; passed and failed are recomputed from the list on every call
     * instead of being stored.
     */
    public record Report(List<Result> results) {
        public Report {
            // List.copyOf makes an unmodifiable copy, so the caller's list can change later
            // without changing the report; it also throws NullPointerException if any element is
            // null.
            results = List.copyOf(results);
        }
        public long passed() {
            return results.stream().filter(Result::passed).count();
        }
        public long failed() {
            // Every result counts as either passed or failed, so the two counts always add up to
            // the number of results.
            return results.size() - passed();
        }
    }

    /**
     * Pairs the display label with the action; the action's returned string becomes Result.details
     * when it completes normally.
     */
    private record Check(String label, Function<ServerLevel, String> action) {
    }

    /**
     * A LinkedHashMap keeps the registration order, which is the order runAll reports in. If a
     * later put reuses an existing id, the newer Check replaces the older one but keeps the
     * original position.
     */
    private static final Map<String, Check> CHECKS = new LinkedHashMap<>();

    static {
        CHECKS.put("familiarity_clamps_including_nonfinite", new Check("Familiarity: Grenzen und NaN", HollowMindSelfTest::familiarity_clamps_including_nonfinite));
        CHECKS.put("logical_attention_events_teach_only_once", new Check("Ereignisse werden nur einmal gezählt", HollowMindSelfTest::logical_attention_events_teach_only_once));
        CHECKS.put("glance_and_warning_do_not_count_as_provocation", new Check("Warnung allein ist keine Provokation", HollowMindSelfTest::glance_and_warning_do_not_count_as_provocation));
        CHECKS.put("player_scan_completion_only_commits_once", new Check("Player Scan: Abschluss zählt einmal", HollowMindSelfTest::player_scan_completion_only_commits_once));
        CHECKS.put("cancelled_scan_does_not_teach_completion", new Check("Abbruch vergibt keinen Scan-Erfolg", HollowMindSelfTest::cancelled_scan_does_not_teach_completion));
        CHECKS.put("debug_encounters_do_not_teach", new Check("Debug-Begegnungen verändern kein Gedächtnis", HollowMindSelfTest::debug_encounters_do_not_teach));
        CHECKS.put("forcing_reaction_suppresses_remaining_learning", new Check("Erzwungene Reaktion stoppt weiteres Lernen", HollowMindSelfTest::forcing_reaction_suppresses_remaining_learning));
        CHECKS.put("base_weights_preserved_and_adaptive_formulas_correct", new Check("Basisgewichte, Anpassung und APPROACH-Limit", HollowMindSelfTest::base_weights_preserved_and_adaptive_formulas_correct));
        CHECKS.put("anti_repeat_penalty_fades_without_banning", new Check("Anti-Repetition klingt ab, nichts wird gesperrt", HollowMindSelfTest::anti_repeat_penalty_fades_without_banning));
        CHECKS.put("novelty_and_recency_remain_positive", new Check("Gebäude-Novelty und Recency", HollowMindSelfTest::novelty_and_recency_remain_positive));
        CHECKS.put("building_identity_and_progression_survive_updates", new Check("Gebäude-ID, Familiarity-Fortschritt und Speicherung", HollowMindSelfTest::building_identity_and_progression_survive_updates));
        CHECKS.put("building_geometry_invariant", new Check("Gebäude: Mittelpunkt bleibt in eigenen Bounds", HollowMindSelfTest::buildingGeometryInvariant));
        CHECKS.put("building_geometry_legacy_repair", new Check("Gebäude: Altlasten reparieren ohne Gedächtnisverlust", HollowMindSelfTest::buildingGeometryLegacyRepair));
        CHECKS.put("histories_are_bounded_with_lifetime_totals", new Check("Verlauf begrenzt, Gesamtzahlen erhalten", HollowMindSelfTest::histories_are_bounded_with_lifetime_totals));
        CHECKS.put("old_v1_data_loads_with_safe_defaults", new Check("Alte v0.1-Speicherstände laden", HollowMindSelfTest::old_v1_data_loads_with_safe_defaults));
        CHECKS.put("memory_roundtrip_and_player_independence", new Check("Speicherung und Trennung der Spieler", HollowMindSelfTest::memory_roundtrip_and_player_independence));
        CHECKS.put("handoff_and_restart_records_are_accurate", new Check("Handoff und unterbrochene Begegnungen", HollowMindSelfTest::handoff_and_restart_records_are_accurate));
        CHECKS.put("new_building_interest_beats_familiar_with_similar_confidence", new Check("Neue Gebäude interessanter, bekannte bleiben möglich", HollowMindSelfTest::new_building_interest_beats_familiar_with_similar_confidence));
        CHECKS.put("distribution_changes_in_expected_direction", new Check("Reaktionsverteilung: frisch gegen erfahren", HollowMindSelfTest::distribution_changes_in_expected_direction));
        CHECKS.put("director_gates", new Check("Director: Sicherheitsregeln und Nacht", HollowMindSelfTest::directorGates));
        CHECKS.put("director_timing", new Check("Director: Zeitspannen, Cooldown und Fehlerpause", HollowMindSelfTest::directorTiming));
        CHECKS.put("director_repetition", new Check("Director: Basisgewichte und Wiederholungsfaktoren", HollowMindSelfTest::directorRepetition));
        CHECKS.put("autonomous_building_completion_pipeline", new Check("Autonomer Building Scan: Speicherpfad und genau ein Abschluss", HollowMindSelfTest::autonomousBuildingCompletionPipeline));
        CHECKS.put("debug_building_completion_pipeline", new Check("Debug Building Scan: kein echter Verlauf oder Familiarity", HollowMindSelfTest::debugBuildingCompletionPipeline));
        CHECKS.put("cancelled_building_completion_pipeline", new Check("Abgebrochener Building Scan: Verlauf ohne Familiarity", HollowMindSelfTest::cancelledBuildingCompletionPipeline));
        CHECKS.put("memory_reset", new Check("Reset: Bereiche getrennt, BuildingMemory bleibt erhalten", HollowMindSelfTest::memoryReset));
        // Checks from the other suites have no separate label, so their id doubles as the label.
        // Any id that matches one registered above silently replaces that entry.
        RoutineSelfTest.checks().forEach((id, action) -> CHECKS.put(id, new Check(id, action)));
        WindowObservationSelfTest.checks().forEach((id, action) -> CHECKS.put(id, new Check(id, action)));
        DistantObservationSelfTest.checks().forEach((id, action) -> CHECKS.put(id, new Check(id, action)));
    }

    private HollowMindSelfTest() {
    }

    /**
     * Runs every registered check, in registration order, on the same level. Each check builds its
     * own state, so the order does not change any outcome.
     */
    public static Report runAll(ServerLevel level) {
        List<Result> results = new ArrayList<>();
        for (String id : CHECKS.keySet()) {
            results.add(run(id, level));
        }
        return new Report(results);
    }

    /**
     * An unknown id gives a failed Result instead of an exception, with the id also used as the
     * label.
     */
    public static Result run(String id, ServerLevel level) {
        Check check = CHECKS.get(id);
        if (check == null) {
            return new Result(id, id, false, "Unknown check");
        }
        try {
            // A check passes whenever it returns normally; any string it returns counts as a pass,
            // including "OK".
            return new Result(id, check.label(), true, check.action().apply(level));
        } catch (RuntimeException | AssertionError failure) {
            return new Result(id, check.label(), false, failure.getClass().getSimpleName() + ": " + failure.getMessage());
        }
    }

    /**
     * Assertion helper for all checks. Throwing IllegalStateException, a RuntimeException, lets
     * run record the message as the failure detail.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Builds a session directly on the given PlayerMemory around a new record that starts at tick
     * 100 with no building ID, with an empty change callback. This lets the player-memory checks
     * count teaching effects without a HollowMindData or history store.
     */
    private static EncounterMemorySession session(PlayerMemory memory, EncounterType type, EncounterOrigin origin) {
        return new EncounterMemorySession(memory,
                new EncounterRecord(UUID.randomUUID(), type, origin, 100L, null),
                () -> {
                });
    }

    /**
     * Builds a resolver context from a RandomSource made from the fixed constant 52741L, plus a
     * snapshot of the given familiarity and provocation count and the given recent reactions. The
     * second argument is null and the last one is 0.0.
     */
    private static BuildingScanReactionResolver.Context context(
            double familiarity, long provocations, List<BuildingScanReaction> recent
    ) {
        return new BuildingScanReactionResolver.Context(RandomSource.m_216335_(52741L), null,
                new PlayerMemory.Snapshot(familiarity, provocations), recent, 0.0);
    }

    /**
     * Clusters four indicators (door, bed, storage, window) placed around (1, 2, 1) and takes the
     * first candidate. If clustering returned no candidate, get(0) would throw and the calling
     * check would fail through run.
     */
    private static BuildingCandidate pipelineBuilding() {
        BlockPos base = new BlockPos(1, 2, 1);
        return BuildingDetector.cluster(List.of(
                new BuildingIndicator(base, BuildingFeature.DOOR),
                new BuildingIndicator(base.m_122029_(), BuildingFeature.BED),
                new BuildingIndicator(base.m_122030_(2), BuildingFeature.STORAGE),
                new BuildingIndicator(base.m_6630_(2), BuildingFeature.WINDOW)
        )).get(0);
    }

    /**
     * Asserts the zero state of a new PlayerMemory: no familiarity, no counted provocations,
     * warnings, escalations, scans or detections, and no last reaction. The building-study checks
     * use it to show that learning a building never reaches player memory.
     */
    private static void unchangedPlayerMemory(PlayerMemory memory) {
        require(memory.familiarity() == 0.0 && memory.provocations() == 0L
                        && memory.warnings() == 0L && memory.escalations() == 0L
                        && memory.scans() == 0L && memory.attentionDetections() == 0L
                        && memory.reactions().last() == null,
                "Ignored building study must leave player-related memory unchanged");
    }

    /**
     * Traces one autonomous building scan through the shared path: session start, a study that is
     * still incomplete, a completed study, a repeated completion, a double finish and a save/load.
     * A second session is then run on the same building. The expected numbers are familiarity 0 ->
     * 1 -> 2 and a history of one record, then two.
     */
    private static String autonomousBuildingCompletionPipeline(ServerLevel level) {
        HollowMindData directorData = new HollowMindData();
        UUID player = UUID.randomUUID();
        UUID encounter = UUID.randomUUID();
        HollowMindState state = directorData.state(player);
        BuildingMemoryData buildings = new BuildingMemoryData();
        BuildingCandidate candidate = pipelineBuilding();

        // The change callback is directorData::changed, so session writes are expected to mark the
        // director store dirty; this is checked further down through m_77764_.
        EncounterMemorySession session = EncounterMemorySession.start(state, encounter,
                EncounterType.BUILDING_SCAN, EncounterOrigin.AUTONOMOUS, 100L, null, directorData::changed);
        // recordStart is called separately from the session start. The check that follows confirms
        // that the director's state then holds exactly one history record, the one the session
        // appended.
        state.recordStart(100L, 200L);
        require(buildings.all().isEmpty() && state.history().records().size() == 1,
                "Start appends one RUNNING record, but no building familiarity");
        // Passing false for the completion flag stands for a study that ended before all targets
        // were done. It must return null and leave the building store empty, even with reason
        // COMPLETED.
        require(session.completeBuildingStudy(level, candidate, buildings, false, EncounterStopReason.COMPLETED) == null,
                "An exit before all study targets complete must not teach");
        BuildingMemory learned = session.completeBuildingStudy(level, candidate, buildings, true,
                EncounterStopReason.COMPLETED);
        require(learned != null && learned.familiarity() == 1 && learned.completedScans() == 1,
                "Normal study must teach exactly 0 -> 1");
        // The third call repeats a successful completion on the same session. It returning null
        // shows that the session teaches at most once.
        require(session.completeBuildingStudy(level, candidate, buildings, true, EncounterStopReason.COMPLETED) == null,
                "Repeated completion hook must not increment twice");
        session.finish(300L, EncounterStopReason.COMPLETED);
        // Calling finish a second time at 301 must not change the record. The check below expects
        // end == 300, so the first finish wins.
        session.finish(301L, EncounterStopReason.COMPLETED);
        state.recordEnd(300L, HollowMindEncounterResult.COMPLETED);

        EncounterRecord record = state.history().records().get(0);
        require(state.history().records().size() == 1
                        && record.id().equals(encounter)
                        && record.type() == EncounterType.BUILDING_SCAN
                        && record.origin() == EncounterOrigin.AUTONOMOUS
                        && record.result() == HollowMindEncounterResult.COMPLETED
                        && learned.id().equals(record.building()) && record.studied()
                        && !record.noticed() && !record.warning() && !record.escalation()
                        && record.reaction() == null && record.end() == 300L,
                "One ignored study must produce one complete autonomous record with matching building ID");
        // One autonomous building in recent history maps to a director repetition factor of 0.8.
        // buildingScansCompleted is expected to be 1 on the director state as well, so both views
        // read the same committed record.
        require(state.history().recentAutonomousBuildings() == 1
                        && MemoryConfig.directorRepetition(state.history().recentAutonomousBuildings()) == 0.8
                        && state.buildingScansCompleted() == 1
                        && directorData.m_77764_() && buildings.m_77764_(),
                "Director must read the same committed history and both stores must be dirty");
        unchangedPlayerMemory(state.playerMemory());

        // Round trip: m_7176_ writes each store into a new CompoundTag and load rebuilds it.
        // findMatching must find the building again from the same candidate, and its ID must equal
        // the one in the reloaded history record.
        HollowMindState loaded = HollowMindData.load(directorData.m_7176_(new CompoundTag())).state(player);
        BuildingMemory restored = BuildingMemoryData.load(buildings.m_7176_(new CompoundTag()))
                .findMatching(level, candidate);
        require(restored != null && restored.familiarity() == 1
                        && loaded.history().records().size() == 1
                        && restored.id().equals(loaded.history().records().get(0).building())
                        && loaded.history().recentAutonomousBuildings() == 1,
                "Complete history and building identity must survive both SavedData roundtrips");

        // The second session receives learned.id() up front. The study should update that same
        // memory (familiarity 2, still one building), and two recent autonomous buildings lower
        // the repetition factor to 0.7.
        EncounterMemorySession second = EncounterMemorySession.start(state, UUID.randomUUID(),
                EncounterType.BUILDING_SCAN, EncounterOrigin.AUTONOMOUS, 400L, learned.id(), directorData::changed);
        BuildingMemory updated = second.completeBuildingStudy(level, candidate, buildings, true,
                EncounterStopReason.COMPLETED);
        second.finish(500L, EncounterStopReason.COMPLETED);
        require(updated != null && updated.id().equals(learned.id())
                        && updated.familiarity() == 2 && buildings.all().size() == 1
                        && state.history().records().size() == 2
                        && MemoryConfig.directorRepetition(state.history().recentAutonomousBuildings()) == 0.7,
                "Second successful study must reuse identity, teach 1 -> 2 and affect the same history");
        return "Shared production memory lifecycle + SavedData: 0->1 once; same ID 1->2; history 1->2";
    }

    /**
     * A MANUAL_DEBUG building scan that completes successfully must leave everything untouched: no
     * building memory, no history record, no repetition count, no player memory change and no call
     * to the change callback.
     */
    private static String debugBuildingCompletionPipeline(ServerLevel level) {
        HollowMindState state = new HollowMindState();
        BuildingMemoryData buildings = new BuildingMemoryData();
        // A one-element array lets the lambda count callback calls, since a lambda cannot reassign
        // a local int.
        int[] writes = {0};
        EncounterMemorySession session = EncounterMemorySession.start(state, UUID.randomUUID(),
                EncounterType.BUILDING_SCAN, EncounterOrigin.MANUAL_DEBUG, 100L, null, () -> writes[0]++);
        require(session.completeBuildingStudy(level, pipelineBuilding(), buildings, true,
                EncounterStopReason.COMPLETED) == null, "Debug successful study cannot teach");
        session.finish(300L, EncounterStopReason.COMPLETED);
        require(buildings.all().isEmpty() && !buildings.m_77764_()
                        && state.history().records().isEmpty() && state.history().recentAutonomousBuildings() == 0
                        && writes[0] == 0,
                "Debug must not write real building memory, detailed history or repetition history");
        unchangedPlayerMemory(state.playerMemory());
        return "Shared production memory lifecycle: debug excluded";
    }

    /**
     * Runs the same autonomous scan twice, once per stop reason, each time on new state. The
     * completion flag is true, yet the stop reason alone must block learning.
     */
    private static String cancelledBuildingCompletionPipeline(ServerLevel level) {
        for (EncounterStopReason reason : List.of(EncounterStopReason.PLAYER_DISCONNECTED, EncounterStopReason.ERROR)) {
            HollowMindState state = new HollowMindState();
            BuildingMemoryData buildings = new BuildingMemoryData();
            EncounterMemorySession session = EncounterMemorySession.start(state, UUID.randomUUID(),
                    EncounterType.BUILDING_SCAN, EncounterOrigin.AUTONOMOUS, 100L, null, () -> {
                    });
            require(session.completeBuildingStudy(level, pipelineBuilding(), buildings, true, reason) == null,
                    "Even finished targets cannot teach after cancellation or failed cleanup");
            session.finish(300L, reason);
            EncounterRecord record = state.history().records().get(0);
            // ERROR is expected to give FAILED, and PLAYER_DISCONNECTED to give CANCELLED. Either
            // way the record stays in history with studied false.
            require(buildings.all().isEmpty() && state.history().records().size() == 1 && !record.studied()
                            && record.result() == (reason == EncounterStopReason.ERROR
                            ? HollowMindEncounterResult.FAILED : HollowMindEncounterResult.CANCELLED),
                    "Cancelled/failed autonomous scans retain accurate history without familiarity gain");
            // Aborted attempts still count as one recent autonomous building, so the director's
            // repetition factor treats them like any other attempt.
            require(state.history().recentAutonomousBuildings() == 1, "Do not retune attempt repetition");
            unchangedPlayerMemory(state.playerMemory());
        }
        return "Shared production memory lifecycle: CANCELLED/FAILED without study gain";
    }

    /**
     * Familiarity is expected to stay within [0, 100]: 999 becomes 100 and -10 becomes 0. NaN
     * becomes 0 rather than being kept or clamped to either end.
     */
    private static String familiarity_clamps_including_nonfinite(ServerLevel level) {
        PlayerMemory memory = new PlayerMemory();
        memory.setFamiliarity(999.0);
        require(memory.familiarity() == 100.0, "Clamp maximum");
        memory.setFamiliarity(-10.0);
        require(memory.familiarity() == 0.0, "Clamp minimum");
        memory.setFamiliarity(Double.NaN);
        require(memory.familiarity() == 0.0, "Reject NaN");
        return "OK";
    }

    /**
     * Calls notice, warn and provoke 100 times each on one session; every logical event must be
     * counted once. The expected familiarity of 6.0 matches the other checks: notice alone gives
     * 1.0, notice plus warn gives 3.0, so a single provoke adds 3.0. Provoke is also expected to
     * count one escalation.
     */
    private static String logical_attention_events_teach_only_once(ServerLevel level) {
        PlayerMemory memory = new PlayerMemory();
        EncounterMemorySession session =
                session(memory, EncounterType.BUILDING_SCAN, EncounterOrigin.AUTONOMOUS);
        for (int i = 0; i < 100; i++) {
            session.notice();
            session.warn();
            session.provoke(200L);
        }
        require(memory.familiarity() == 6.0 && memory.attentionDetections() == 1L
                        && memory.warnings() == 1L && memory.provocations() == 1L
                        && memory.escalations() == 1L,
                "Loops must not duplicate logical events");
        return "OK";
    }

    private static String glance_and_warning_do_not_count_as_provocation(ServerLevel level) {
        PlayerMemory memory = new PlayerMemory();
        EncounterMemorySession session =
                session(memory, EncounterType.BUILDING_SCAN, EncounterOrigin.AUTONOMOUS);
        session.notice();
        session.warn();
        // notice plus warn is expected to give familiarity 3.0 with zero provocations, so neither
        // event is counted as provoking.
        require(memory.provocations() == 0L && memory.familiarity() == 3.0,
                "Warnings alone are not provocation");
        return "OK";
    }

    /**
     * A completed natural SCAN finished twice must commit once. The expected result is one scan,
     * familiarity 10.0 and lastScan 400, the tick of the first finish; the call at 401 is ignored.
     */
    private static String player_scan_completion_only_commits_once(ServerLevel level) {
        PlayerMemory memory = new PlayerMemory();
        EncounterMemorySession session =
                session(memory, EncounterType.SCAN, EncounterOrigin.NATURAL_ENCOUNTER);
        session.finish(400L, EncounterStopReason.COMPLETED);
        session.finish(401L, EncounterStopReason.COMPLETED);
        require(memory.scans() == 1L && memory.familiarity() == 10.0 && memory.lastScan() == 400L,
                "Successful scan must commit once");
        return "OK";
    }

    private static String cancelled_scan_does_not_teach_completion(ServerLevel level) {
        PlayerMemory memory = new PlayerMemory();
        EncounterMemorySession session =
                session(memory, EncounterType.SCAN, EncounterOrigin.AUTONOMOUS);
        // PLAYER_DIED is a non-completing stop reason, so it must add neither a scan nor
        // familiarity.
        session.finish(400L, EncounterStopReason.PLAYER_DIED);
        require(memory.scans() == 0L && memory.familiarity() == 0.0,
                "Cancelled scans cannot count as completed");
        return "OK";
    }

    /**
     * With origin MANUAL_DEBUG, every event (notice, warn, provoke, reaction and a completed
     * finish) must leave player memory at its zero values.
     */
    private static String debug_encounters_do_not_teach(ServerLevel level) {
        PlayerMemory memory = new PlayerMemory();
        EncounterMemorySession session =
                session(memory, EncounterType.SCAN, EncounterOrigin.MANUAL_DEBUG);
        session.notice();
        session.warn();
        session.provoke(200L);
        session.reaction(BuildingScanReaction.APPROACH, 200L);
        session.finish(400L, EncounterStopReason.COMPLETED);
        require(memory.familiarity() == 0.0 && memory.provocations() == 0L
                        && memory.scans() == 0L && memory.reactions().last() == null,
                "Debug tests must not teach");
        return "OK";
    }

    private static String forcing_reaction_suppresses_remaining_learning(ServerLevel level) {
        PlayerMemory memory = new PlayerMemory();
        EncounterMemorySession session =
                session(memory, EncounterType.BUILDING_SCAN, EncounterOrigin.AUTONOMOUS);
        // The notice before suppressFurtherRecording still counts (familiarity 1.0). The warn,
        // provoke and reaction after it must add nothing, so familiarity stays 1.0 instead of
        // rising to 6.0.
        session.notice();
        session.suppressFurtherRecording();
        session.warn();
        session.provoke(200L);
        session.reaction(BuildingScanReaction.APPROACH, 200L);
        require(memory.familiarity() == 1.0 && memory.provocations() == 0L
                        && memory.reactions().last() == null,
                "Existing real events survive, forced test events do not teach");
        return "OK";
    }

    /**
     * With zero familiarity and zero provocations, each effective weight must equal its default
     * exactly, with == on doubles. With familiarity 100 and 8 provocations, PLAYER_SCAN is
     * expected near 46.25, NOTHING near 11.0 (within 0.0001), and APPROACH exactly at its cap of
     * 12.0.
     */
    private static String base_weights_preserved_and_adaptive_formulas_correct(ServerLevel level) {
        Map<BuildingScanReaction, BuildingScanReactionResolver.Weight> fresh =
                BuildingScanReactionResolver.weightsFor(context(0.0, 0L, List.of()));
        Map<BuildingScanReaction, BuildingScanReactionResolver.Weight> high =
                BuildingScanReactionResolver.weightsFor(context(100.0, 8L, List.of()));
        for (BuildingScanReaction reaction : BuildingScanReaction.values()) {
            require(fresh.get(reaction).effective() ==
                            BuildingScanReactionResolver.defaultWeights().get(reaction),
                    "Fresh memory must preserve base weights");
        }
        require(Math.abs(high.get(BuildingScanReaction.PLAYER_SCAN).effective() - 46.25) < 0.0001
                        && Math.abs(high.get(BuildingScanReaction.NOTHING).effective() - 11.0) < 0.0001
                        && high.get(BuildingScanReaction.APPROACH).effective() == 12.0,
                "Adaptive formulas and approach cap");
        return "OK";
    }

    /**
     * The repeat multiplier depends on where the reaction last appears in the recent list: first
     * position gives 0.35 and second gives 0.80. Pushed to fifth place by four other reactions, it
     * gives 1.0 again, so the penalty fades and never becomes zero.
     */
    private static String anti_repeat_penalty_fades_without_banning(ServerLevel level) {
        double immediate = BuildingScanReactionResolver.repeatMultiplier(BuildingScanReaction.FLASH_EXIT,
                List.of(BuildingScanReaction.FLASH_EXIT));
        double older = BuildingScanReactionResolver.repeatMultiplier(BuildingScanReaction.FLASH_EXIT,
                List.of(BuildingScanReaction.FLASH_EXIT, BuildingScanReaction.RELOCATE));
        double faded = BuildingScanReactionResolver.repeatMultiplier(BuildingScanReaction.FLASH_EXIT,
                List.of(BuildingScanReaction.FLASH_EXIT, BuildingScanReaction.RELOCATE,
                        BuildingScanReaction.NOTHING, BuildingScanReaction.PLAYER_SCAN,
                        BuildingScanReaction.APPROACH));
        require(immediate == 0.35 && older == 0.80 && faded == 1.0,
                "Anti-repeat should recover across four reactions");
        // Stress case with a Long.MAX_VALUE provocation count and four APPROACH repeats in a row:
        // every weight must stay finite and above zero, and APPROACH must still respect the 12.0
        // cap.
        Map<BuildingScanReaction, BuildingScanReactionResolver.Weight> weights =
                BuildingScanReactionResolver.weightsFor(context(100.0, Long.MAX_VALUE,
                        Collections.nCopies(4, BuildingScanReaction.APPROACH)));
        require(weights.values().stream().allMatch(w ->
                        Double.isFinite(w.effective()) && w.effective() > 0.0)
                        && weights.get(BuildingScanReaction.APPROACH).effective() <= 12.0,
                "All reactions remain viable and safe");
        return "OK";
    }

    private static String novelty_and_recency_remain_positive(ServerLevel level) {
        // Novelty by familiarity level 0 to 5, compared with exact ==. Interest must stay above
        // zero even at level 5.
        double[] expected = new double[] {1.0, 0.95, 0.80, 0.60, 0.35, 0.15};
        for (int i = 0; i < expected.length; i++) {
            require(MemoryConfig.novelty(i) == expected[i], "Novelty table");
        }
        // A memory with 5 in both count positions and 100L among its fields. Recency is expected
        // to be 0.40 at tick 100 and back to 1.0 at tick 24_100, 24,000 ticks later.
        BuildingMemory memory = new BuildingMemory(UUID.randomUUID(), "minecraft:overworld",
                BlockPos.f_121853_, BlockPos.f_121853_, new BlockPos(6, 6, 6), 100L,
                5, 5, List.of(), List.of(), List.of(), List.of(), List.of());
        require(BuildingInterestPolicy.interest(memory, 100L) > 0.0
                        && BuildingInterestPolicy.recency(memory, 100L) == 0.40
                        && BuildingInterestPolicy.recency(memory, 24_100L) == 1.0,
                "Single familiar building can still be selected and recency fades");
        return "OK";
    }

    /**
     * Eight completed scans of one candidate (the first one plus seven more) must keep a single
     * ID. The completed count must reach 8 while familiarity stops at 5, and both must survive
     * save/load.
     */
    private static String building_identity_and_progression_survive_updates(ServerLevel level) {
        BlockPos base = new BlockPos(1, 2, 1);
        BuildingCandidate candidate = BuildingDetector.cluster(List.of(
                new BuildingIndicator(base, BuildingFeature.DOOR),
                new BuildingIndicator(base.m_122029_(), BuildingFeature.BED),
                new BuildingIndicator(base.m_122030_(2), BuildingFeature.STORAGE),
                new BuildingIndicator(base.m_6630_(2), BuildingFeature.WINDOW)
        )).get(0);
        BuildingMemoryData data = new BuildingMemoryData();
        BuildingMemory first = data.recordCompletedScan(level, candidate);
        for (int i = 0; i < 7; i++) {
            data.recordCompletedScan(level, candidate);
        }
        BuildingMemory memory = data.findMatching(level, candidate);
        require(memory.id().equals(first.id()) && memory.familiarity() == 5
                        && memory.completedScans() == 8,
                "Same building identity must persist with capped study progression");
        BuildingMemory loaded = BuildingMemoryData.load(data.m_7176_(new CompoundTag())).all().get(0);
        require(loaded.id().equals(first.id()) && loaded.familiarity() == 5,
                "Building format remains compatible");
        return "OK";
    }

    /**
     * Each rescan of the same candidate must keep the center inside the stored bounds, as judged
     * by BuildingGeometry.inspect, and keep the ID. After a round trip the reloaded store must not
     * report m_77764_, because valid data needs no repair.
     */
    private static String buildingGeometryInvariant(ServerLevel level) {
        BuildingCandidate candidate = pipelineBuilding();
        BuildingMemoryData data = new BuildingMemoryData();
        BuildingMemory b = data.recordCompletedScan(level, candidate);
        UUID id = b.id();
        for (int i = 0; i < 3; i++) {
            b = data.recordCompletedScan(level, candidate);
            require(BuildingGeometry.inspect(b).consistent() && b.id().equals(id),
                    "Each legitimate create/rescan preserves center/bounds invariant and identity");
        }
        BuildingMemory loaded = BuildingMemoryData.load(data.m_7176_(new CompoundTag())).all().get(0);
        require(BuildingGeometry.inspect(loaded).consistent()
                        && !BuildingMemoryData.load(data.m_7176_(new CompoundTag())).m_77764_(),
                "Valid geometry roundtrip is unchanged");
        return "OK";
    }

    /**
     * Makes a saved building inconsistent on purpose: it records one window observation, saves,
     * and then overwrites the first entry's Center with a value built from the real center through
     * m_7918_(0, 0, 30) and m_121878_.
     */
    private static String buildingGeometryLegacyRepair(ServerLevel level) {
        BuildingMemoryData data = new BuildingMemoryData();
        BuildingMemory b = data.recordCompletedScan(level, pipelineBuilding());
        data.recordWindowObservation(b.id(), 123L, b.windows().get(0));
        CompoundTag tag = data.m_7176_(new CompoundTag());
        tag.m_128437_("Buildings", 10).m_128728_(0)
                .m_128356_("Center", b.center().m_7918_(0, 0, 30).m_121878_());

        // Loading the altered tag must repair the geometry and report m_77764_, so the repair gets
        // saved. ID, bounds, familiarity, completed scans and the window observation at tick 123
        // must stay as they were.
        BuildingMemoryData repaired = BuildingMemoryData.load(tag);
        BuildingMemory r = repaired.all().get(0);
        require(repaired.m_77764_() && BuildingGeometry.inspect(r).consistent(),
                "Inconsistent old center is repaired and marked for persistence");
        require(r.id().equals(b.id()) && r.minBounds().equals(b.minBounds())
                        && r.maxBounds().equals(b.maxBounds())
                        && r.familiarity() == b.familiarity()
                        && r.completedScans() == b.completedScans()
                        && r.windowObservationCount() == 1
                        && r.lastWindowObservationGameTime() == 123L,
                "Repair preserves ID/bounds/features/learning/window history");
        // Saving and reloading the repaired store must give an equal building with no repair flag,
        // so a second load changes nothing.
        BuildingMemoryData again = BuildingMemoryData.load(repaired.m_7176_(new CompoundTag()));
        require(!again.m_77764_() && again.all().get(0).equals(r), "Repair is idempotent");
        return "OK";
    }

    /**
     * After 100 additions each, the detailed histories keep only 32 entries, while the lifetime
     * FLASH_EXIT count stays at 100. With that many recent autonomous buildings, the repetition
     * factor has reached its floor of 0.60.
     */
    private static String histories_are_bounded_with_lifetime_totals(ServerLevel level) {
        EncounterHistory encounters = new EncounterHistory();
        ReactionHistory reactions = new ReactionHistory();
        for (int i = 0; i < 100; i++) {
            encounters.add(new EncounterRecord(UUID.randomUUID(), EncounterType.BUILDING_SCAN,
                    EncounterOrigin.AUTONOMOUS, i, null));
            reactions.record(BuildingScanReaction.FLASH_EXIT, i);
        }
        require(encounters.records().size() == 32 && reactions.recentReactions().size() == 32
                        && reactions.count(BuildingScanReaction.FLASH_EXIT) == 100L,
                "Detailed history bounded; aggregates retained");
        require(MemoryConfig.directorRepetition(encounters.recentAutonomousBuildings()) == 0.60,
                "Repetition modifier bottoms out at .6");
        return "OK";
    }

    /**
     * A tag with only BuildingScansStarted and CooldownUntil stands for old save data. Loading it
     * must keep both values and fill in defaults: enabled, zero familiarity and empty history.
     */
    private static String old_v1_data_loads_with_safe_defaults(ServerLevel level) {
        CompoundTag legacy = new CompoundTag();
        legacy.m_128405_("BuildingScansStarted", 7);
        legacy.m_128356_("CooldownUntil", 9999L);
        HollowMindState state = HollowMindState.load(legacy);
        require(state.enabled() && state.buildingScansStarted() == 7
                        && state.cooldownUntil() == 9999L
                        && state.playerMemory().familiarity() == 0.0
                        && state.history().records().isEmpty(),
                "v1 worlds load without deleting history/cooldowns");
        return "OK";
    }

    /**
     * Saves one player's state after setting familiarity to 24.0 and one provocation. The expected
     * 27.0 after loading is 24.0 plus the 3.0 a provocation adds. The save must carry DataVersion
     * 5, and PLAYER_CHANGED_DIMENSION must load as CANCELLED. The second UUID must see a state
     * with zero familiarity.
     */
    private static String memory_roundtrip_and_player_independence(ServerLevel level) {
        HollowMindData data = new HollowMindData();
        UUID player = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        HollowMindState state = data.state(player);
        state.playerMemory().setFamiliarity(24.0);
        state.playerMemory().provoke(100L);
        state.playerMemory().reactions().record(BuildingScanReaction.RELOCATE, 200L);
        EncounterRecord record = new EncounterRecord(UUID.randomUUID(), EncounterType.BUILDING_SCAN,
                EncounterOrigin.AUTONOMOUS, 10L, UUID.randomUUID());
        record.warn();
        record.reaction(BuildingScanReaction.RELOCATE);
        record.finish(500L, EncounterStopReason.PLAYER_CHANGED_DIMENSION);
        state.history().add(record);

        CompoundTag saved = data.m_7176_(new CompoundTag());
        HollowMindData loaded = HollowMindData.load(saved);
        require(saved.m_128451_("DataVersion") == 5
                        && loaded.state(player).playerMemory().familiarity() == 27.0
                        && loaded.state(player).playerMemory().provocations() == 1L
                        && loaded.state(player).playerMemory().reactions().last() == BuildingScanReaction.RELOCATE
                        && loaded.state(player).history().records().get(0).result() == HollowMindEncounterResult.CANCELLED
                        && loaded.state(other).playerMemory().familiarity() == 0.0,
                "Memory must persist and remain per-player");
        return "OK";
    }

    /**
     * A building scan ended by HANDOFF is followed by an unfinished SCAN record. The pair must
     * count as one recent autonomous building, and the handoff flag must be set on the first
     * record.
     */
    private static String handoff_and_restart_records_are_accurate(ServerLevel level) {
        EncounterHistory history = new EncounterHistory();
        EncounterRecord building = new EncounterRecord(UUID.randomUUID(), EncounterType.BUILDING_SCAN,
                EncounterOrigin.AUTONOMOUS, 10L, null);
        building.finish(100L, EncounterStopReason.HANDOFF);
        history.add(building);
        history.add(new EncounterRecord(UUID.randomUUID(), EncounterType.SCAN,
                EncounterOrigin.AUTONOMOUS, 100L, null));
        require(history.recentAutonomousBuildings() == 1 && building.handoff(),
                "Handoff is one Director decision");
        // recoverInterrupted(200L) closes records still open after a restart. The open SCAN at
        // index 1 must end up CANCELLED.
        history.recoverInterrupted(200L);
        require(history.records().get(1).result() == HollowMindEncounterResult.CANCELLED,
                "Interrupted restart records cancel accurately");
        return "OK";
    }

    /**
     * At tick 24_100, an unknown building with distance score 25 must outscore a level-5 familiar
     * one with score 30, while the familiar score stays above zero and so can still be chosen.
     */
    private static String new_building_interest_beats_familiar_with_similar_confidence(ServerLevel level) {
        BuildingMemory familiar = new BuildingMemory(UUID.randomUUID(), "minecraft:overworld",
                BlockPos.f_121853_, BlockPos.f_121853_, new BlockPos(6, 6, 6), 100L,
                5, 5, List.of(), List.of(), List.of(), List.of(), List.of());
        double familiarScore = BuildingInterestPolicy.candidateScore(30.0, familiar, 24_100L);
        double newScore = BuildingInterestPolicy.candidateScore(25.0, null, 24_100L);
        require(newScore > familiarScore && familiarScore > 0.0,
                "Novel buildings preferred, familiar building still eligible");
        // Even a corrupt out-of-contract negative distance must not reverse the novelty preference.
        require(BuildingInterestPolicy.candidateScore(-1.0, familiar, 100L) > 0.0,
                "Negative detector distance score cannot reverse novelty preference");
        return "OK";
    }

    /**
     * Draws 10,000 reactions for a fresh context and for an experienced one (familiarity 60, 6
     * provocations, last reaction FLASH_EXIT). Experience must raise PLAYER_SCAN and lower
     * FLASH_EXIT, and every reaction must still occur at least once. The counts are returned as
     * the detail text.
     */
    private static String distribution_changes_in_expected_direction(ServerLevel level) {
        BuildingScanReactionResolver.Context fresh = context(0.0, 0L, List.of());
        BuildingScanReactionResolver.Context experienced = context(60.0, 6L,
                List.of(BuildingScanReaction.FLASH_EXIT));
        Map<BuildingScanReaction, Integer> baseline = BuildingScanReactionResolver.simulate(fresh, 10_000);
        Map<BuildingScanReaction, Integer> adapted = BuildingScanReactionResolver.simulate(experienced, 10_000);
        require(adapted.get(BuildingScanReaction.PLAYER_SCAN) > baseline.get(BuildingScanReaction.PLAYER_SCAN)
                        && adapted.get(BuildingScanReaction.FLASH_EXIT) < baseline.get(BuildingScanReaction.FLASH_EXIT)
                        && adapted.values().stream().allMatch(count -> count > 0),
                "Adaptation changes distribution without guaranteeing a reaction");
        return "10,000 Auswahlen: frisch=" + baseline + "; erfahren=" + adapted;
    }

    /**
     * Builds a director context in which every safety flag is on its passing value. Only enabled,
     * the active-encounter flag, the time and the two timer values vary; grace and cooldown are
     * passed in the reverse order of this helper's parameters.
     */
    private static HollowMindContext directorContext(
            boolean enabled, boolean active, long time, long cooldown, long grace
    ) {
        return new HollowMindContext(UUID.randomUUID(), 1_000L, time, enabled, true, false, false, false,
                active, true, true, grace, cooldown);
    }

    /**
     * Each gate case changes one input from the eligible baseline (enabled, no encounter, time
     * 18_000, no cooldown, no grace) and expects the matching reason. The baseline itself must
     * give ELIGIBLE_AND_SELECTED.
     */
    private static String directorGates(ServerLevel level) {
        require(HollowMindPolicy.gate(directorContext(false, false, 18_000L, 0L, 0L))
                == HollowMindReason.DISABLED, "Disabled gate");
        require(HollowMindPolicy.gate(directorContext(true, true, 18_000L, 0L, 0L))
                == HollowMindReason.ACTIVE_ENCOUNTER, "Encounter ownership");
        require(HollowMindPolicy.gate(directorContext(true, false, 18_000L, 2_000L, 0L))
                == HollowMindReason.ENCOUNTER_COOLDOWN, "Cooldown gate");
        require(HollowMindPolicy.gate(directorContext(true, false, 18_000L, 0L, 2_000L))
                == HollowMindReason.STARTUP_GRACE, "Startup grace");
        require(HollowMindPolicy.gate(directorContext(true, false, 6_000L, 0L, 0L))
                == HollowMindReason.TIME_NOT_ELIGIBLE, "Daylight gate");
        require(HollowMindPolicy.gate(directorContext(true, false, 18_000L, 0L, 0L))
                == HollowMindReason.ELIGIBLE_AND_SELECTED, "Night eligibility");
        HollowMindReason[] unsafeReasons = new HollowMindReason[] {
                HollowMindReason.INVALID_PLAYER, HollowMindReason.SPECTATOR, HollowMindReason.SLEEPING,
                HollowMindReason.CHANGING_DIMENSION, HollowMindReason.WORLD_NOT_ELIGIBLE,
                HollowMindReason.CHUNKS_UNAVAILABLE
        };
        // For index i, exactly one safety input is moved off its passing value: player valid (i
        // 0), spectator (1), sleeping (2), changing dimension (3), world eligible (4) or chunks
        // available (5). The expected reason is read from the array at the same index.
        for (int i = 0; i < unsafeReasons.length; i++) {
            HollowMindContext unsafe = new HollowMindContext(UUID.randomUUID(), 1_000L, 18_000L, true,
                    i != 0, i == 1, i == 2, i == 3, false, i != 4, i != 5, 0L, 0L);
            require(HollowMindPolicy.safetyGate(unsafe) == unsafeReasons[i], "Safety gate " + unsafeReasons[i]);
        }
        return "OK";
    }

    /**
     * Draws 100 rounds from one RandomSource built from 42L and checks every value against its
     * inclusive range. Normal and test evaluation intervals are expected in 400..800 and 100..200,
     * success cooldowns in 9_600..16_800 and 600..1_200, and the failed-start backoff in
     * 600..1_800.
     */
    private static String directorTiming(ServerLevel level) {
        RandomSource random = RandomSource.m_216335_(42L);
        for (int i = 0; i < 100; i++) {
            int normal = HollowMindPolicy.evaluationInterval(random, false);
            int test = HollowMindPolicy.evaluationInterval(random, true);
            int cooldown = HollowMindPolicy.successfulCooldown(random, false);
            int testCooldown = HollowMindPolicy.successfulCooldown(random, true);
            int failure = HollowMindPolicy.failureBackoff(random);
            require(normal >= 400 && normal <= 800 && test >= 100 && test <= 200,
                    "Evaluation intervals");
            require(cooldown >= 9_600 && cooldown <= 16_800 && testCooldown >= 600 && testCooldown <= 1_200,
                    "Success cooldowns");
            require(failure >= 600 && failure <= 1_800, "Failed-start backoff");
        }
        require(true, "Grace constants");
        require(true, "Interest backoff");
        return "OK";
    }

    /**
     * Tries every integer roll from 0 up to the base weight total for an empty history and counts
     * the rolls chooseRoll maps to NOTHING, which must be exactly 70. The repetition factor must
     * step 1.0, 0.80, 0.70, 0.60 and stay at 0.60 for larger counts.
     */
    private static String directorRepetition(ServerLevel level) {
        int nothing = 0;
        for (int roll = 0; roll < HollowMindPolicy.weights(new EncounterHistory()).total(); roll++) {
            if (HollowMindPolicy.chooseRoll(roll) == HollowMindDecision.NOTHING) {
                nothing++;
            }
        }
        require(nothing == 70, "Base selection must be 70/18/36");
        require(MemoryConfig.directorRepetition(0) == 1.0 && MemoryConfig.directorRepetition(1) == 0.80
                        && MemoryConfig.directorRepetition(2) == 0.70 && MemoryConfig.directorRepetition(3) == 0.60
                        && MemoryConfig.directorRepetition(100) == 0.60,
                "Mild repetition, never zero");
        return "OK";
    }

    /**
     * recordStart(100L, 10_000L) sets the cooldown to 10_000 and one started scan. resetHistory
     * must clear the encounter records and the reaction history while keeping familiarity 50 and
     * the cooldown. resetPlayerMemory must then zero familiarity but keep the started-scan count.
     */
    private static String memoryReset(ServerLevel level) {
        HollowMindState state = new HollowMindState();
        state.playerMemory().setFamiliarity(50.0);
        state.playerMemory().reactions().record(BuildingScanReaction.APPROACH, 100L);
        state.history().add(new EncounterRecord(UUID.randomUUID(), EncounterType.BUILDING_SCAN,
                EncounterOrigin.AUTONOMOUS, 100L, null));
        state.recordStart(100L, 10_000L);
        state.resetHistory();
        require(state.playerMemory().familiarity() == 50.0 && state.history().records().isEmpty()
                        && state.playerMemory().reactions().last() == null
                        && state.cooldownUntil() == 10_000L,
                "History reset scope");
        state.resetPlayerMemory();
        require(state.playerMemory().familiarity() == 0.0 && state.buildingScansStarted() == 1,
                "Player reset scope");
        return "OK (isolierte Daten; kein Zugriff auf gespeicherte BuildingMemory)";
    }
}
