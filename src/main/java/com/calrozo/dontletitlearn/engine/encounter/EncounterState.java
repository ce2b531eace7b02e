/*
 * Lifecycle phases of an instance; it moves only forward and can skip phases.
 */
package com.calrozo.dontletitlearn.engine.encounter;

public enum EncounterState {
    STARTING,
    ACTIVE,
    ENDING,
    FINISHED
}
