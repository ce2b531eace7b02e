// Stand-in for Minecraft blocks: block tags read from data/<ns>/tags/blocks/<path>.json on the classpath.
package net.minecraft.world.level.block;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Block ids of each tag, loaded on first use and cached; {@code #ns:tag} entries pull in another tag. */
public final class BlockTagData {
    private static final Map<ResourceLocation, Set<ResourceLocation>> RESOLVED = new HashMap<>();
    private static final Set<ResourceLocation> RESOLVING = new HashSet<>();

    private BlockTagData() {
    }

    public static boolean contains(TagKey<Block> tag, ResourceLocation blockId) {
        return blockId != null && members(tag.f_203869_).contains(blockId);
    }

    public static synchronized Set<ResourceLocation> members(ResourceLocation tag) {
        Set<ResourceLocation> known = RESOLVED.get(tag);
        if (known != null) return known;
        if (!RESOLVING.add(tag)) return Set.of(); // a tag that includes itself adds nothing more
        try {
            Set<ResourceLocation> members = new LinkedHashSet<>();
            String file = "data/" + tag.m_135827_() + "/tags/blocks/" + tag.m_135815_() + ".json";
            Enumeration<URL> urls = BlockTagData.class.getClassLoader().getResources(file);
            for (URL url : Collections.list(urls)) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) members.clear();
                    if (!json.has("values")) continue;
                    for (JsonElement entry : json.getAsJsonArray("values")) {
                        // Object entries are added even when marked required false and naming no
                        // block; Minecraft drops such optional entries.
                        String id = entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString();
                        // A referenced tag with no file adds nothing here, where Minecraft refuses
                        // to load a tag with a missing required reference.
                        if (id.startsWith("#")) members.addAll(members(new ResourceLocation(id.substring(1))));
                        else members.add(new ResourceLocation(id));
                    }
                }
            }
            Set<ResourceLocation> fixed = Collections.unmodifiableSet(members);
            RESOLVED.put(tag, fixed);
            return fixed;
        } catch (IOException e) {
            throw new UncheckedIOException("Reading block tag " + tag, e);
        } finally {
            RESOLVING.remove(tag);
        }
    }
}
