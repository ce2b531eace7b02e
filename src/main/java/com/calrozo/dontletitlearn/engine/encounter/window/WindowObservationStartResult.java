/*
 * Outcomes a window observation preparation reports; only SUCCESS comes with a prepared position.
 */
package com.calrozo.dontletitlearn.engine.encounter.window;

public enum WindowObservationStartResult {
    SUCCESS,
    INVALID_PLAYER,
    CONFLICTING_ENCOUNTER,
    DIMENSION_NOT_ELIGIBLE,
    NO_CURRENT_BUILDING,
    PLAYER_OUTSIDE_BUILDING,
    BUILDING_UNKNOWN,
    NO_WINDOW,
    NO_SAFE_WINDOW_POSITION,
    OTHER_FAILURE
}
