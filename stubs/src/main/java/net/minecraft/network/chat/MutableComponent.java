// Stand-in for Minecraft chat: net.minecraft.network.chat.MutableComponent, holding only what the mod calls.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.ChatFormatting;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MutableComponent implements Component {
    private static final Map<String, Map<String, String>> LANGUAGES = new ConcurrentHashMap<>();
    private final String text; // literal text, or null for a translatable
    private final String key;
    private final Object[] args;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    /**
     * Ignores the format in this stub; Minecraft's withStyle adds it to the component's style.
     */
    public MutableComponent m_130940_(ChatFormatting format) { // withStyle: chat lines print as plain text
        return this;
    }

    @Override
    public String getString() {
        if (key == null) return text;
        String pattern = language(key).get(key);
        return pattern == null ? key : format(pattern, args);
    }

    @Override
    public String toString() {
        // Gives the shown text, unlike Minecraft, whose toString prints the component's structure.
        return getString();
    }

    /** en_us of the namespace named by the key's second part ("command.dontletitlearn.x" -> dontletitlearn). */
    private static Map<String, String> language(String key) {
        String[] parts = key.split("\\.");
        String namespace = parts.length > 1 ? parts[1] : parts[0];
        // Looks only in the en_us file of the namespace taken from the key, unlike Minecraft,
        // which uses one merged table for the selected language across all loaded namespaces.
        return LANGUAGES.computeIfAbsent(namespace, MutableComponent::load);
    }

    private static Map<String, String> load(String namespace) {
        Map<String, String> entries = new HashMap<>();
        String path = "assets/" + namespace + "/lang/en_us.json";
        try (InputStream in = MutableComponent.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return entries;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) entries.put(entry.getKey(), entry.getValue().getAsString());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return entries;
    }

    /** Fills %s (in order) and %n$s (by position) with the arguments; %% is a percent sign. */
    private static String format(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            int index;
            if (pattern.charAt(i + 1) == '%') {
                out.append('%');
                i++;
                continue;
            } else if (pattern.charAt(i + 1) == 's') {
                index = next++;
                i++;
            } else if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                i = j + 1;
            } else {
                out.append(c);
                continue;
            }
            if (index >= 0 && index < args.length) {
                Object arg = args[index];
                out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
            }
        }
        return out.toString();
    }
}
