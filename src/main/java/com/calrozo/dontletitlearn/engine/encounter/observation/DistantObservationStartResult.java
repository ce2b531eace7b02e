package com.calrozo.dontletitlearn.engine.encounter.observation;

/**
 * Start outcomes; tryPrepare itself returns only SUCCESS, NO_OBSERVATION_POSITION or
 * DIMENSION_NOT_ELIGIBLE.
 */
public enum DistantObservationStartResult {
    SUCCESS,
    NO_OBSERVATION_POSITION,
    DIMENSION_NOT_ELIGIBLE,
    PLAYER_UNDERGROUND,
    INVALID_PLAYER,
    CONFLICTING_ENCOUNTER,
    OTHER_FAILURE
}
