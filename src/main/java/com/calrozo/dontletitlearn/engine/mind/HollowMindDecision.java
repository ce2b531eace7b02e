/*
 * The choices open to a decision: nothing, or one of four encounter kinds.
 */
package com.calrozo.dontletitlearn.engine.mind;

public enum HollowMindDecision { NOTHING, BUILDING_SCAN, DISTANT_OBSERVATION, WINDOW_OBSERVATION, PREDICTIVE_OBSERVATION }
