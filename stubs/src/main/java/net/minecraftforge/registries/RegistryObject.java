// Stand-in for Forge registries: net.minecraftforge.registries.RegistryObject, holding only what the mod calls.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public class RegistryObject<T> implements java.util.function.Supplier<T> {
    private final ResourceLocation name;
    private T value;

    RegistryObject(ResourceLocation name) {
        this.name = name;
    }

    @Override
    public T get() {
        if (value == null) {
            throw new NullPointerException("Registry Object not present: " + name);
        }
        return value;
    }

    ResourceLocation name() {
        return name;
    }

    /**
     * Only its DeferredRegister binds this; Forge reads it from the registry.
     */
    void bind(T value) {
        this.value = value;
    }
}
