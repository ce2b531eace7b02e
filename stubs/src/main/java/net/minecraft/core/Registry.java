// Stand-in for Minecraft registries: net.minecraft.core.Registry, holding only what the mod calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceLocation m_7981_(T value); // getKey (null when not registered)

    T m_7745_(ResourceLocation key); // get (null when not registered)

    /** Adds a value under its id; a second value under the same id is refused. Used by Forge's registration and the vanilla blocks. */
    T register(ResourceLocation key, T value);
}
