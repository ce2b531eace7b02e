package com.calrozo.dontletitlearn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.StandInHost;

/** Starts the stand-in host on a temporary world, types lines and reads the chat lines they print. */
final class HostSession {
    private static HostSession current;
    final Path world;
    final StandInHost host;

    private HostSession(Path world, boolean development) {
        this.world = world;
        if (current != null) current.stop();
        System.setProperty("dontletitlearn.developmentTools", Boolean.toString(development));
        this.host = StandInHost.start(world, development);
        current = this;
    }

    static HostSession release() {
        return new HostSession(tempWorld(), false);
    }

    static HostSession development() {
        return new HostSession(tempWorld(), true);
    }

    /** A new start on the same world folder, after this one stopped. */
    HostSession restart(boolean development) {
        return new HostSession(world, development);
    }

    /** Types the line and returns the chat lines it printed. */
    List<String> type(String line) {
        List<String> chat = host.player().chatLines();
        int before = chat.size();
        host.run(line);
        return List.copyOf(host.player().chatLines().subList(before, host.player().chatLines().size()));
    }

    /** Logout, stopping events and save, as the typed "stop" does. */
    void stop() {
        try {
            host.stop();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The client level's copy of a server entity: the one the client ticks and draws. */
    @SuppressWarnings("unchecked")
    <T extends net.minecraft.world.entity.Entity> T onClient(T serverEntity) {
        return (T) host.minecraft().f_91073_.m_6815_(serverEntity.m_19879_());
    }

    String typeJoined(String line) {
        return String.join("\n", type(line));
    }

    private static Path tempWorld() {
        try {
            Path world = Files.createTempDirectory("dli-world");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try (var files = Files.walk(world)) {
                    files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                } catch (IOException ignored) {
                    // Left for the system's temporary-file cleanup.
                }
            }));
            return world;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
