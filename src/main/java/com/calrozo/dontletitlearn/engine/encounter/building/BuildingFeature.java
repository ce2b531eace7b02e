/*
 * Names the six kinds of building evidence that classify can assign.
 */
package com.calrozo.dontletitlearn.engine.encounter.building;

public enum BuildingFeature { DOOR, BED, WINDOW, STORAGE, UTILITY, LIGHT }
