// Stand-in for GeckoLib: software.bernie.geckolib.model.GeoModel, holding only what the mod calls.
package software.bernie.geckolib.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;

/**
 * A model's files and its bones. The bones are read from the model's geo.json (bedrock geometry) on the
 * classpath the first time a frame needs them; a missing file gives a model with no bones.
 */
public abstract class GeoModel<T extends GeoAnimatable> {
    private final Map<String, GeoBone> bones = new LinkedHashMap<>();
    private final List<GeoBone> topLevelBones = new ArrayList<>();
    @Nullable
    private ResourceLocation loadedModel;
    private final Map<ResourceLocation, Map<String, Double>> clipSeconds = new HashMap<>();

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    /** The bone of the model last used for a frame; empty before the first frame or when absent. */
    public Optional<GeoBone> getBone(String name) {
        return Optional.ofNullable(bones.get(name));
    }

    /** Called each frame after the controllers ran, to pose bones by code. */
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }

    /**
     * Renderer frame step: resets the bones to the file's pose, runs each controller of the instance (its
     * state handler) and then setCustomAnimations.
     */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        ResourceLocation model = getModelResource(animatable);
        if (!model.equals(loadedModel)) {
            loadBones(model);
        }
        bones.values().forEach(GeoBone::resetRotation);
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        double tick = animatable.getTick(animatable) + animationState.getPartialTick();
        Map<String, Double> clips = clipSeconds.computeIfAbsent(getAnimationResource(animatable), GeoModel::readClipSeconds);
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            controller.process(animationState, tick, clip -> clips.getOrDefault(clip, Double.NaN));
        }
        setCustomAnimations(animatable, instanceId, animationState);
    }

    public List<GeoBone> topLevelBones() {
        return Collections.unmodifiableList(topLevelBones);
    }

    private void loadBones(ResourceLocation model) {
        bones.clear();
        topLevelBones.clear();
        loadedModel = model;
        JsonObject json = readJson(model);
        JsonArray geometries = json == null ? null : json.getAsJsonArray("minecraft:geometry");
        if (geometries == null || geometries.isEmpty() || !geometries.get(0).getAsJsonObject().has("bones")) {
            return;
        }
        // Parents may be listed after their children, so bones are made once their parent exists.
        List<JsonObject> pending = new ArrayList<>();
        geometries.get(0).getAsJsonObject().getAsJsonArray("bones").forEach(bone -> pending.add(bone.getAsJsonObject()));
        while (!pending.isEmpty()) {
            int before = pending.size();
            pending.removeIf(this::tryAddBone);
            if (pending.size() == before) {
                throw new IllegalStateException("Bones with missing parents in " + model + ": " + pending);
            }
        }
    }

    private boolean tryAddBone(JsonObject json) {
        GeoBone parent = null;
        if (json.has("parent")) {
            parent = bones.get(json.get("parent").getAsString());
            if (parent == null) {
                return false;
            }
        }
        float[] pivot = floats(json, "pivot");
        float[] rotation = floats(json, "rotation");
        List<GeoBone.Cube> cubes = new ArrayList<>();
        if (json.has("cubes")) {
            for (JsonElement element : json.getAsJsonArray("cubes")) {
                float[] origin = floats(element.getAsJsonObject(), "origin");
                float[] size = floats(element.getAsJsonObject(), "size");
                // Bedrock's x axis points the other way, so x is mirrored (as the pivot and rotation below).
                cubes.add(new GeoBone.Cube(-(origin[0] + size[0]), origin[1], origin[2],
                        -origin[0], origin[1] + size[1], origin[2] + size[2]));
            }
        }
        GeoBone bone = new GeoBone(parent, json.get("name").getAsString(), -pivot[0], pivot[1], pivot[2],
                (float) Math.toRadians(-rotation[0]), (float) Math.toRadians(-rotation[1]),
                (float) Math.toRadians(rotation[2]), cubes);
        bones.put(bone.getName(), bone);
        if (parent == null) {
            topLevelBones.add(bone);
        }
        return true;
    }

    private static float[] floats(JsonObject json, String key) {
        float[] values = new float[3];
        if (json.has(key)) {
            JsonArray array = json.getAsJsonArray(key);
            for (int i = 0; i < 3; i++) {
                values[i] = array.get(i).getAsFloat();
            }
        }
        return values;
    }

    /** Clip lengths (animation_length, seconds) from an animation file; empty when the file is missing. */
    private static Map<String, Double> readClipSeconds(ResourceLocation animations) {
        Map<String, Double> lengths = new HashMap<>();
        JsonObject json = readJson(animations);
        if (json != null && json.has("animations")) {
            json.getAsJsonObject("animations").entrySet().forEach(entry -> {
                JsonObject clip = entry.getValue().getAsJsonObject();
                if (clip.has("animation_length")) {
                    lengths.put(entry.getKey(), clip.get("animation_length").getAsDouble());
                }
            });
        }
        return lengths;
    }

    @Nullable
    private static JsonObject readJson(ResourceLocation location) {
        String path = "assets/" + namespace(location) + "/" + path(location);
        try (InputStream in = GeoModel.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String namespace(ResourceLocation location) {
        String text = location.toString();
        return text.substring(0, text.indexOf(':'));
    }

    static String path(ResourceLocation location) {
        String text = location.toString();
        return text.substring(text.indexOf(':') + 1);
    }
}
