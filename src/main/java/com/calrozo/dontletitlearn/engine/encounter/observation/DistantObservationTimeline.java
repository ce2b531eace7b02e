package com.calrozo.dontletitlearn.engine.encounter.observation;

/** Observation timeline used by distant observations. */
public final class DistantObservationTimeline extends ObservationTimeline {
    /**
     * Adds nothing to the base timeline; the duration is passed through unchanged.
     */
    public DistantObservationTimeline(int duration) {
        super(duration);
    }
}
