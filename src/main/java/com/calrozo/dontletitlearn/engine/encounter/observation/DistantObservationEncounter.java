/*
 * Encounter factory that holds a prepared position and duration and, on each create call, builds a
 * new DistantObservationEncounterInstance for the given player, reporting the DISTANT_OBSERVATION
 * type.
 */
package com.calrozo.dontletitlearn.engine.encounter.observation;

import com.calrozo.dontletitlearn.engine.encounter.Encounter;
import com.calrozo.dontletitlearn.engine.encounter.EncounterInstance;
import com.calrozo.dontletitlearn.engine.encounter.EncounterType;

import net.minecraft.server.level.ServerPlayer;

/** Encounter that creates a distant observation instance from a prepared position. */
public record DistantObservationEncounter(DistantObservationPreparation preparation) implements Encounter {
    @Override
    public EncounterType type() {
        return EncounterType.DISTANT_OBSERVATION;
    }

    @Override
    public EncounterInstance create(ServerPlayer player) {
        return new DistantObservationEncounterInstance(player, preparation);
    }
}
