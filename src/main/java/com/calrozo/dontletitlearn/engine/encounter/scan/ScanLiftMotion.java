package com.calrozo.dontletitlearn.engine.encounter.scan;

import net.minecraft.util.Mth;

/**
 * The scripted lift's vertical offset, shared by the server lift and the client lift controller.
 */
public final class ScanLiftMotion {
    private ScanLiftMotion() {
    }

    /**
     * A smoothstep ramp: 0 when the lift begins, the full height at durationTicks, held there after.
     */
    public static double offset(int elapsedTicks, int durationTicks, double height) {
        float progress = Mth.m_14036_(elapsedTicks / (float) Math.max(1, durationTicks), 0.0F, 1.0F);
        return height * progress * progress * (3.0F - 2.0F * progress);
    }
}
