/*
 * Registers the mod's Hollow entity type in a Forge deferred register under the dontletitlearn
 * namespace. The type is built lazily from TheHollowEntity's constructor, with its size taken from
 * that class's WIDTH and HEIGHT constants. It reaches the game only after register attaches the
 * deferred register to the mod event bus.
 */
package com.calrozo.dontletitlearn.registry;

import com.calrozo.dontletitlearn.entity.TheHollowEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEntities {

    /**
     * The registry name and the builder's id string both come from this one constant, so the two
     * stay in step when it changes.
     */
    public static final String THE_HOLLOW_ID = "the_hollow";

    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "dontletitlearn");

    public static final RegistryObject<EntityType<TheHollowEntity>> THE_HOLLOW = ENTITY_TYPES.register(
            THE_HOLLOW_ID,
            () -> EntityType.Builder.m_20704_(TheHollowEntity::new, MobCategory.MISC)
                    .m_20699_(TheHollowEntity.WIDTH, TheHollowEntity.HEIGHT)
                    .m_20702_(10)
                    .m_20717_(3)
                    .m_20712_(
                            "dontletitlearn:" + THE_HOLLOW_ID)
    );

    private ModEntities() {}

    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
    }
}
