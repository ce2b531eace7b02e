/*
 * Names the stages a building scan encounter can be in, from acquiring a building to finishing.
 */
package com.calrozo.dontletitlearn.engine.encounter.building;

public enum BuildingScanPhase {
    ACQUIRE_BUILDING,
    FIND_OBSERVATION_POSITION,
    SPAWNING,
    SCANNING,
    PLAYER_NOTICED,
    PLAYER_WARNING,
    ESCALATING,
    REACTING,
    HANDOFF,
    EXITING,
    FINISHED
}
