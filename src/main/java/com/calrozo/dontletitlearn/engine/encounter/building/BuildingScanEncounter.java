/*
 * Encounter built around a BuildingScanPreparation that is already computed; each create call
 * starts a BuildingScanEncounterInstance for the given player with that same preparation, so the
 * building search is not repeated per instance.
 */
package com.calrozo.dontletitlearn.engine.encounter.building;

import com.calrozo.dontletitlearn.engine.encounter.Encounter;
import com.calrozo.dontletitlearn.engine.encounter.EncounterInstance;
import com.calrozo.dontletitlearn.engine.encounter.EncounterType;

import net.minecraft.server.level.ServerPlayer;

public final class BuildingScanEncounter implements Encounter {
    private final BuildingScanPreparation preparation;

    private BuildingScanEncounter(BuildingScanPreparation preparation) {
        this.preparation = preparation;
    }

    public static BuildingScanEncounter prepared(BuildingScanPreparation preparation) {
        return new BuildingScanEncounter(preparation);
    }

    @Override
    public EncounterType type() {
        return EncounterType.BUILDING_SCAN;
    }

    @Override
    public EncounterInstance create(ServerPlayer player) {
        return new BuildingScanEncounterInstance(player, preparation);
    }
}
