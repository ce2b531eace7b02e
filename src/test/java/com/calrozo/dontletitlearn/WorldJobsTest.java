package com.calrozo.dontletitlearn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrozo.dontletitlearn.entity.TheHollowEntity;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** Jobs 5-8: the Hollow and the buildings, computed from blocks the player places, kept across a restart. */
class WorldJobsTest {
    /**
     * A 7x7 plank house on the flat ground with its north-west corner at (x, 65, z): roof at y 69, an oak door
     * in the north wall at x+3, glass in the west and south walls and a pane in the east wall; when furnished
     * also a bed, chest, furnace, crafting table, torch and lantern inside.
     */
    static void buildHouse(HostSession s, int x, int z, boolean furnished) {
        List<String> lines = new java.util.ArrayList<>(List.of(
                fill(x, 65, z, x + 6, 68, z + 6, "oak_planks"), fill(x + 1, 65, z + 1, x + 5, 68, z + 5, "air"),
                fill(x, 69, z, x + 6, 69, z + 6, "oak_planks"),
                set(x + 3, 65, z, "oak_door[half=lower,facing=north]"), set(x + 3, 66, z, "oak_door[half=upper,facing=north]"),
                set(x, 66, z + 3, "glass"), set(x + 6, 66, z + 3, "glass_pane"), set(x + 3, 66, z + 6, "glass")));
        if (furnished) lines.addAll(List.of(
                set(x + 1, 65, z + 4, "red_bed[part=foot,facing=south]"), set(x + 1, 65, z + 5, "red_bed[part=head,facing=south]"),
                set(x + 5, 65, z + 5, "chest"), set(x + 5, 65, z + 4, "furnace"), set(x + 5, 65, z + 3, "crafting_table"),
                set(x + 1, 65, z + 1, "torch"), set(x + 3, 68, z + 3, "lantern")));
        lines.forEach(s::type);
    }

    static String set(int x, int y, int z, String block) {
        return "setblock " + x + " " + y + " " + z + " minecraft:" + block;
    }

    static String fill(int x0, int y0, int z0, int x1, int y1, int z1, String block) {
        return "fill " + x0 + " " + y0 + " " + z0 + " " + x1 + " " + y1 + " " + z1 + " minecraft:" + block;
    }

    static List<TheHollowEntity> hollows(HostSession s) {
        return s.host.server().m_129783_().allEntities().stream()
                .filter(TheHollowEntity.class::isInstance).map(TheHollowEntity.class::cast).toList();
    }

    @Test
    void spawnHollowStandsOnASafeSpotFacingThePlayerAndRefusesWhenBoxedIn() {
        var s = HostSession.development();
        var player = s.host.player();
        assertEquals("The Hollow was spawned.", s.typeJoined("/dli spawn_hollow"));
        TheHollowEntity hollow = hollows(s).get(0);
        assertEquals(65.0, hollow.m_20186_(), "standing on the ground");
        double dx = player.m_20185_() - hollow.m_20185_(), dz = player.m_20189_() - hollow.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        assertTrue(distance >= 1.5 && distance <= 2.5, "in front of the player: " + distance);
        double yaw = Math.toRadians(hollow.m_146908_());
        assertEquals(1.0, (-Math.sin(yaw) * dx + Math.cos(yaw) * dz) / distance, 1e-3, "facing the player");

        s.type("fill -4 64 -4 4 73 4 minecraft:stone");
        s.type("fill 0 65 0 0 66 0 minecraft:air");
        assertEquals("No safe position for the Hollow was found near you.", s.typeJoined("/dli spawn_hollow"));
        assertEquals(1, hollows(s).size());
    }

    @Test
    void spawnHollowStepsPastWaterAndRefusesWhenWaterFillsEverySpotAhead() {
        var s = HostSession.development();
        s.type("setblock 0 65 2 minecraft:water");
        assertEquals("The Hollow was spawned.", s.typeJoined("/dli spawn_hollow"));
        assertEquals(3.0, hollows(s).get(0).m_20189_(), 1e-9, "2.5 blocks ahead, past the water");
        s.type("setblock 0 65 3 minecraft:water");
        assertEquals("No safe position for the Hollow was found near you.", s.typeJoined("/dli spawn_hollow"));
    }

