/*
 * Covers the building scan with its reactions and the distant, window and predictive observations,
 * driven by commands and ticks on the host. Tests build a plank house, start an encounter, then
 * poll with tickUntil for a phase, the Hollow's position or a colour in the last drawn GUI. hollow
 * finds the Hollow among the server level's entities, buildingScan reads the active scan from
 * EncounterManager, and lookAt turns the player so that staring can raise attention. Each
 * observation test also checks its refusal when there is no house, no safe spot, no window or no
 * route.
 */
package com.calrozo.dontletitlearn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrozo.dontletitlearn.engine.encounter.EncounterManager;
import com.calrozo.dontletitlearn.engine.encounter.EncounterType;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanEncounterInstance;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanPhase;
import com.calrozo.dontletitlearn.engine.glaresight.state.FaceEmissiveStrength;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Jobs 10-13: the building scan with its attention and reactions, distant, window and predictive observation. */
class ObservationJobsTest {
    /**
     * drawn masks each fill colour down to its low 24 bits, so this 24-bit value matches whatever
     * the top byte is.
     */
    private static final int RED_FLASH = 0xFF1010;

    /** A 7x7 plank house north-east of the spawn (door at z=5, a 3x3 glass window in the east wall x=3). */
    static void buildHouse(HostSession session) {
        // Night is set first. The house spans x -3..3 and z 5..11, with its floor at y=64, walls
        // up to y=69, and a hollow interior from y=65 to 68. Besides the east window, the door
        // wall has panes at x=-2 and x=2.
        for (String line : List.of("time set night", "fill -3 64 5 3 64 11 minecraft:oak_planks",
                "fill -3 65 5 3 69 11 minecraft:oak_planks", "fill -2 65 6 2 68 10 minecraft:air",
                "setblock 0 65 5 minecraft:oak_door[half=lower,facing=north]",
                "setblock 0 66 5 minecraft:oak_door[half=upper,facing=north]",
                "setblock -2 66 5 minecraft:glass", "setblock 2 66 5 minecraft:glass", "fill 3 66 7 3 68 9 minecraft:glass",
                "setblock -2 65 10 minecraft:red_bed[part=foot,facing=north]",
                "setblock -2 65 9 minecraft:red_bed[part=head,facing=north]", "setblock 2 65 10 minecraft:chest",
                "setblock 2 65 9 minecraft:furnace", "setblock 0 67 8 minecraft:lantern", "setblock 2 65 6 minecraft:torch")) {
            session.type(line);
        }
    }

    static boolean tickUntil(HostSession session, BooleanSupplier done, int maxTicks) {
        // done is checked before each tick and once more at the end, so the result is true if it
        // already held at the start or became true on the last tick.
        for (int i = 0; i < maxTicks && !done.getAsBoolean(); i++) session.host.tick(1);
        return done.getAsBoolean();
    }

    static TheHollowEntity hollow(HostSession session) {
        // Returns the first TheHollowEntity in the level from m_129783_, or null, so callers can
        // test both for the Hollow being there and for it being removed.
        return session.host.server().m_129783_().allEntities().stream().filter(TheHollowEntity.class::isInstance)
                .map(TheHollowEntity.class::cast).findFirst().orElse(null);
    }

    static BuildingScanEncounterInstance buildingScan(HostSession session) {
        // Null when the player has no active building scan; the tests use that to detect the
        // scan's end.
        return EncounterManager.INSTANCE.activeBuildingScan(session.host.player().m_20148_());
    }

    static boolean drawn(HostSession session, int rgb) {
        var gui = session.host.minecraft().lastGui();
        // A null lastGui means nothing has been drawn yet and counts as not drawn.
        return gui != null && gui.fills().stream().anyMatch(fill -> (fill.color() & 0xFFFFFF) == rgb);
    }

