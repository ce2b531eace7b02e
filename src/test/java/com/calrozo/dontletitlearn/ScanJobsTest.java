/*
 * Runs the player scan and its debug and release commands end to end. Each test checks both server
 * state (player height, Hollow entities, scan light blocks) and client state (whether movement
 * input gets through, camera type and angles, screen fills and debug lines). The static helpers
 * read that state: `hollows` and `lights` search fixed boxes around the spawn, and
 * `tickHoldingForward` holds the forward key and reports whether the client let it through.
 * `fills` returns the last GUI frame. The main scan timeline, counted in ticks from its start, is:
 * locked at once, lifted 3 blocks by 110, lights placed by 150, whiteout by 200, and everything
 * released at 230. Other tests cover pause, aggressive mode by day, lift-only, stop, release debug
 * commands, the debug sub-commands, and the ways a scan ends through death, dimension change and
 * server stop. `buildHouse` is also used by the observation tests.
 */
package com.calrozo.dontletitlearn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrozo.dontletitlearn.engine.encounter.scan.ScanMode;
import com.calrozo.dontletitlearn.engine.glaresight.light.GlaresightLightBlock;
import com.calrozo.dontletitlearn.engine.glaresight.state.GlaresightLookState;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;
import com.calrozo.dontletitlearn.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Jobs 4, 9, 14, 15, 21, 22: the player scan, its debug commands, stop and the ways out, seen from both sides. */
class ScanJobsTest {
    /**
     * The selector is written without a leading space, so callers join it with their own spacing.
     */
    static final String HOLLOW = "@e[type=dontletitlearn:the_hollow]";

    /**
     * The box spans x and z from -40 to 40 and heights 40 to 100, around the spawn area the tests
     * use.
     */
    static List<TheHollowEntity> hollows(ServerLevel level) {
        return level.m_45976_(TheHollowEntity.class, new AABB(-40, 40, -40, 40, 100, 40));
    }

