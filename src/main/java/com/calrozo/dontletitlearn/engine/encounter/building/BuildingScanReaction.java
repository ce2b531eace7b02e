package com.calrozo.dontletitlearn.engine.encounter.building;

/** Reactions a building scan can play out. */
public enum BuildingScanReaction {
    FLASH_EXIT,
    RELOCATE,
    NOTHING,
    PLAYER_SCAN,
    APPROACH
}
