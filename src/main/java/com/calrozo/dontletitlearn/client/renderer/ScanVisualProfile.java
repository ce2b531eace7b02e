/*
 * Maps a scan mode to a base RGB tint and converts glow intensity into a smoothed whiteout alpha.
 */
package com.calrozo.dontletitlearn.client.renderer;

import com.calrozo.dontletitlearn.engine.encounter.scan.ScanMode;

import net.minecraft.util.Mth;

public record ScanVisualProfile(float red, float green, float blue) {
    private static final ScanVisualProfile NORMAL = new ScanVisualProfile(0.70f, 0.85f, 1.00f);
    private static final ScanVisualProfile AGGRESSIVE = new ScanVisualProfile(1.00f, 0.08f, 0.04f);
    private static final float WHITEOUT_BEGIN_INTENSITY = 0.82f;

    /**
     * Any mode other than AGGRESSIVE, including null, gets NORMAL.
     */
    public static ScanVisualProfile forMode(ScanMode mode) {
        return mode == ScanMode.AGGRESSIVE ? AGGRESSIVE : NORMAL;
    }

    /**
     * Intensity at or below 0.82 gives 0, and 1.0 or more gives 1. Example: 0.91 maps to progress
     * 0.09/0.18 = 0.5, then 0.25 × 2 = 0.5.
     */
    public static float whiteoutAlpha(float intensity) {
        float progress = Mth.m_14036_((intensity - WHITEOUT_BEGIN_INTENSITY)
                / (1.0f - WHITEOUT_BEGIN_INTENSITY), 0.0f, 1.0f);
        return progress * progress * (3.0f - 2.0f * progress); // smoothstep
    }
}
