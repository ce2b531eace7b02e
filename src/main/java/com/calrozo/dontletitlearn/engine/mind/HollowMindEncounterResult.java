/*
 * EncounterRecord starts at RUNNING, and its finish sets one of the four end states.
 */
package com.calrozo.dontletitlearn.engine.mind;

public enum HollowMindEncounterResult { HANDED_OFF, NONE, RUNNING, COMPLETED, CANCELLED, FAILED }
