package com.calrozo.dontletitlearn.engine.encounter;

import net.minecraft.server.level.ServerPlayer;

/**
 * Factory for a single encounter instance.
 */
public interface Encounter {

    /**
     * @return stable runtime type for this encounter family
     */
    EncounterType type();

    /**
     * Creates a fresh runtime instance.
     *
     * @param target player this instance should track
     * @return an unstarted encounter instance
     */
    EncounterInstance create(ServerPlayer target);
}