    /**
     * Checks each position yielded between the corners (-30,60,-30) and (30,80,30) for the scan
     * light block. Each match is added through `m_7949_` before it is stored, not as the iterated
     * object itself.
     */
    static List<BlockPos> lights(ServerLevel level) {
        List<BlockPos> found = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-30, 60, -30), new BlockPos(30, 80, 30)))
            if (level.m_8055_(pos).m_60713_(ModBlocks.SCAN_LIGHT.get())) found.add(pos.m_7949_());
        return found;
    }

    /** Ticks with the forward key held and says whether the client let it through on the last tick. */
    static boolean tickHoldingForward(HostSession session, int ticks) {
        // The forward input is set again before every tick because the client may overwrite it
        // during a tick while the scan holds the player.
        for (int i = 0; i < ticks; i++) {
            session.host.minecraft().f_91074_.input.f_108567_ = 1.0F;
            session.host.tick(1);
        }
        // Only the last tick is judged. `false` means the client zeroed or changed the input, so
        // movement is suppressed. `true` means it passed through untouched.
        return session.host.minecraft().f_91074_.input.f_108567_ == 1.0F;
    }

    static List<GuiGraphics.Fill> fills(HostSession session) {
        return session.host.minecraft().lastGui().fills();
    }

    static ServerLevel overworld(HostSession session) {
        return session.host.server().m_129783_();
    }

    @Test
    void scanLocksTurnsLiftsLightsAndWhitesOutThenReleasesEverything() {
        var session = HostSession.development();
        session.type("time set night");
        session.host.minecraft().f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        var player = session.host.player();
        double groundY = player.m_20186_();
        // The camera is put in third person first, so that the test can check that the scan forces
        // first person and later restores the earlier view.
        assertEquals(List.of("The scan started."), session.type("/dli scan"));

        // Input is blocked from the first tick of the scan.
        assertFalse(tickHoldingForward(session, 1), "movement input suppressed");
        TheHollowEntity hollow = hollows(player.m_284548_()).get(0);
        // The Hollow is placed exactly 1.75 blocks from the player, and because yaw 0 faces +Z it
        // must stand on the +Z side.
        assertEquals(1.75, hollow.m_20182_().m_82554_(player.m_20182_()), 1.0E-6, "in front of the player");
        assertTrue(hollow.m_20189_() > player.m_20189_(), "ahead along yaw 0 (+Z)");

        // 1 + 109 = 110 ticks in, the lift is complete at 3 blocks. Both the server player and the
        // client player are at that height.
        tickHoldingForward(session, 109);
        assertEquals(groundY + 3.0, player.m_20186_(), 1.0E-6, "lifted");
        assertEquals(groundY + 3.0, session.host.minecraft().f_91074_.m_20186_(), 1.0E-6, "the local player follows");
        var camera = session.host.minecraft().camera();
        Vec3 toHollow = hollow.m_146892_().m_82546_(player.m_146892_());
        // The expected yaw and pitch are worked out from the vector between the two positions,
        // with `atan2` converted to degrees and negated. Each is checked to within one degree.
        assertEquals(-Math.toDegrees(Math.atan2(toHollow.f_82479_, toHollow.f_82481_)), camera.yaw(), 1.0);
        assertEquals(-Math.toDegrees(Math.atan2(toHollow.f_82480_, Math.hypot(toHollow.f_82479_, toHollow.f_82481_))),
                camera.pitch(), 1.0, "camera turned to the Hollow");
        // First person is forced during the scan.
        assertEquals(CameraType.FIRST_PERSON, session.host.minecraft().f_91066_.m_92176_());

        // At tick 150 the scan lights have been placed.
        tickHoldingForward(session, 40);
        List<BlockPos> lit = lights(player.m_284548_());
        var look = GlaresightLookState.look(hollow, 0.0F);
        // The Hollow's look ray is extended to the ground plane: parameter t = (groundY -
        // origin.y) / direction.y, and gaze = origin + direction * t. For example, an origin 4
        // blocks above ground with direction.y = -0.5 gives t = 8.
        Vec3 gaze = look.origin().m_82549_(look.direction().m_82490_((groundY - look.origin().f_82480_) / look.direction().f_82480_));
        assertFalse(lit.isEmpty(), "scan lights placed");
        // Every light must lie within 3 blocks of the point where the gaze meets the ground.
        assertTrue(lit.stream().allMatch(pos -> Vec3.m_82539_(pos).m_82554_(gaze) < 3.0), lit + " around the gaze " + gaze);

        tickHoldingForward(session, 50);
        // Masking with 0xFFFFFF keeps the RGB part and `>>> 24` keeps the alpha. The check is for
        // a white fill that is at least partly visible, drawn by tick 200.
        assertTrue(fills(session).stream().anyMatch(fill -> (fill.color() & 0xFFFFFF) == 0xFFFFFF && fill.color() >>> 24 > 0),
                "whiteout drawn: " + fills(session));

        // At tick 230 the scan releases everything at once: input passes, the Hollow and the
        // lights are gone, and the camera is back in third person.
        assertTrue(tickHoldingForward(session, 30), "released at tick 230");
        assertTrue(hollows(player.m_284548_()).isEmpty());
        assertEquals(List.of(), lights(player.m_284548_()));
        assertEquals(CameraType.THIRD_PERSON_BACK, session.host.minecraft().f_91066_.m_92176_());
        // The lowering and the fade take place over the next 20 ticks, not at the moment of
        // release.
        session.host.tick(20);
        assertEquals(groundY, player.m_20186_(), 1.0E-6, "let down");
        assertEquals(List.of(), fills(session), "whiteout faded");
    }

    @Test
    void pauseHoldsTheLiftAndTheWhiteoutIsDrawnOverTheMenuUntilResume() {
        var session = HostSession.development();
        var player = session.host.player();
        double groundY = player.m_20186_();
        session.type("/dli scan");
        // After 60 ticks the lift is still under way, so `held` lies strictly between the ground
        // and the full height.
        session.host.tick(60);
        double held = player.m_20186_();
        assertTrue(held > groundY && held < groundY + 3.0, "half-way up: " + held);
        session.type("pause");
        // While paused, neither the server player nor the client's lift moves for 40 ticks.
        session.host.tick(40);
        assertEquals(held, player.m_20186_(), 1.0E-9, "the server does not tick");
        assertEquals(held, session.host.minecraft().f_91074_.m_20186_(), 1.0E-9, "the client lift waits");
        session.type("resume");
        // Paused ticks do not count, so 60 + 140 = 200 scan ticks puts the lift at full height.
        session.host.tick(140);
        assertEquals(groundY + 3.0, player.m_20186_(), 1.0E-6, "the lift went on");
        session.type("pause");
        session.host.tick(1);
        // Exactly one whiteout fill must appear while paused. This shows it is drawn over the menu
        // and not twice.
        assertEquals(1, fills(session).stream().filter(fill -> (fill.color() & 0xFFFFFF) == 0xFFFFFF && fill.color() >>> 24 > 0).count(),
                "the whiteout drawn once, over the menu: " + fills(session));
        session.type("resume");
        // The single tick after the pause was also frozen, so 30 more ticks reach the release at
        // 230.
        assertTrue(tickHoldingForward(session, 30), "released at tick 230");
    }

    @Test
    void aggressiveScanByDayGlowsRedAndEndsWithTheRedFlash() {
        var session = HostSession.development();
        session.type("time set noon");
        assertEquals(List.of("The scan started."), session.type("/dli scan aggressive"));
        // Aggressive mode by day gives the Hollow interior glow 0.72 right away, checked after one
        // tick.
        session.host.tick(1);
        TheHollowEntity hollow = hollows(overworld(session)).get(0);
        assertEquals(ScanMode.AGGRESSIVE, hollow.getScanMode());
        assertEquals(0.72F, hollow.getInteriorGlowIntensity());
        // At tick 210 the whiteout is drawn red-tinted instead of white.
        session.host.tick(209);
        assertTrue(fills(session).stream().anyMatch(fill -> (fill.color() & 0xFFFFFF) == 0xFF140A), "red-tinted whiteout");
        // At tick 223 the red flash fill is drawn.
        session.host.tick(13);
        assertTrue(fills(session).stream().anyMatch(fill -> fill.color() == 0xFFFF1010), "red flash: " + fills(session));
        // At tick 231, just after the 230 end, the Hollow is gone and movement passes again.
        session.host.tick(8);
        assertTrue(hollows(overworld(session)).isEmpty());
        assertTrue(tickHoldingForward(session, 1));
    }

    @Test
    void liftOnlyLiftsWithoutAHollowAndEndsAtTick130() {
        var session = HostSession.development();
        double groundY = session.host.player().m_20186_();
        assertEquals(List.of("Lift debug encounter started."), session.type("/dli scan_debug lift_only"));
        // For the first 90 ticks input stays blocked, and by then the player is 3 blocks up, with
        // no Hollow spawned.
        assertFalse(tickHoldingForward(session, 90));
        assertEquals(groundY + 3.0, session.host.player().m_20186_(), 1.0E-6);
        assertTrue(hollows(overworld(session)).isEmpty());
        // Ninety plus forty gives the completion at tick 130. The 20 ticks after that bring the
        // player back down.
        assertTrue(tickHoldingForward(session, 40), "completed at tick 130");
        session.host.tick(20);
        assertEquals(groundY, session.host.player().m_20186_(), 1.0E-6);
    }

    @Test
    void stopEndsARunningScanOrRestoresControlsWithNoneRunning() {
        var session = HostSession.development();
        session.type("/dli scan");
        // After 200 ticks the lights are already in place, so the stop must remove them.
        session.host.tick(200);
        assertFalse(lights(overworld(session)).isEmpty());
        assertEquals(List.of("The encounter was stopped and your controls were restored."), session.type("/dli stop"));
        assertTrue(tickHoldingForward(session, 1));
        assertTrue(hollows(overworld(session)).isEmpty());
        assertEquals(List.of(), lights(overworld(session)));
        // A forced stop removes the whiteout at once, with no fade-out.
        assertEquals(List.of(), fills(session), "no fade on a forced stop");
        session.host.tick(20);
        // The test world's spawn ground is at height 65, so the player ends back on the ground.
        assertEquals(65.0, session.host.player().m_20186_(), 1.0E-6);

        // `whiteout_only` draws a fill without starting an encounter. `stop` still clears that
        // fill and gives its own reply for the case where no encounter was running.
        session.type("/dli scan_debug whiteout_only 1.0");
        session.host.tick(1);
        assertEquals(1, fills(session).size());
        assertEquals(List.of("No encounter was running; your controls were restored."), session.type("/dli stop"));
        session.host.tick(1);
        assertEquals(List.of(), fills(session));
    }

    @Test
    void releaseDebugTestsStartStopAndAreRefusedWhenDeadSpectatingOrBusy() {
        // The release session uses `/dli debug` commands with player-facing replies and checks
        // them word for word.
        var session = HostSession.release();
        assertEquals(List.of("Hollow spawned for 30 seconds. You can move normally. /dli debug stop removes it."),
                session.type("/dli debug spawn"));
        assertTrue(tickHoldingForward(session, 5));
        assertEquals(1, hollows(overworld(session)).size());
        // A second start while one is active is refused until the first is stopped.
        assertEquals(List.of("An encounter is already active. Use /dli debug stop first."), session.type("/dli debug scan"));
        assertEquals(List.of("Encounter stopped. The Hollow is removed and your movement and view are free again."),
                session.type("/dli debug stop"));
        // Stopping twice gives the no-encounter reply. The Hollow is removed by the next tick.
        assertEquals(List.of("No active encounter for this player."), session.type("/dli debug stop"));
        session.host.tick(1);
        assertTrue(hollows(overworld(session)).isEmpty());

        assertEquals(List.of("Player scan started. It temporarily lifts you and controls your view. /dli debug stop ends it."),
                session.type("/dli debug scan"));
        assertFalse(tickHoldingForward(session, 60));
        session.type("/dli debug stop");
        assertTrue(tickHoldingForward(session, 20));
        // With no house built, the building scan is refused, and the reply names 56 blocks as the
        // search radius.
        assertEquals(List.of("No suitable building within 56 blocks. Move closer to a house with walls, a roof, a door and windows."),
                session.type("/dli debug building_scan"));

        session.type("gamemode spectator");
        assertEquals(List.of("Please use this test while alive and outside Spectator mode."), session.type("/dli debug spawn"));
        session.type("gamemode survival");
        session.type("kill");
        // Nineteen ticks after `kill` the player still counts as dead and the scan is refused. One
        // more tick later the same command starts the scan.
        session.host.tick(19);
        assertEquals(List.of("Please use this test while alive and outside Spectator mode."), session.type("/dli debug scan"));
        session.host.tick(1);
        assertEquals(List.of("Player scan started. It temporarily lifts you and controls your view. /dli debug stop ends it."),
                session.type("/dli debug scan"));
    }

    @Test
    void debugBuildingScanStartsWithAHouse() {
        var session = HostSession.release();
        session.type("time set night");
        buildHouse(session);
        assertEquals(List.of("Building scan started. Use /dli debug stop to cancel."), session.type("/dli debug building_scan"));
        session.host.tick(20);
        assertEquals(1, hollows(overworld(session)).size());
        assertEquals(List.of("Encounter stopped. The Hollow is removed and your movement and view are free again."),
                session.type("/dli debug stop"));
    }

    static int debugLineVertices(HostSession session) {
        // Vertices are counted only in batches whose render type equals the lines type passed in.
        // The sum over all such batches is the total of debug line vertices in the last frame.
        return session.host.minecraft().m_91269_().m_110104_().drawn().stream()
                .filter(batch -> batch.renderType().equals(RenderType.m_110504_())).mapToInt(batch -> batch.vertices().size()).sum();
    }

    @Test
    void scanDebugCommandsChangeLightsDebugViewsModeGlowAndWhiteout() {
        var session = HostSession.development();
        session.type("time set night");
        // A stone wall is built at z = -4, and the spawned Hollow faces it, so its lights have a
        // surface to land on.
        session.type("fill -6 65 -4 6 75 -4 minecraft:stone");
        assertEquals(List.of("The Hollow was spawned."), session.type("/dli spawn_hollow"));
        TheHollowEntity hollow = hollows(overworld(session)).get(0);
        session.host.tick(4);
        // Right after spawning, the glow is zero, so no scan light blocks exist.
        assertEquals(List.of(), lights(overworld(session)), "no glow, no light");

        assertEquals(List.of("Set Hollow interior glow to 0.25 for 1 entity(s)."), session.type("/dli scan_debug intensity " + HOLLOW + " 0.25"));
        session.host.tick(4);
        List<BlockPos> dim = lights(overworld(session));
        assertFalse(dim.isEmpty());
        // Every light sits at z = -3, the air layer just in front of the wall at -4.
        assertTrue(dim.stream().allMatch(pos -> pos.m_123343_() == -3), "on the wall the Hollow faces: " + dim);
        assertEquals(List.of("Set Hollow interior glow to 0.9 for 1 entity(s)."), session.type("/dli scan_debug intensity " + HOLLOW + " 0.9"));
        session.host.tick(4);
        // Raising the glow from 0.25 to 0.9 raises the light block's LEVEL property above 2 at the
        // same position.
        assertTrue(overworld(session).m_8055_(dim.get(0)).m_61143_(GlaresightLightBlock.LEVEL) > 2, "brighter");

        assertEquals(List.of("Set Scan light debug mode LIGHT_POSITIONS for 1 Hollow entity(s)."),
                session.type("/dli scan_debug light_positions " + HOLLOW));
        session.host.tick(2);
        // Six vertices for each light means three two-vertex line segments, a cross, for each lit
        // cell.
        assertEquals(6 * lights(overworld(session)).size(), debugLineVertices(session), "a cross per light reaches the debug renderer");
        assertEquals(List.of("Set Scan light debug mode NORMAL for 1 Hollow entity(s)."), session.type("/dli scan_debug off " + HOLLOW));
        session.host.tick(1);
        assertEquals(0, debugLineVertices(session));

        int lit = lights(overworld(session)).size();
        // The reply reports the number of cells that were lit before the clear. After the clear,
        // lighting stays suspended until it is resumed, and then the same number returns.
        assertEquals(List.of("Cleared " + lit + " temporary Scan light cells. Lighting is suspended until resume_lighting or a new intensity command."),
                session.type("/dli scan_debug clear_all"));
        session.host.tick(4);
        assertEquals(List.of(), lights(overworld(session)), "suspended");
        assertEquals(List.of("Temporary Scan lighting resumed."), session.type("/dli scan_debug resume_lighting"));
        session.host.tick(4);
        assertEquals(lit, lights(overworld(session)).size());

        assertEquals(List.of("Set 1 Hollow entity(s) to AGGRESSIVE."), session.type("/dli scan_debug mode " + HOLLOW + " aggressive"));
        assertEquals(ScanMode.AGGRESSIVE, hollow.getScanMode());
        session.type("/dli scan_debug intensity " + HOLLOW + " 0.0");
        // Setting zero glow takes effect without waiting a tick, unlike the other intensity
        // changes, which are checked after ticks.
        assertEquals(List.of(), lights(overworld(session)), "zero glow clears at once");

        assertEquals(List.of("Whiteout debug intensity: 0.6"), session.type("/dli scan_debug whiteout_only 0.6"));
        session.host.tick(1);
        // 0.6 draws nothing, while 0.91 draws exactly one fill with the single expected colour.
        assertEquals(List.of(), fills(session), "0.6 is below where the whiteout begins (0.82)");
        session.type("/dli scan_debug whiteout_only 0.91");
        session.host.tick(1);
        assertEquals(List.of(0x80FFFFFF), fills(session).stream().map(GuiGraphics.Fill::color).toList());
    }

    @Test
    void killDimensionChangeAndServerStopEndTheScanAndReleaseLightsAndLocks() {
        var session = HostSession.development();
        session.type("/dli scan");
        // By tick 150 the lights are placed, so the kill must remove them within one tick.
        session.host.tick(150);
        assertFalse(lights(overworld(session)).isEmpty());
        session.type("kill");
        session.host.tick(1);
        assertTrue(hollows(overworld(session)).isEmpty());
        assertEquals(List.of(), lights(overworld(session)));
        session.host.tick(20);
        assertTrue(tickHoldingForward(session, 1), "the respawned player moves");
        // Status must show the restarted joining wait after death.
        assertTrue(session.typeJoined("/dli debug status").contains("joining wait 80 seconds"), "the mind restarts its grace");

        session.type("/dli scan");
        session.host.tick(150);
        // After a dimension change the Hollow and lights are removed in the overworld, gravity is
        // back, and no fill remains.
        session.type("tp the_nether 0 80 0");
        session.host.tick(1);
        assertTrue(hollows(overworld(session)).isEmpty());
        assertEquals(List.of(), lights(overworld(session)));
        assertTrue(tickHoldingForward(session, 1));
        assertFalse(session.host.player().m_20068_(), "gravity back");
        assertEquals(List.of(), fills(session));

        session.type("tp overworld 0.5 65 0.5");
        // This scan starts in the same tick as the teleport. Movement stays blocked for all 150
        // ticks, so the client enters the new level before the scan's packets arrive.
        session.type("/dli scan"); // in the tick of the dimension change
        assertFalse(tickHoldingForward(session, 150), "the client follows into the new level before the scan's packets");
        session.stop();
        // After the restart no Hollow or lights are found, movement passes and gravity is back.
        var again = session.restart(true);
        assertTrue(hollows(overworld(again)).isEmpty(), "the Hollow was not saved");
        assertEquals(List.of(), lights(overworld(again)));
        assertTrue(tickHoldingForward(again, 1));
        assertFalse(again.host.player().m_20068_());
    }

    /** A small house ahead of the spawn: planks, a door, glass windows, a bed, a chest, a furnace and lights. */
    static void buildHouse(HostSession session) {
        // The house is built from commands run in order. The shell is filled with planks first and
        // its inside is cleared to air afterwards, so the door, glass, bed and other blocks must
        // come after those two fills or they would be overwritten.
        for (String line : new String[] {
                "fill -3 ~-1 5 3 ~-1 11 minecraft:oak_planks", "fill -3 ~ 5 3 ~3 11 minecraft:oak_planks",
                "fill -2 ~ 6 2 ~2 10 minecraft:air",
                "setblock 0 ~ 5 minecraft:oak_door[half=lower,facing=north]",
                "setblock 0 ~1 5 minecraft:oak_door[half=upper,facing=north]",
                "setblock -2 ~1 5 minecraft:glass", "setblock 2 ~1 5 minecraft:glass",
                "setblock -3 ~1 8 minecraft:glass", "setblock 3 ~1 8 minecraft:glass", "setblock 0 ~1 11 minecraft:glass",
                "setblock -2 ~ 10 minecraft:red_bed[part=foot,facing=north]",
                "setblock -2 ~ 9 minecraft:red_bed[part=head,facing=north]",
                "setblock 2 ~ 10 minecraft:chest", "setblock 2 ~ 9 minecraft:furnace",
                "setblock 0 ~2 8 minecraft:lantern", "setblock 2 ~ 6 minecraft:torch"}) session.type(line);
    }
}
