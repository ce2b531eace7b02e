/*
 * Registers the mod's sound events, for now only hollow_hum, in a Forge deferred register that
 * goes live once register(IEventBus) attaches it to the mod event bus.
 */
package com.calrozo.dontletitlearn.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModSounds {

    private static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "dontletitlearn");

    public static final RegistryObject<SoundEvent> HOLLOW_HUM = register("hollow_hum");

    private ModSounds() {}

    /**
     * Uses the same id for the registry entry and for the location given to the SoundEvent, both
     * under dontletitlearn.
     */
    private static RegistryObject<SoundEvent> register(String id) {
        ResourceLocation location = new ResourceLocation("dontletitlearn", id);
        return SOUND_EVENTS.register(id, () -> SoundEvent.m_262824_(location));
    }

    public static void register(IEventBus modBus) {
        SOUND_EVENTS.register(modBus);
    }
}
