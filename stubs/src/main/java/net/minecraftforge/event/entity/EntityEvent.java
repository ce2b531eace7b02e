// Stand-in for Forge events: net.minecraftforge.event.entity.EntityEvent, holding only what the mod calls.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;

public abstract class EntityEvent extends net.minecraftforge.eventbus.api.Event {
    private final Entity entity;

    protected EntityEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
