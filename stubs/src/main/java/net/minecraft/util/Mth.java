// Stand-in for Minecraft value types: net.minecraft.util.Mth, holding only what the mod calls.
package net.minecraft.util;

public class Mth {
    /**
     * Exact Math.sin, whereas Minecraft reads a 65536-entry lookup table, so results can differ
     * slightly.
     */
    public static float m_14031_(float rad) { return (float) Math.sin(rad); } // sin

    public static float m_14089_(float rad) { return (float) Math.cos(rad); } // cos

    /**
     * Exact Math.atan2, whereas Minecraft's own atan2 is a table-based approximation.
     */
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); } // atan2

    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); } // clamp

    public static int m_14045_(int v, int min, int max) { return v < min ? min : Math.min(v, max); } // clamp

    public static float m_14179_(float t, float from, float to) { return from + t * (to - from); } // lerp

    public static float m_14189_(float t, float from, float to) { return from + t * m_14177_(to - from); } // rotLerp

    public static float m_14177_(float degrees) { // wrapDegrees into [-180, 180)
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static float m_14121_(float current, float target, float step) { // approach
        step = Math.abs(step);
        return current < target ? Math.min(current + step, target) : Math.max(current - step, target);
    }
}
