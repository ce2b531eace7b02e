// Stand-in for Forge mod loading: net.minecraftforge.fml.ModList, holding only what the mod calls.
package net.minecraftforge.fml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.forgespi.language.IModInfo;

/** The mods declared in the [[mods]] tables of every META-INF/mods.toml on the classpath. */
public class ModList {
    private static final Pattern KEY_VALUE = Pattern.compile("^\\s*(\\w+)\\s*=\\s*\"([^\"]*)\"");
    private static ModList instance;

    private final Map<String, ModContainer> containers;

    private ModList(Map<String, ModContainer> containers) {
        this.containers = containers;
    }

    public static synchronized ModList get() {
        if (instance == null) {
            instance = new ModList(readModsToml());
        }
        return instance;
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    private static Map<String, ModContainer> readModsToml() {
        Map<String, ModContainer> found = new LinkedHashMap<>();
        try {
            var resources = ModList.class.getClassLoader().getResources("META-INF/mods.toml");
            while (resources.hasMoreElements()) {
                readModsToml(resources.nextElement(), found);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Collections.unmodifiableMap(found);
    }

    private static void readModsToml(URL url, Map<String, ModContainer> found) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            boolean inMods = false;
            String modId = null;
            String version = null;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String trimmed = line.trim();
                if (trimmed.startsWith("[")) {
                    add(found, modId, version);
                    inMods = trimmed.equals("[[mods]]");
                    modId = null;
                    version = null;
                    continue;
                }
                Matcher matcher = KEY_VALUE.matcher(line);
                if (inMods && matcher.find()) {
                    if (matcher.group(1).equals("modId")) modId = matcher.group(2);
                    if (matcher.group(1).equals("version")) version = matcher.group(2);
                }
            }
            add(found, modId, version);
        }
    }

    private static void add(Map<String, ModContainer> found, String modId, String version) {
        if (modId != null) {
            if (version == null) {
                throw new IllegalStateException("mods.toml: mod " + modId + " has no version");
            }
            IModInfo.Version parsed = new IModInfo.Version(version);
            found.put(modId, new ModContainer(() -> parsed));
        }
    }
}
