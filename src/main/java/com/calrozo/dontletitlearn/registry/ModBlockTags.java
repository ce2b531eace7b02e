package com.calrozo.dontletitlearn.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/**
 * Custom block tags for Don't Let It Learn.
 */
public final class ModBlockTags {

    /**
     * Holds constants only and is never instantiated. The tag resolves by this id, so the tag data
     * must use the same path.
     */
    private ModBlockTags() {}

    /**
     * Blocks the Hollow's scan rays pass through.
     */
    public static final TagKey<Block> HOLLOW_SCAN_TRANSMISSIVE =
            TagKey.m_203882_(Registries.f_256747_,
                    new ResourceLocation("dontletitlearn", "hollow_scan_transmissive"));
}
