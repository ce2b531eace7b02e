package com.calrozo.dontletitlearn.entity;

import software.bernie.geckolib.core.animation.RawAnimation;

/** The Hollow's GeckoLib clips: idle loops, the scans and the approach play once when triggered. */
public final class HollowAnimations {
    public static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.the_hollow.idle");
    public static final RawAnimation HUMAN_SCAN = RawAnimation.begin().thenPlay("animation.the_hollow.human_scan");
    public static final RawAnimation BUILDING_SCAN = RawAnimation.begin().thenPlay("animation.the_hollow.building_scan");
    public static final RawAnimation APPROACH = RawAnimation.begin().thenPlay("animation.the_hollow.approach");

    private HollowAnimations() {
    }
}
