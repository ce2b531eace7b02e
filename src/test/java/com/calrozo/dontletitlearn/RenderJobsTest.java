/*
 * Checks the Hollow's client-side rendering by reading what the last frame drew, with no screen
 * involved. `drawn` collects the vertices of every batch whose render type name matches or whose
 * texture path ends with the given name. `bone` reads a bone's live rotation from the entity
 * renderer's GeckoLib model. `hollows` finds Hollows within 64 blocks around the player. Each test
 * spawns or scans through `/dli` commands, ticks the host and then asserts on light and bloom
 * vertices, animation controller state, screen fills or debug line colours.
 */
package com.calrozo.dontletitlearn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrozo.dontletitlearn.entity.HollowAnimations;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;
import com.calrozo.dontletitlearn.registry.ModEntities;
import com.mojang.blaze3d.vertex.VertexRecorder.Vertex;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource.BufferSource.Batch;

import org.junit.jupiter.api.Test;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Jobs 22-23: the Hollow's GeckoLib renderer, the scan overlays and the scan-light debug shapes, read from the last frame. */
class RenderJobsTest {
    /**
     * A leading space is included so that the selector can be appended straight after the command
     * word.
     */
    private static final String ALL_HOLLOWS = " @e[type=dontletitlearn:the_hollow]";

    @Test
    void spawnedHollowIsPosedAndItsLightFollowsGlowBloomAndDebug() {
        var session = HostSession.development();
        session.type("/dli spawn_hollow");
        session.host.tick(1);
        TheHollowEntity hollow = session.onClient(hollows(session).get(0));
        // The Hollow found in the player's level is swapped for the client's copy by `onClient`,
        // so the pose and bones below are what the renderer uses.
        assertTrue(hollow.m_9236_().f_46443_, "drawn from the client's copy");
        var pose = hollow.getScanLookPose(0.0F);
        // Partial tick 0 is used for the expected pose, so the head and torso bones must match it
        // to within 1e-6 radians after one tick.
        assertEquals(pose.head().x(), bone(session, "Kopf").getRotX(), 1e-6);
        assertEquals(pose.torso().x(), bone(session, "Oberkörper").getRotX(), 1e-6);
        assertTrue(drawn(session, "the_hollow_light_source.png").isEmpty(), "no glow, no light");

        session.type("/dli hollow_glow" + ALL_HOLLOWS + " 0.5");
        session.type("/dli hollow_glow bloom" + ALL_HOLLOWS + " false");
        // With easing of 0.08 a tick, glow 0.5 is reached after ceil(0.5/0.08) = 7 ticks, so after
        // 10 ticks the light is at its target.
        session.host.tick(10); // eased up on the client, 0.08 a tick
        float halfRed = drawn(session, "the_hollow_light_source.png").get(0).red();
        assertTrue(drawn(session, "the_hollow_light_bloom.png").isEmpty());
        session.type("/dli hollow_glow" + ALL_HOLLOWS + " 1");
        session.type("/dli hollow_glow bloom" + ALL_HOLLOWS + " true");
        session.host.tick(10);
        // Doubling the glow from 0.5 to 1 doubles the light's red value, which shows that the
        // light colour scales linearly with glow. Bloom is turned on in the same step.
        assertEquals(2.0F * halfRed, drawn(session, "the_hollow_light_source.png").get(0).red(), 1e-4);
        // 12 vertices are three quads of four vertices each.
        assertEquals(12, drawn(session, "the_hollow_light_bloom.png").size(), "three bloom quads");

        // Forced debug draws the Light bone's own cubes (none in the blank model) with the debug texture, no walls, no bloom.
        session.type("/dli hollow_glow debug" + ALL_HOLLOWS + " true");
        session.host.tick(1);
        assertTrue(drawn(session, "the_hollow_light_source.png").isEmpty());
        assertTrue(drawn(session, "the_hollow_light_bloom.png").isEmpty());
    }

    @Test
    void aGlowChangeIsEasedOnTheClientStepByStep() {
        var session = HostSession.development();
        session.type("/dli spawn_hollow");
        session.type("/dli hollow_glow" + ALL_HOLLOWS + " 1");
        // Twenty ticks give the glow time to reach 1 from zero, so `fullRed` is the reference for
        // full glow.
        session.host.tick(20);
        float fullRed = drawn(session, "the_hollow_light_source.png").get(0).red();
        session.type("/dli hollow_glow" + ALL_HOLLOWS + " 0.4");
        float red = fullRed;
        for (int tick = 0; tick < 10; tick++) {
            session.host.tick(1);
            float next = drawn(session, "the_hollow_light_source.png").get(0).red();
            // A drop from 1 to 0.4 is 0.6, and at 0.08 a tick that needs 7.5 steps. No step may
            // drop more than 0.08 of full red, with a small float tolerance.
            assertTrue(red - next <= 0.08F * fullRed + 1e-4F, "at most 0.08 a tick, tick " + tick + ": " + red + " -> " + next);
            red = next;
        }
        // All ten ticks together are enough for the drop of 8 steps, so the value settles at
        // exactly 0.4 of full.
        assertEquals(0.4F * fullRed, red, 1e-4);
    }