    @Test
    void buildingDetectFindsTheHouseSelectsItAndDebugLeavesParticles() {
        var s = HostSession.development();
        assertEquals(List.of("Found 0 high-confidence building candidate(s) within 56 blocks.",
                "No candidate met the score and feature thresholds."), s.type("/dli building detect"));

        buildHouse(s, 20, 4, true);
        List<String> found = s.type("/dli building detect");
        assertEquals("Found 1 high-confidence building candidate(s) within 56 blocks.", found.get(0));
        assertTrue(found.get(1).startsWith("Candidate score=32.5, features=6, indicators=10, center=BlockPos{x=23, y=67, z=7}"), found.get(1));
        assertTrue(found.get(2).startsWith("Selected score=32.5 at BlockPos{x=23, y=67, z=7}; observation=BlockPos{"), found.get(2));
        assertFalse(found.get(2).contains("none found"));

        var particles = ((ServerLevel) s.host.player().m_9236_()).particles;
        particles.clear();
        assertEquals(4, s.type("/dli building detect debug").size());
        assertTrue(particles.stream().anyMatch(p -> p.x() == 23.5 && p.y() == 65.5 && p.z() == 4.5), "door marker");
        assertTrue(particles.stream().anyMatch(p -> p.x() == 20 && p.y() == 64 && p.z() == 4), "bounds corner");
    }

    @Test
    void buildingInspectReportsTheHouseThePlayerStandsIn() {
        var s = HostSession.development();
        buildHouse(s, 4, 4, true);
        s.type("tp 7.5 65 7.5");
        String report = s.typeJoined("/dli building inspect");
        assertTrue(report.startsWith("A detector: indicators=10 doors=1 beds=1 glass/panes=3 storage=1 crafting/furnace=2"), report);
        assertTrue(report.contains("RESULT=INSIDE"), report);
        assertTrue(report.contains("reason=LEGACY_FEATURE_EVIDENCE"), report);
        assertTrue(report.contains("roofColumns/walls/floor=5/4/true"), report);
        assertTrue(report.contains("not yet learned=1"), report);
    }

    @Test
    void rememberedBuildingItsFamiliarityAndTheMindSurviveARestart() {
        var s = HostSession.development();
        buildHouse(s, 4, 4, true);
        s.type("tp 7.5 65 7.5");
        assertEquals("No known nearby building.", s.typeJoined("/dli mind building familiarity 4"));
        s.type("/dli mind force building_scan record_memory");
        for (int i = 0; i < 40 && s.typeJoined("/dli building memory").endsWith(": 0"); i++) s.host.tick(100);
        assertTrue(s.typeJoined("/dli mind building familiarity 4").endsWith("familiarity=4/5"));
        s.type("/dli mind set provocations 3");

        s.stop();
        var again = s.restart(true);
        List<String> memory = again.type("/dli building memory");
        assertEquals("Remembered buildings within 64 blocks: 1", memory.get(0));
        assertTrue(memory.get(1).endsWith("center=BlockPos{x=7, y=67, z=7} familiarity=4/5 scans=1 doors=1 windows=3 beds=1 storage=1 utilities=2"),
                memory.get(1));
        assertTrue(again.typeJoined("/dli mind memory").contains("Provocations: 3"));
    }

    @Test
    void hollowGlowDebugBloomAndAnimationChangeTheSelectedHollowsAndTheHollowOutlivesARestart() {
        var s = HostSession.development();
        s.type("/dli spawn_hollow");
        String all = " @e[type=dontletitlearn:the_hollow] ";
        assertEquals("Set Hollow interior glow to 0.5 for 1 entity(s).", s.typeJoined("/dli hollow_glow" + all + "0.5"));
        assertEquals("Enabled Hollow interior debug rendering for 1 entity(s).", s.typeJoined("/dli hollow_glow debug" + all + "true"));
        assertEquals("Disabled Hollow light bloom for 1 entity(s).", s.typeJoined("/dli hollow_glow bloom" + all + "false"));
        assertEquals("Started the building_scan animation on 1 Hollow(s).", s.typeJoined("/dli hollow_animation" + all + "building_scan"));
        s.host.tick(1);
        TheHollowEntity hollow = hollows(s).get(0);
        assertEquals("building_scan", s.onClient(hollow).getAnimatableInstanceCache().getManagerForId(hollow.m_19879_())
                .getAnimationControllers().get("main").getTriggeredAnimationName());
        assertEquals("Started the human_scan animation on 1 Hollow(s).", s.typeJoined("/dli hollow_animation" + all + "human_scan"));
        for (String none : List.of("/dli hollow_glow @s 0.5", "/dli hollow_glow debug @s true", "/dli hollow_glow bloom @s true")) {
            assertEquals("No The Hollow entity was selected.", s.typeJoined(none));
        }
        assertEquals("No Hollow was selected.", s.typeJoined("/dli hollow_animation @s human_scan"));

        s.stop();
        var again = s.restart(true);
        TheHollowEntity back = hollows(again).get(0);
        assertEquals(hollow.m_20148_(), back.m_20148_());
        // Logout releases the player's bound Hollow (glow 0) before the world is saved, as in the game.
        assertEquals(0.0F, back.getInteriorGlowIntensity());
        assertTrue(back.isInteriorGlowDebugEnabled());
        assertFalse(back.isLightBloomEnabled());
    }
}
