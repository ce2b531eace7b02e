// Stand-in for Forge registries: net.minecraftforge.registries.IForgeRegistry, holding only what the mod calls.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<T> {
    void register(ResourceLocation key, T value);
}
