/*
 * Declares the mod's scan-light block in a Forge deferred register for the dontletitlearn
 * namespace. Nothing reaches the game registry until register hands that deferred register to the
 * mod event bus, and only after that can SCAN_LIGHT be resolved.
 */
package com.calrozo.dontletitlearn.registry;

import com.calrozo.dontletitlearn.engine.glaresight.light.GlaresightLightBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlocks {

    private static final DeferredRegister<Block> BLOCKS =
        DeferredRegister.create(ForgeRegistries.BLOCKS, "dontletitlearn");

    /**
     * The supplier runs only when the registry event fires, so each block state's brightness is
     * read from its own LEVEL value.
     */
    public static final RegistryObject<Block> SCAN_LIGHT = BLOCKS.register("scan_light",
        () -> new GlaresightLightBlock(BlockBehaviour.Properties.m_284310_()
            .m_60910_()       // no collision
            .m_60955_()       // no occlusion
            .m_280170_()
            .m_222994_()
            // Light emission follows the block's LEVEL property
            .m_60953_(state -> state.m_61143_(GlaresightLightBlock.LEVEL))
        )
    );

    private ModBlocks() {}

    /**
     * Pass the mod event bus, or SCAN_LIGHT never resolves.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
    }
}
