/*
 * Binds a prepared window observation to WINDOW_OBSERVATION. Each create call builds a new
 * instance for the given player from the same preparation.
 */
package com.calrozo.dontletitlearn.engine.encounter.window;

import com.calrozo.dontletitlearn.engine.encounter.Encounter;
import com.calrozo.dontletitlearn.engine.encounter.EncounterInstance;
import com.calrozo.dontletitlearn.engine.encounter.EncounterType;

import net.minecraft.server.level.ServerPlayer;

public record WindowObservationEncounter(WindowObservationPreparation preparation) implements Encounter {
    @Override public EncounterType type() { return EncounterType.WINDOW_OBSERVATION; }
    @Override public EncounterInstance create(ServerPlayer player) { return new WindowObservationInstance(player, preparation); }
}
