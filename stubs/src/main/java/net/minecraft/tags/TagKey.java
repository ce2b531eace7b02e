// Stand-in for Minecraft tags: net.minecraft.tags.TagKey, holding only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TagKey<T> {
    public final ResourceKey<? extends Registry<T>> f_203868_; // registry
    public final ResourceLocation f_203869_; // location

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.f_203868_ = registry;
        this.f_203869_ = location;
    }

    /**
     * Each call makes a new key, whereas Minecraft interns keys, so equal keys here match with
     * equals but not with ==.
     */
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) { // create
        return new TagKey<>(registry, location);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagKey<?> t && t.f_203868_ == f_203868_ && t.f_203869_.equals(f_203869_);
    }

    @Override
    public int hashCode() { return 31 * f_203868_.hashCode() + f_203869_.hashCode(); }

    @Override
    public String toString() { return "TagKey[" + f_203868_.m_135782_() + " / " + f_203869_ + "]"; }
}
