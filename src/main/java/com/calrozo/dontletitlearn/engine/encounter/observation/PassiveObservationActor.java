/*
 * Puts the Hollow into the quiet observing setup: encounter active, still observation,
 * environmental light off, normal scan mode and weak glow. The reaction controller calls this
 * after RESUME_SCAN to undo its aggressive scan settings.
 */
package com.calrozo.dontletitlearn.engine.encounter.observation;

import com.calrozo.dontletitlearn.engine.encounter.scan.ScanMode;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;

public final class PassiveObservationActor {
    private PassiveObservationActor() {}

    public static void configure(TheHollowEntity hollow) {
        hollow.setEncounterActive(true);
        hollow.m_20242_(true);
        hollow.setStillObservation(true);
        hollow.setEnvironmentalLightEnabled(false);
        hollow.setScanMode(ScanMode.NORMAL);
        hollow.setInteriorGlowIntensity(ObservationConfig.WEAK_GLOW);
    }
}