    private static void lookAt(HostSession session, Vec3 target) {
        var player = session.host.player();
        // d runs from the point m_146892_ gives to the target. The first setter gets
        // atan2(f_82481_, f_82479_) in degrees minus 90, and the second gets the negated angle of
        // f_82480_ over the other two's hypot; with f_82479_=0 and f_82481_=1, atan2 gives 90, so
        // the first value becomes 0.
        Vec3 d = target.m_82546_(player.m_146892_());
        player.m_146922_((float) Math.toDegrees(Math.atan2(d.f_82481_, d.f_82479_)) - 90.0F);
        player.m_146926_((float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.hypot(d.f_82479_, d.f_82481_))));
    }

    @Test
    void buildingScanRunsItsPhasesAttentionRisesWhileLookedAtAndStatsPrint() {
        var session = HostSession.development();
        // Before any scan there is no attention to report, and without a house the scan cannot
        // start.
        assertEquals("No Building Scan encounter is active for you.", session.typeJoined("/dli building attention"));
        assertTrue(session.typeJoined("/dli test_building_scan").startsWith("Building Scan could not start."));
        buildHouse(session);
        assertEquals("Building Scan encounter started.", session.typeJoined("/dli test_building_scan"));
        // A new scan begins in SPAWNING with zero attention and is in SCANNING 40 ticks later.
        assertEquals("Building Scan phase=SPAWNING attention=0.000", session.typeJoined("/dli building attention"));
        session.host.tick(40);
        assertEquals("Building Scan phase=SCANNING attention=0.000", session.typeJoined("/dli building attention"));
        for (int i = 0; i < 60; i++) {
            // Aims each tick at a point 6.0625 above the Hollow's current position; 60 ticks of
            // this bring PLAYER_NOTICED with attention in the 0.2 range.
            lookAt(session, hollow(session).m_20182_().m_82520_(0.0D, 6.0625D, 0.0D));
            session.host.tick(1);
        }
        assertTrue(session.typeJoined("/dli building attention").startsWith("Building Scan phase=PLAYER_NOTICED attention=0.2"));

        // Samples 1000 reaction draws for the stats line.
        String stats = session.typeJoined("/dli building reaction_stats 1000");
        assertTrue(stats.contains("samples=1000"), stats);
        Matcher fresh = Pattern.compile("Fresh: .* counts=\\{(.*)}").matcher(stats);
        assertTrue(fresh.find(), stats);
        // Sums every =number inside the Fresh braces: {A=600, B=400} gives 1000, so no draw is
        // lost or counted twice.
        assertEquals(1000, Pattern.compile("=(\\d+)").matcher(fresh.group(1)).results()
                .mapToInt(result -> Integer.parseInt(result.group(1))).sum());
    }

    @Test
    void eachForcedBuildingReactionPlaysOut() {
        var session = HostSession.development();
        var player = session.host.player();
        // Forcing a reaction needs a running scan first.
        assertEquals("Start a Building Scan first; its reaction must not already be running.",
                session.typeJoined("/dli building reaction flash"));
        buildHouse(session);
        for (String reaction : List.of("flash", "relocate", "nothing", "player_scan", "approach", "random")) {
            // Each round stops the previous encounter and starts a fresh scan, so reactions never
            // overlap.
            session.type("/dli stop");
            session.type("/dli test_building_scan");
            var scan = buildingScan(session);
            // The starting position that relocate and approach are measured against.
            Vec3 start = hollow(session).m_20182_();
            // flash is announced as FLASH_EXIT; the others appear under their upper-case names.
            String shown = reaction.equals("flash") ? "FLASH_EXIT" : reaction.toUpperCase(java.util.Locale.ROOT);
            assertEquals("Building Scan test: warning now, then " + shown + " (no further staring required).",
                    session.typeJoined("/dli building reaction " + reaction));
            // Every forced reaction passes through PLAYER_WARNING before a reaction is selected.
            assertTrue(tickUntil(session, () -> scan.phase() == BuildingScanPhase.PLAYER_WARNING, 60), reaction);
            assertTrue(tickUntil(session, () -> scan.selectedReaction() != null, 100), reaction);
            switch (reaction) {
                case "flash" -> {
                    assertTrue(tickUntil(session, () -> drawn(session, 0xFF140A), 5), "aggressive whiteout drawn");
                    // After the whiteout, both the scan and the Hollow are gone within 40 ticks.
                    assertTrue(tickUntil(session, () -> buildingScan(session) == null && hollow(session) == null, 40));
                }
                case "relocate" -> {
                    // relocate moves the Hollow to a spot closer to the player than where it
                    // started.
                    assertTrue(tickUntil(session, () -> !hollow(session).m_20182_().equals(start), 10));
                    assertTrue(hollow(session).m_20182_().m_82554_(player.m_20182_()) < start.m_82554_(player.m_20182_()));
                }
                // nothing sends the scan back to PLAYER_NOTICED.
                case "nothing" -> assertTrue(tickUntil(session, () -> scan.phase() == BuildingScanPhase.PLAYER_NOTICED, 60));
                // player_scan ends with the player's active encounter being of type SCAN.
                case "player_scan" -> assertTrue(tickUntil(session, () -> EncounterManager.INSTANCE
                        .activeFor(player.m_20148_()) != null && EncounterManager.INSTANCE
                        .activeFor(player.m_20148_()).type() == EncounterType.SCAN, 10), "handed over to a scan");
                case "approach" -> {
                    assertTrue(tickUntil(session, () -> drawn(session, RED_FLASH), 160), "red flash drawn");
                    // Before the flash the Hollow closed in by more than 2 blocks, and the scan
                    // ends within 20 ticks.
                    assertTrue(hollow(session).m_20182_().m_82554_(player.m_20182_()) < start.m_82554_(player.m_20182_()) - 2.0D);
                    assertTrue(tickUntil(session, () -> buildingScan(session) == null, 20));
                }
                // random has no fixed outcome, so only the phase after selection is checked.
                default -> assertTrue(scan.phase() == BuildingScanPhase.ESCALATING || scan.phase() == BuildingScanPhase.REACTING);
            }
        }
    }

    @Test
    void distantObservationObservesFromAfarAndTakesAFaceIntensity() {
        var session = HostSession.development();
        session.type("time set night");
        // prepare finds a position without starting anything, so face_intensity still has no
        // observation to act on.
        assertTrue(session.typeJoined("/dli observation prepare").startsWith("Preparation only: SUCCESS; DistantObservationPreparation[position="));
        assertEquals("No active observation before exit. Start /dli test_distant_observation first.",
                session.typeJoined("/dli observation face_intensity 0.5"));
        assertEquals("Distant Observation: SUCCESS (MANUAL_DEBUG; no learning)", session.typeJoined("/dli test_distant_observation"));
        session.host.tick(5);
        var hollow = hollow(session);
        double distance = hollow.m_20182_().m_82554_(session.host.player().m_20182_());
        // Five ticks after the start, the Hollow stands 30 to 40 blocks from the player.
        assertTrue(distance >= 30.0D && distance <= 40.0D, "observes from " + distance);
        // Saves the timeline's glow, to compare once auto restores it.
        float timeline = hollow.getInteriorGlowIntensity();
        assertTrue(session.typeJoined("/dli observation face_intensity 0.5").startsWith("Observation face intensity: 0.5;"));
        // A fixed 0.5 sets the glow to FaceEmissiveStrength's brightness for 0.5, and auto puts
        // the saved timeline value back.
        assertEquals(FaceEmissiveStrength.from(0.5F).brightness(), hollow.getInteriorGlowIntensity());
        assertTrue(session.typeJoined("/dli observation face_intensity auto").startsWith("Observation face intensity: AUTO (timeline restored);"));
        assertEquals(timeline, hollow.getInteriorGlowIntensity());
    }

    @Test
    void approachTestWalksTowardThePlayerAndEndsWithTheRedFlashInARelease() {
        // A release session, so the approach and its red flash are checked without development
        // tools.
        var session = HostSession.release();
        session.type("time set night");
        session.host.player().m_146922_(180.0F);
        assertTrue(session.typeJoined("/dli debug approach_test").startsWith("Approach test started:"));
        var player = session.host.player();
        double first = hollow(session).m_20182_().m_82554_(player.m_20182_());
        assertTrue(tickUntil(session, () -> drawn(session, RED_FLASH), 160), "red flash drawn");
        assertTrue(hollow(session).m_20182_().m_82554_(player.m_20182_()) < first - 2.0D, "walked toward the player");
        // After the flash, the Hollow is removed within 20 ticks.
        assertTrue(tickUntil(session, () -> hollow(session) == null, 20), "gone after the flash");
    }

    @Test
    void withNoSafeSpotEachObservationCommandSaysSo() {
        var session = HostSession.release();
        session.type("time set night");
        // Stone over x,z -2..2 and y 65..74, hollowed to a 3x3 shaft, encloses the player with no
        // open flat ground nearby.
        session.type("fill -2 65 -2 2 74 2 minecraft:stone");
        session.type("fill -1 65 -1 1 74 1 minecraft:air");
        assertEquals("No safe distant observation spot was found. Try an open area with flat ground and at least 7 blocks of headroom.",
                session.typeJoined("/dli debug approach_test"));
        // Rebuilds the same enclosure in a development session to check prepare and
        // test_distant_observation.
        session = HostSession.development();
        session.type("time set night");
        session.type("fill -2 65 -2 2 74 2 minecraft:stone");
        session.type("fill -1 65 -1 1 74 1 minecraft:air");
        assertEquals("Preparation only: NO_OBSERVATION_POSITION; null; no actor spawned", session.typeJoined("/dli observation prepare"));
        assertEquals("Distant Observation: NO_OBSERVATION_POSITION (MANUAL_DEBUG; no learning)",
                session.typeJoined("/dli test_distant_observation"));
        // The failed start left no Hollow behind.
        assertNull(hollow(session));
    }

    @Test
    void windowObservationPlacesTheHollowOutsideARememberedWindow() {
        var session = HostSession.development();
        var player = session.host.player();
        // With no scanned building, window observation has no current building to use.
        assertTrue(session.typeJoined("/dli window prepare").contains("Window preparation only: NO_CURRENT_BUILDING;"));
        assertEquals("Window Observation: NO_CURRENT_BUILDING (MANUAL_DEBUG; no learning)", session.typeJoined("/dli test_window_observation"));
        buildHouse(session);
        player.m_146926_(90.0F); // looks at the ground, so the study ends without a reaction
        // Forced with record_memory so that the house's windows are remembered; up to 600 ticks
        // for the scan to end.
        session.type("/dli mind force building_scan record_memory");
        assertTrue(tickUntil(session, () -> buildingScan(session) == null, 600));
        // Places the player inside at x=0, z=8, in line with the east window at x=3, z=7..9.
        session.type("tp 0 65 8");
        player.m_146922_(-90.0F);
        player.m_146926_(0.0F);
        assertTrue(session.typeJoined("/dli window prepare").contains("Window preparation only: SUCCESS;"));
        assertEquals("Window Observation: SUCCESS (MANUAL_DEBUG; no learning)", session.typeJoined("/dli test_window_observation"));
        var hollow = hollow(session);
        // m_20185_ above 4.0 puts the Hollow beyond the east wall at x=3.
        assertTrue(hollow.m_20185_() > 4.0D, "outside the east wall");
        // A block ray from 6.0625 above the Hollow toward the point m_146892_ gives must stop on
        // the window's glass.
        var hit = player.m_284548_().m_45547_(new ClipContext(hollow.m_20182_().m_82520_(0.0D, 6.0625D, 0.0D),
                player.m_146892_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, hollow));
        assertEquals(Blocks.GLASS, player.m_284548_().m_8055_(hit.m_82425_()).m_60734_(), "sees the player through the glass");
        session.type("/dli stop");
        // Planks over the east window and both door-wall panes replace every glass block of the
        // house, so preparation then fails with NO_WINDOW.
        session.type("fill 3 66 7 3 68 9 minecraft:oak_planks");
        session.type("setblock -2 66 5 minecraft:oak_planks");
        session.type("setblock 2 66 5 minecraft:oak_planks");
        assertTrue(session.typeJoined("/dli window prepare").contains("Window preparation only: NO_WINDOW;"));
        assertEquals("Window Observation: NO_WINDOW (MANUAL_DEBUG; no learning)", session.typeJoined("/dli test_window_observation"));
    }

    @Test
    void predictiveObservationChoosesASpotOnTheSeededRoute() {
        var session = HostSession.development();
        var player = session.host.player();
        session.type("time set night");
        // With no route learned, preparation reports a discontinuity.
        assertTrue(session.typeJoined("/dli predictive prepare").contains("Reason=ROUTE_DISCONTINUITY;"));
        assertTrue(session.typeJoined("/dli test_predictive_observation").endsWith("Predictive Observation: ROUTE_DISCONTINUITY; MANUAL_DEBUG, no learning"));
        // Seeds a straight route for the player to walk on.
        session.type("/dli routine debug_seed straight 12 5");
        session.type("walk ~ ~10"); // south along the route
        assertTrue(session.typeJoined("/dli predictive prepare").contains("Reason=PREDICTIVE_OBSERVATION_SELECTED;"));
        assertTrue(session.typeJoined("/dli test_predictive_observation")
                .endsWith("Predictive Observation: PREDICTIVE_OBSERVATION_SELECTED; MANUAL_DEBUG, no learning"));
        // The test start left a PREDICTIVE_OBSERVATION running, and its Hollow appears within 20
        // ticks.
        assertEquals(EncounterType.PREDICTIVE_OBSERVATION, EncounterManager.INSTANCE.activeFor(player.m_20148_()).type());
        assertTrue(tickUntil(session, () -> hollow(session) != null, 20));
        Vec3 spot = hollow(session).m_20182_();
        // The route runs along the cell centres x=4; the spot is 5 to 12 blocks beside a cell more than 12 blocks ahead.
        assertTrue(spot.f_82481_ > player.m_20189_() + 11.0D && Math.abs(spot.f_82479_ - 4.0D) <= 12.5D, "beside the route ahead: " + spot);
    }
}
