package com.calrozo.dontletitlearn.engine.encounter.building;

import net.minecraft.core.BlockPos;

/** A feature position together with the role it plays in a building. */
public record BuildingIndicator(BlockPos position, BuildingFeature feature) {
    public BuildingIndicator {
        // This is the same conversion BuildingMemory applies to its lists, so anchor equality
        // checks compare alike.
        position = position.m_7949_();
    }
}
