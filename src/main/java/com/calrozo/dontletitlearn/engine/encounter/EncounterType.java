/*
 * Encounter families reported by each instance's type(), used in log lines and when starting
 * memory sessions.
 */
package com.calrozo.dontletitlearn.engine.encounter;

public enum EncounterType {
    SCAN,
    BUILDING_SCAN,
    DISTANT_OBSERVATION,
    WINDOW_OBSERVATION,
    WINDOW_APPEARANCE,
    HOUSE_INTRUSION,
    CHASE,
    WORLD_DISTORTION,
    PREDICTIVE_OBSERVATION
}
