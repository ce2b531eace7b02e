/*
 * Debug view modes, selectable by their ordinal id.
 */
package com.calrozo.dontletitlearn.engine.glaresight.state;

public enum GlaresightDebugMode {
    NORMAL,
    SAMPLE_RAYS,
    HIT_POINTS,
    LIGHT_POSITIONS,
    ALL;

    public static GlaresightDebugMode fromId(int id) {
        GlaresightDebugMode[] values = values();
        // Ids are ordinals, so 4 is ALL, and -1 or 5 yields NORMAL.
        return id < 0 || id >= values.length ? NORMAL : values[id];
    }
}
