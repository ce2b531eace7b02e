// Stand-in for Minecraft entities: net.minecraft.world.entity.EntityType, holding only what the mod calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /** Players are made by the host, not by a factory. */
    public static final EntityType<Player> f_20532_ = new EntityType<>(null, MobCategory.MISC, // PLAYER
            new EntityDimensions(0.6F, 1.8F, false), 32, 2, "minecraft:player");

    @Nullable private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    /** In chunks: the client sees the entity within this range of the player. */
    private final int clientTrackingRange;
    /** Kept as the mod gives it; the client copy takes the server entity's state every tick. */
    private final int updateInterval;
    private final String id;

    private EntityType(@Nullable EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions,
                       int clientTrackingRange, int updateInterval, String id) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.id = id;
    }

    @Nullable
    public T m_20615_(Level level) { // create
        // A null factory gives null; unlike Minecraft, this does not also return null when the
        // type's feature flags are not enabled in the level.
        return factory == null ? null : factory.m_20721_(this, level);
    }

    public EntityDimensions m_20680_() { // getDimensions
        return dimensions;
    }

    public int m_20681_() { // clientTrackingRange
        return clientTrackingRange;
    }

    public String m_20675_() { // getDescriptionId
        return "entity." + id.replace(':', '.');
    }

    @Override
    public String toString() {
        return id;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level); // create
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = new EntityDimensions(0.6F, 1.8F, false);
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { // of
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) { // sized
            this.dimensions = new EntityDimensions(width, height, false);
            return this;
        }

        public Builder<T> m_20702_(int chunks) { // clientTrackingRange
            this.clientTrackingRange = chunks;
            return this;
        }

        public Builder<T> m_20717_(int ticks) { // updateInterval
            this.updateInterval = ticks;
            return this;
        }

        /**
         * The string becomes the type's id, read by m_20675_ and toString; Minecraft takes the id
         * from the registry and uses this string only for a data-fixer lookup.
         */
        public EntityType<T> m_20712_(String id) { // build
            return new EntityType<>(factory, category, dimensions, clientTrackingRange, updateInterval, id);
        }
    }
}
