/*
 * Encounter entry that builds a predictive observation instance from a prepared plan, with a
 * randomised wait.
 */
package com.calrozo.dontletitlearn.engine.encounter.predictive;

import com.calrozo.dontletitlearn.engine.encounter.Encounter;
import com.calrozo.dontletitlearn.engine.encounter.EncounterInstance;
import com.calrozo.dontletitlearn.engine.encounter.EncounterType;

import net.minecraft.server.level.ServerPlayer;

public record PredictiveObservationEncounter(PredictiveObservationPreparation preparation)
        implements Encounter {
    @Override
    public EncounterType type() {
        return EncounterType.PREDICTIVE_OBSERVATION;
    }

    @Override
    public EncounterInstance create(ServerPlayer player) {
        // The bound passed to m_188503_ is 500 - 240 + 1 = 261. If it returns a value from 0 to
        // 260, the wait falls between 240 and 500 inclusive.
        int wait = PredictiveObservationConfig.MIN_WAIT_TICKS + player.m_217043_().m_188503_(
                PredictiveObservationConfig.MAX_WAIT_TICKS - PredictiveObservationConfig.MIN_WAIT_TICKS + 1);
        return new PredictiveObservationInstance(player, preparation, wait);
    }
}
