/*
 * fromId gives AGGRESSIVE only for its own ordinal and NORMAL for any other id.
 */
package com.calrozo.dontletitlearn.engine.encounter.scan;

public enum ScanMode {
    NORMAL,
    AGGRESSIVE;

    public static ScanMode fromId(int id) {
        return id == AGGRESSIVE.ordinal() ? AGGRESSIVE : NORMAL;
    }
}
