// Stand-in for Minecraft registries: net.minecraft.core.registries.BuiltInRegistries, holding only what the mod calls.
package net.minecraft.core.registries;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

public class BuiltInRegistries {
    /**
     * Unknown ids and unregistered values give null here. In Minecraft the block and entity type
     * registries are defaulted, so these lookups give air or pig, or their ids, instead.
     */
    public static final Registry<Block> f_256975_ = new Mapped<>("block"); // BLOCK
    public static final Registry<EntityType<?>> f_256780_ = new Mapped<>("entity_type"); // ENTITY_TYPE
    public static final Registry<SoundEvent> f_256894_ = new Mapped<>("sound_event"); // SOUND_EVENT

    static {
        f_256780_.register(new ResourceLocation("minecraft", "player"), EntityType.f_20532_);
        // The vanilla blocks register themselves when Blocks loads; load it now so the block registry is full.
        try {
            Class.forName("net.minecraft.world.level.block.Blocks", true, BuiltInRegistries.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Mapped<T> implements Registry<T> {
        private final String name;
        private final Map<ResourceLocation, T> byKey = new LinkedHashMap<>();
        private final Map<T, ResourceLocation> keyOf = new IdentityHashMap<>();

        Mapped(String name) {
            this.name = name;
        }

        @Override
        public ResourceLocation m_7981_(T value) { // getKey
            return keyOf.get(value);
        }

        @Override
        public T m_7745_(ResourceLocation key) { // get
            return byKey.get(key);
        }

        @Override
        public T register(ResourceLocation key, T value) {
            if (byKey.containsKey(key)) throw new IllegalStateException("Duplicate " + name + " registration: " + key);
            byKey.put(key, value);
            keyOf.put(value, key);
            return value;
        }

        @Override
        public Iterator<T> iterator() {
            return Collections.unmodifiableCollection(byKey.values()).iterator();
        }

        @Override
        public String toString() {
            return "Registry[" + name + "]";
        }
    }
}
