// Stand-in for Minecraft entities: net.minecraft.network.syncher.SynchedEntityData, holding only what the mod calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    /** Highest id given so far per entity class; a subclass continues from its nearest ancestor's. */
    private static final Map<Class<?>, Integer> LAST_IDS = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Item<?>> items = new TreeMap<>();

    private static final class Item<T> {
        final EntityDataAccessor<T> accessor;
        T value;

        Item(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }
    }

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) { // defineId
        synchronized (LAST_IDS) {
            int last = -1;
            for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
                Integer known = LAST_IDS.get(c);
                if (known != null) {
                    last = known;
                    break;
                }
            }
            LAST_IDS.put(owner, last + 1);
            return new EntityDataAccessor<>(last + 1, serializer);
        }
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) { // define
        if (items.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
        items.put(key.id(), new Item<>(key, value));
    }

    public <T> T m_135370_(EntityDataAccessor<T> key) { // get
        return item(key).value;
    }

    /** Stores the value; a changed value is reported to the entity's m_7350_ (onSyncedDataUpdated). */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) { // set
        Item<T> item = item(key);
        if (Objects.equals(item.value, value)) return;
        item.value = value;
        entity.m_7350_(key);
    }

    /** Host helper for the client copy of an entity: takes every value that differs from the other side's. */
    @SuppressWarnings("unchecked")
    public void copyChangedFrom(SynchedEntityData source) {
        for (Item<?> from : source.items.values()) {
            m_135381_((EntityDataAccessor<Object>) from.accessor, from.value);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> Item<T> item(EntityDataAccessor<T> key) {
        Item<?> item = items.get(key.id());
        if (item == null) throw new IllegalArgumentException("Unknown synched data id " + key.id() + " for " + entity);
        return (Item<T>) item;
    }
}
