package com.calrozo.dontletitlearn.engine.encounter;

/** Provenance of an encounter. MANUAL_DEBUG encounters record no memory. */
public enum EncounterOrigin {
    /**
     * Only MANUAL_DEBUG records no memory; instances marked as debug tests also report it.
     */
    MANUAL_DEBUG(false),
    AUTONOMOUS(true),
    NATURAL_ENCOUNTER(true);

    private final boolean recordsMemory;

    EncounterOrigin(boolean recordsMemory) {
        this.recordsMemory = recordsMemory;
    }

    public boolean recordsMemory() {
        return recordsMemory;
    }
}
