/*
 * Derives face glow brightness and alpha from one scan factor.
 */
package com.calrozo.dontletitlearn.engine.glaresight.state;

public record FaceEmissiveStrength(
        float brightness,
        float sourceAlpha
) {
    public static FaceEmissiveStrength from(float scanFactor) {
        float clamped = Float.isFinite(scanFactor)
                ? Math.max(0.0F, Math.min(1.0F, scanFactor))
                : 0.0F;

        // Alpha is on or off: 0.3 gives (0.3, 1), while 0 or NaN gives (0, 0).
        return new FaceEmissiveStrength(
                clamped,
                clamped > 0.0F ? 1.0F : 0.0F
        );
    }
}
