package com.calrozo.dontletitlearn.engine.encounter.building;

import net.minecraft.core.BlockPos;

/** A typed block position targeted during a building scan. */
public record BuildingScanTarget(BuildingScanTarget.Type type, BlockPos position) {
    public BuildingScanTarget {
        // The record keeps the result of m_7949_, never the argument passed in.
        position = position.m_7949_();
    }

    public enum Type { WINDOW, DOOR, INTERIOR, UTILITY, CENTER, ROOF }
}