    @Test
    void humanScanAnimationPlaysOnTheMainControllerUntilItsClipEnds() {
        var session = HostSession.development();
        session.type("/dli spawn_hollow");
        assertEquals("Started the human_scan animation on 1 Hollow(s).",
                session.typeJoined("/dli hollow_animation" + ALL_HOLLOWS + " human_scan"));
        session.host.tick(1);
        AnimationController<TheHollowEntity> main = mainController(session.onClient(hollows(session).get(0)));
        assertEquals("human_scan", main.getTriggeredAnimationName());
        assertEquals(HollowAnimations.HUMAN_SCAN, main.getCurrentRawAnimation());
        // 200 ticks are 10 seconds at the server's 20 ticks a second. After that the triggered
        // clip has ended and the controller is back on idle.
        session.host.tick(200); // the clip's 10 seconds
        assertFalse(main.isPlayingTriggeredAnimation());
        assertEquals(HollowAnimations.IDLE, main.getCurrentRawAnimation());
    }

    @Test
    void scanTurnsTheNeckAndDrawsWhiteoutAndRedFlashOverTheScreen() {
        var session = HostSession.development();
        assertEquals("The scan started.", session.typeJoined("/dli scan aggressive"));
        session.host.tick(10);
        assertEquals(0.0F, bone(session, "Hals2").getRotZ(), 1e-6, "idle neck before the human scan motion");
        // At tick 60 the neck bone's Z rotation holds the 25 degree turn, converted to radians for
        // comparison. At this point no fill has been drawn yet.
        session.host.tick(50); // two seconds into the human scan motion: the neck holds its 25 degree turn
        assertEquals(Math.toRadians(25.0), bone(session, "Hals2").getRotZ(), 1e-4);
        assertTrue(session.host.minecraft().lastGui().fills().isEmpty());

        // At 225 ticks in total, the frame draws two full-screen fills in a fixed order: the
        // whiteout under the red flash.
        session.host.tick(165); // past the scan peak, inside the red flash before the end
        GuiGraphics gui = session.host.minecraft().lastGui();
        assertEquals(List.of(0xFFFF140A, 0xFFFF1010), gui.fills().stream().map(GuiGraphics.Fill::color).toList(),
                "aggressive whiteout, then the red flash");
        // The whiteout's right edge equals the GUI's own bound, so it is checked as reaching
        // across the whole width.
        assertEquals(gui.m_280182_(), gui.fills().get(0).x2());
        session.host.tick(40);
        assertTrue(session.host.minecraft().lastGui().fills().isEmpty(), "faded out after the end");
    }

    @Test
    void scanLightDebugShapesAreDrawnInDevelopmentOnly() {
        var session = HostSession.development();
        session.type("/dli spawn_hollow");
        session.type("fill ~-12 ~-2 ~-8 ~12 ~16 ~-8 minecraft:stone"); // behind the player, in the Hollow's sight
        session.type("/dli scan_debug all" + ALL_HOLLOWS);
        session.type("/dli scan");
        session.host.tick(100);
        List<Vertex> lines = drawn(session, "lines");
        // Each kind of debug shape is found by its exact vertex colour: green for rays, yellow for
        // the hit point, and red 1 with green 0.5 for light positions.
        assertTrue(lines.stream().anyMatch(v -> v.red() == 0.0F && v.green() == 1.0F && v.blue() == 0.0F), "rays");
        assertTrue(lines.stream().anyMatch(v -> v.red() == 1.0F && v.green() == 1.0F && v.blue() == 0.0F), "hit point");
        assertTrue(lines.stream().anyMatch(v -> v.red() == 1.0F && v.green() == 0.5F), "light positions");

        session.stop();
        session = session.restart(false); // the saved Hollow comes back without its debug mode
        session.type("/dli debug scan");
        session.host.tick(100);
        assertFalse(drawn(session, "the_hollow_light_source.png").isEmpty(), "the scan's light is drawn");
        // After the restart no debug lines are drawn, but the scan light is still drawn, so only
        // the debug mode was lost.
        assertTrue(drawn(session, "lines").isEmpty());
    }

    /**
     * The search box is 64 blocks around the player's bounds, large enough to find the Hollow
     * spawned near them.
     */
    private static List<TheHollowEntity> hollows(HostSession session) {
        var player = session.host.player();
        return player.m_9236_().m_45976_(TheHollowEntity.class, player.m_20191_().m_82400_(64.0));
    }

    @SuppressWarnings("unchecked")
    private static GeoBone bone(HostSession session, String name) {
        var renderer = (GeoEntityRenderer<TheHollowEntity>) session.host.minecraft().entityRenderer(ModEntities.THE_HOLLOW.get());
        return renderer.getGeoModel().getBone(name).orElseThrow();
    }

    private static AnimationController<TheHollowEntity> mainController(TheHollowEntity hollow) {
        // Only the controller registered as "main" is returned, which is the one triggered
        // animations are checked on.
        return hollow.getAnimatableInstanceCache().<TheHollowEntity>getManagerForId(hollow.m_19879_())
                .getAnimationControllers().get("main");
    }

    /** The vertices the last frame drew with the named texture (or render type name). */
    private static List<Vertex> drawn(HostSession session, String textureOrType) {
        // `&&` binds tighter than `||`, so the texture null check guards only the texture test.
        // Render types without a texture can still match by name, such as "lines".
        return session.host.minecraft().m_91269_().m_110104_().drawn().stream()
                .filter(batch -> textureOrType.equals(batch.renderType().name())
                        || batch.renderType().texture() != null && batch.renderType().texture().toString().endsWith(textureOrType))
                .map(Batch::vertices).flatMap(List::stream).toList();
    }
}
