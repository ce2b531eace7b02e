// Stand-in for Minecraft client rendering: net.minecraft.client.renderer.RenderType, holding only what the mod calls.
package net.minecraft.client.renderer;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/** A draw kind: its name and, for textured kinds, the texture. Equal name and texture mean the same buffer. */
public class RenderType {
    private static final RenderType LINES = new RenderType("lines", null);

    private final String name;
    @Nullable
    private final ResourceLocation texture;

    private RenderType(String name, @Nullable ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public static RenderType m_110504_() { // lines
        return LINES;
    }

    public static RenderType m_234338_(ResourceLocation texture) { // entityTranslucentEmissive
        return new RenderType("entity_translucent_emissive", texture);
    }

    /** The kind entity models are drawn with. */
    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull", texture);
    }

    public String name() {
        return name;
    }

    @Nullable
    public ResourceLocation texture() {
        return texture;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RenderType type && name.equals(type.name) && Objects.equals(texture, type.texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
