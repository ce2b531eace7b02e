/*
 * Forge mod entry point. The constructor logs the running mod version, registers the mod's blocks,
 * entities and sounds on the mod event bus, and hooks common setup, where network registration is
 * queued.
 */
package com.calrozo.dontletitlearn;

import com.calrozo.dontletitlearn.network.ModNetwork;
import com.calrozo.dontletitlearn.registry.ModBlocks;
import com.calrozo.dontletitlearn.registry.ModEntities;
import com.calrozo.dontletitlearn.registry.ModSounds;
import com.mojang.logging.LogUtils;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(DontLetItLearn.MOD_ID)
public final class DontLetItLearn {
    public static final String MOD_ID = "dontletitlearn";
    public static final Logger LOGGER = LogUtils.getLogger();

    public DontLetItLearn() {
        LOGGER.info("Don't Let It Learn {} initialized (Minecraft 1.20.1, Forge)", ReleaseRuntime.version());

        final IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModBlocks.register(modBus);
        ModEntities.register(modBus);
        ModSounds.register(modBus);
        modBus.addListener(this::onCommonSetup);
    }

    private void onCommonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork defers the network registration to the main thread after the parallel setup
        // phase, instead of running it on a setup worker thread.
        event.enqueueWork(ModNetwork::register);
    }
}
