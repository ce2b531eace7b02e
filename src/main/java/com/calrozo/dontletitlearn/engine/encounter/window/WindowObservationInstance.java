/*
 * Runs a prepared window observation as a passive observation. onStart revalidates the
 * preparation, and hasSight allows sight only through the prepared window cells. validateContext
 * ends the run quietly when an exit condition appears, and a completed run is recorded against the
 * building.
 */
package com.calrozo.dontletitlearn.engine.encounter.window;

import com.calrozo.dontletitlearn.engine.encounter.EncounterStopReason;
import com.calrozo.dontletitlearn.engine.encounter.EncounterType;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingMemoryData;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanTimeline;
import com.calrozo.dontletitlearn.engine.encounter.observation.PassiveObservationInstance;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;

import net.minecraft.server.level.ServerPlayer;

public final class WindowObservationInstance extends PassiveObservationInstance {
    private final WindowObservationPreparation preparation;
    /**
     * Tags the encounter memory with the prepared building's id.
     */
    public WindowObservationInstance(ServerPlayer player, WindowObservationPreparation preparation) {
        super(player, preparation.position(), preparation.durationTicks(), "WindowObservation");
        this.preparation = preparation; setMemoryBuildingId(preparation.building().id());
    }
    public WindowObservationPreparation preparation() { return preparation; }
    @Override public EncounterType type() { return EncounterType.WINDOW_OBSERVATION; }
    /**
     * Throws if the player is no longer inside or the window block is no longer a window. It also
     * throws if the prepared position, at observer eye height, cannot see the player's eyes
     * through the window cells. The base start runs only after all three checks pass.
     */
    @Override protected void onStart(ServerPlayer player) {
        if (!KnownBuildingContext.inside(player.m_284548_(), preparation.building(), player.m_20182_())
                || !WindowObservationPreparation.isWindow(player.m_284548_(), preparation.window())
                || !WindowSight.inspect(player.m_284548_(), player, preparation.position().m_82520_(0, BuildingScanTimeline.OBSERVER_EYE_HEIGHT, 0), player.m_146892_(), preparation.windowCells()).visible()) {
            throw new IllegalStateException("Window preparation is no longer valid");
        }
        super.onStart(player);
    }
    @Override protected boolean hasSight(ServerPlayer player, TheHollowEntity hollow) {
        return WindowSight.inspect(level, hollow, hollow.m_146892_(), player.m_146892_(), preparation.windowCells()).visible();
    }
    /**
     * Memory gets the three exit flags before the quiet exit. A proximity exit also starts the
     * timeline's emergency exit.
     */
    @Override protected void validateContext(ServerPlayer player, TheHollowEntity hollow) {
        WindowObservationContext context = WindowObservationContext.check(level, preparation.building(), preparation.window(),
            player.m_20182_(), hollow.m_20182_());
        if (context.exitReason() != null) {
            memory().windowExit(context.leftBuilding(), context.windowInvalidated(), context.proximityExit());
            quietExit(context.exitReason()); if (context.proximityExit()) timeline.beginEmergencyExit();
        }
    }
    /**
     * Records only COMPLETED runs whose memory records, stamping the building with the current
     * game time and the window position.
     */
    @Override protected void onStoppedSuccessfully(EncounterStopReason reason) {
        if (reason == EncounterStopReason.COMPLETED && memory() != null && memory().recordsMemory()) {
            BuildingMemoryData.get(level).recordWindowObservation(preparation.building().id(),
                server().m_129783_().m_46467_(), preparation.window());
        }
    }
}
