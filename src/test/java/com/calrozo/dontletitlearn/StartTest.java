package com.calrozo.dontletitlearn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calrozo.dontletitlearn.client.renderer.TheHollowGeoRenderer;
import com.calrozo.dontletitlearn.registry.ModBlocks;
import com.calrozo.dontletitlearn.registry.ModEntities;
import com.calrozo.dontletitlearn.registry.ModSounds;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Jobs 1-3: the mod loads in the host, and the release and development command trees answer. */
class StartTest {
    @Test
    void modLoadsWithItsRegistrationsRendererAndVersion() {
        var session = HostSession.release();
        assertNotNull(ModBlocks.SCAN_LIGHT.get());
        assertNotNull(ModSounds.HOLLOW_HUM.get());
        assertTrue(ModEntities.THE_HOLLOW.get().m_20615_(session.host.server().m_129783_()).m_21223_() > 0, "attributes in place");
        assertInstanceOf(TheHollowGeoRenderer.class, session.host.minecraft().entityRenderer(ModEntities.THE_HOLLOW.get()));
        assertEquals("1.0.0", ReleaseRuntime.version());
    }

    @Test
    void releaseRunAnswersVersionAndDebugReportsButNoDevelopmentCommands() {
        var session = HostSession.release();
        assertEquals("Don't Let It Learn 1.0.0 — Minecraft 1.20.1 / Forge", session.typeJoined("/dli version"));
        assertTrue(session.typeJoined("/dli debug status").startsWith("Don't Let It Learn 1.0.0 - Player"));
        assertTrue(session.typeJoined("/dli debug why Player").contains("Right now:"));
        assertTrue(session.typeJoined("/dli spawn_hollow").contains("dli spawn_hollow<--[HERE]"));
        session.type("deop Player");
        assertTrue(session.typeJoined("/dli version").startsWith("Unknown or incomplete command"));
    }

    @Test
    void developmentRunHasTheDevelopmentTree() {
        var session = HostSession.development();
        assertEquals("Remembered buildings within 64 blocks: 0", session.typeJoined("/dli building memory"));
    }

    @Test
    void releaseStartPrintsTheVersionAndStopExitsCleanly() throws Exception {
        var process = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp",
                System.getProperty("java.class.path"), "net.minecraft.client.main.Main", "--world",
                Files.createTempDirectory("dli-world").toString()).redirectErrorStream(true).start();
        process.getOutputStream().write("/dli version\nstop\n".getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        var output = new ByteArrayOutputStream();
        process.getInputStream().transferTo(output);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        String text = output.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("Don't Let It Learn 1.0.0 initialized"), text);
        assertTrue(text.contains("[chat] Don't Let It Learn 1.0.0 — Minecraft 1.20.1 / Forge"), text);
    }
}
