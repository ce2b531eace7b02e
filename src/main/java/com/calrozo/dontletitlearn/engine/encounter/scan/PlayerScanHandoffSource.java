package com.calrozo.dontletitlearn.engine.encounter.scan;

import com.calrozo.dontletitlearn.entity.TheHollowEntity;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/**
 * Scan participant whose Hollow can be handed off.
 */
public interface PlayerScanHandoffSource {
    /** Returns the physical Hollow involved in this event, if one was spawned. */
    @Nullable
    TheHollowEntity actor();

    /**
     * May be null, and callers must handle that.
     */
    @Nullable
    ServerPlayer serverPlayer();

    /** Fallback exit used when the handoff cannot take place. */
    void fallbackFlashExit();
}
