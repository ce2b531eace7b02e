// Stand-in for the Minecraft client launcher: starts the stand-in host and feeds it typed lines at 20 ticks a second.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Arguments: {@code --world <folder>} (default run/world), {@code --dev} for a development run. */
public final class Main {
    private static final String END_OF_INPUT = "\0";

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Path world = Path.of("run", "world");
        boolean development = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dev")) development = true;
            else if (args[i].equals("--world") && i + 1 < args.length) world = Path.of(args[++i]);
        }
        StandInHost host = StandInHost.start(world, development);
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (IOException ignored) {
                // Input closed: treated as its end.
            }
            lines.add(END_OF_INPUT);
        }, "Input");
        reader.setDaemon(true);
        reader.start();
        // The server thread: typed lines run between ticks; end of input stops the game like "stop".
        long next = System.nanoTime();
        while (!host.stopped()) {
            long wait = next - System.nanoTime();
            String line = wait > 0 ? lines.poll(wait, TimeUnit.NANOSECONDS) : lines.poll();
            if (line == null) {
                host.tick(1);
                next += TimeUnit.MILLISECONDS.toNanos(50);
            } else if (line.equals(END_OF_INPUT)) {
                host.stop();
            } else {
                host.run(line);
            }
        }
        System.exit(0);
    }
}
