/*
 * Phases of a distant observation; forceReaction refuses to run in REACTING, EXITING and FINISHED.
 */
package com.calrozo.dontletitlearn.engine.encounter.observation;

public enum DistantObservationPhase {
    PREPARING,
    SPAWNING,
    OBSERVING,
    PLAYER_NOTICED,
    WARNING,
    EXITING,
    FINISHED,
    REACTING
}
