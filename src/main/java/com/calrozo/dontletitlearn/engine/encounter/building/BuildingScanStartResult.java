package com.calrozo.dontletitlearn.engine.encounter.building;

/** Outcome of trying to start a Building Scan. */
public enum BuildingScanStartResult {
    /**
     * The Building Scan started.
     */
    SUCCESS,
    /** The Building Scan was not allowed to start. */
    DECLINED,
    /** No building candidate was found. */
    NO_BUILDING,
    /** A candidate existed, but no safe observation position could be found. */
    NO_OBSERVATION_POSITION,
    /** The player was not valid for a scan. */
    INVALID_PLAYER,
    /** Another encounter conflicts with the scan. */
    CONFLICTING_ENCOUNTER,
    /** The required chunks were not available. */
    CHUNKS_UNAVAILABLE,
    /**
     * A failure not covered by the values above.
     */
    OTHER_FAILURE
}
