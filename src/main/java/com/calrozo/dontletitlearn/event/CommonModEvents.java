/*
 * Registers The Hollow's attribute set on the mod bus. `EntityAttributeCreationEvent` requires
 * every custom living entity type to have its attributes supplied before that entity can spawn.
 */
package com.calrozo.dontletitlearn.event;

import com.calrozo.dontletitlearn.entity.TheHollowEntity;
import com.calrozo.dontletitlearn.registry.ModEntities;

import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dontletitlearn", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CommonModEvents {
    private CommonModEvents() {
    }

    @SubscribeEvent
    public static void onEntityAttributes(EntityAttributeCreationEvent event) {
        // The builder from `createAttributes()` is finished with `m_22265_()` before it is stored
        // for the registered entity type.
        event.put(ModEntities.THE_HOLLOW.get(), TheHollowEntity.createAttributes().m_22265_());
    }
}
