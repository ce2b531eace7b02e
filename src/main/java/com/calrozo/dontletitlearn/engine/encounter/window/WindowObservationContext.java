/*
 * Takes one snapshot of the exit conditions for a running window observation and reduces it to a
 * single stop reason.
 */
package com.calrozo.dontletitlearn.engine.encounter.window;

import com.calrozo.dontletitlearn.engine.encounter.EncounterStopReason;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemory;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public record WindowObservationContext(boolean leftBuilding, boolean windowInvalidated, boolean proximityExit) {
    public static WindowObservationContext check(ServerLevel level, BuildingMemory building, BlockPos window,
            Vec3 player, Vec3 actor) {
        // The window is invalid only when its block is loaded and now air. Proximity compares
        // squared distances, so it means within 6 blocks.
        return new WindowObservationContext(!KnownBuildingContext.inside(level, building, player),
            level.m_46805_(window) && level.m_8055_(window).m_60795_(),
            player.m_82557_(actor) < WindowObservationConfig.PROXIMITY_DISTANCE * WindowObservationConfig.PROXIMITY_DISTANCE);
    }
    /**
     * Proximity outranks leaving the building, which outranks a lost window. Null means no
     * condition holds and the encounter may continue.
     */
    public EncounterStopReason exitReason() {
        return proximityExit ? EncounterStopReason.PROXIMITY_EXIT : leftBuilding ? EncounterStopReason.PLAYER_LEFT_BUILDING
            : windowInvalidated ? EncounterStopReason.WINDOW_INVALIDATED : null;
    }
}
