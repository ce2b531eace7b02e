// Stand-in for Forge events: net.minecraftforge.event.entity.EntityAttributeCreationEvent, holding only what the mod calls.
package net.minecraftforge.event.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

public class EntityAttributeCreationEvent extends net.minecraftforge.eventbus.api.Event {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();

    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier map) {
        attributes.put(entity, map);
    }

    /** What the listeners put, for the host. */
    public Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes() {
        return Collections.unmodifiableMap(attributes);
    }
}
