/*
 * Checks the rules behind building detection, building memory and the Hollow's spawn spot in a
 * live level, using typed commands and direct calls on a development session. The detector test
 * places two loose clusters and a roofed house, then reads the inspect report for how each was
 * judged. The memory test records completed scans of two houses found through houseAt and compares
 * the returned BuildingMemory records. The spawn test takes away headroom, then floor, and expects
 * the refusal message each time. Blocks are placed with set and buildHouse from WorldJobsTest.
 */
package com.calrozo.dontletitlearn;

import static com.calrozo.dontletitlearn.WorldJobsTest.buildHouse;
import static com.calrozo.dontletitlearn.WorldJobsTest.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrozo.dontletitlearn.engine.encounter.building.BuildingCandidate;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingDetector;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemory;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemoryData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The rules the building and Hollow jobs rest on, computed from the level's blocks. */
class BuildingRulesTest {
    @Test
    void detectorAcceptsVariedOrEnclosedEvidenceAndRejectsTooFewCategoriesOrALowScore() {
        var s = HostSession.development();
        // In the open: a door and a window (two categories); a chest, a window and a torch (score 9.8).
        s.type(set(-30, 65, 0, "oak_door[half=lower]"));
        s.type(set(-30, 66, 0, "oak_door[half=upper]"));
        s.type(set(-28, 66, 0, "glass"));
        // A second cluster thirty blocks off along z, kept apart from the door cluster, so the two
        // are judged separately.
        s.type(set(0, 65, -30, "chest"));
        s.type(set(1, 66, -30, "glass"));
        s.type(set(2, 65, -30, "torch"));
        // A door and windows in walls under a roof, no furniture.
        buildHouse(s, 20, 4, false);
        String report = s.typeJoined("/dli building inspect");
        // Three clusters are judged: both open ones are rejected and only the house is accepted.
        assertTrue(report.contains("A clusters: entered=3 accepted=1 rejected=2"), report);
        // Without walls and roof the door cluster gets no enclosure exception, so its two
        // categories fall short of three.
        assertTrue(report.contains("reason=TOO_FEW_CATEGORIES (2 < 3); structural enclosure=false"), report);
        assertTrue(report.contains("reason=SCORE_BELOW_THRESHOLD"), report);
        // The house qualifies by its enclosed door and windows, even with no furniture inside.
        assertTrue(report.contains("qualifies=true reason=ENCLOSED_DOOR_WINDOW_STRUCTURE"), report);
        // The house is the only accepted cluster, so detect selects it.
        assertTrue(s.typeJoined("/dli building detect").contains("Selected score=11.9 at BlockPos{x=23, y=67, z=7}"));
    }

    @Test
    void aRescannedHouseMergesIntoItsMemoryAndAnotherHouseGetsItsOwn() {
        var s = HostSession.development();
        ServerLevel level = s.host.server().m_129783_();
        // All memories live in this one BuildingMemoryData, fetched once and reused for each
        // recorded scan below.
        BuildingMemoryData memories = BuildingMemoryData.get(level);
        buildHouse(s, 4, 4, true);
        buildHouse(s, 30, 4, true);
        // The point (7, 7) lies inside the house built at x=4, z=4, so this records the first
        // memory.
        BuildingMemory first = memories.recordCompletedScan(level, houseAt(level, 7, 7));
        // One more pane in that house's wall, so the rescan sees a changed building.
        s.type(set(4, 67, 7, "glass"));
        BuildingMemory again = memories.recordCompletedScan(level, houseAt(level, 7, 7));
        // The changed house keeps its id instead of opening a new memory, and both scans are
        // counted.
        assertEquals(first.id(), again.id());
        assertEquals(2, again.familiarity());
        assertEquals(2, again.completedScans());
        assertEquals(4, again.windows().size());
        // The second house, built at x=30, gets an id of its own.
        assertNotEquals(first.id(), memories.recordCompletedScan(level, houseAt(level, 33, 7)).id());
        // Both houses lie within the 64-block radius the memory command reports on.
        assertEquals("Remembered buildings within 64 blocks: 2", s.type("/dli building memory").get(0));
    }

    /**
     * Runs the detector from a point half a block into the cell at y=65 and returns the first
     * candidate for which bounds().m_82390_(inside) holds; orElseThrow fails the test when no
     * candidate does.
     */
    private static BuildingCandidate houseAt(ServerLevel level, int x, int z) {
        Vec3 inside = new Vec3(x + 0.5, 65, z + 0.5);
        return BuildingDetector.detect(level, inside).stream().filter(c -> c.bounds().m_82390_(inside)).findFirst().orElseThrow();
    }

    @Test
    void spawnSpotIsRefusedUnderALowCeilingOrWithoutFloor() {
        var s = HostSession.development();
        String refused = "No safe position for the Hollow was found near you.";
        // A layer at y=68 over x -4..4, z -4..6 leaves no room; it is cleared again right after
        // the check.
        s.type("fill -4 68 -4 4 68 6 minecraft:stone");
        assertEquals(refused, s.typeJoined("/dli spawn_hollow"), "no room for the Hollow's height");
        s.type("fill -4 68 -4 4 68 6 minecraft:air");
        // A single stone block at y=79 gives the player a perch at y=80, with nothing beside it to
        // stand on.
        s.type(set(0, 79, 0, "stone"));
        s.type("tp 0.5 80 0.5");
        assertEquals(refused, s.typeJoined("/dli spawn_hollow"), "nothing to stand on");
        // A strip at y=79 covering x -1..1 and z 1..4 gives a floor next to the player, and the
        // spawn succeeds.
        s.type("fill -1 79 1 1 79 4 minecraft:stone");
        assertEquals("The Hollow was spawned.", s.typeJoined("/dli spawn_hollow"));
    }
}
