/*
 * Stored as an instance's stopReason and passed to its stop hooks; ERROR replaces the requested
 * reason when stopping itself throws.
 */
package com.calrozo.dontletitlearn.engine.encounter;

/**
 * Why an instance left its active phase.
 */
public enum EncounterStopReason {
    COMPLETED,
    PREDICTION_MISSED,
    PLAYER_OUT_OF_RANGE,
    LINE_OF_SIGHT_LOST,
    PLAYER_LEFT_BUILDING,
    WINDOW_INVALIDATED,
    PROXIMITY_EXIT,
    FORCED,
    PLAYER_DIED,
    PLAYER_DISCONNECTED,
    PLAYER_CHANGED_DIMENSION,
    ACTOR_MISSING,
    SERVER_STOPPING,
    ERROR,
    HANDOFF
}
