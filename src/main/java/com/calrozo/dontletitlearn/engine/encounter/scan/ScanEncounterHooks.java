/*
 * Lets callers react at four points in a scan encounter, each receiving the instance and the
 * player. Every method defaults to doing nothing, so an implementation overrides only the stages
 * it needs.
 */
package com.calrozo.dontletitlearn.engine.encounter.scan;

import net.minecraft.server.level.ServerPlayer;

/** Optional callbacks for the stages of a scan encounter. */
public interface ScanEncounterHooks {
    /**
     * The shared no-op instance, built from the default methods alone.
     */
    ScanEncounterHooks NONE = new ScanEncounterHooks() { };

    default void onScanFocusReached(ScanEncounterInstance encounter, ServerPlayer player) { }
    default void onHumBegin(ScanEncounterInstance encounter, ServerPlayer player) { }
    default void onLightBegin(ScanEncounterInstance encounter, ServerPlayer player) { }
    default void onScanPeak(ScanEncounterInstance encounter, ServerPlayer player) { }
}
