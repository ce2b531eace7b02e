/*
 * Converts a model bone's pivot into a block-space point, shifted a fixed amount along Y and Z.
 */
package com.calrozo.dontletitlearn.client.renderer;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;

/** Derives the light core position, in blocks, from the Light bone's pivot. */
final class HollowLightAnchor {
    private static final float MODEL_PIXELS_PER_BLOCK = 16.0f;
    private static final float CENTER_ABOVE_PIVOT_PIXELS = 1.0f;
    private static final float CORE_IN_FRONT_OF_PIVOT_PIXELS = 1.0f;

    private HollowLightAnchor() {
    }

    /**
     * Adds one pixel to Y, subtracts one from Z, then divides all axes by 16. Example: pivot (0,
     * 96, 0) gives (0, 97/16 = 6.0625, -1/16 = -0.0625).
     */
    static Vector3f core(GeoBone lightBone) {
        return new Vector3f(lightBone.getPivotX() / MODEL_PIXELS_PER_BLOCK,
                (lightBone.getPivotY() + CENTER_ABOVE_PIVOT_PIXELS) / MODEL_PIXELS_PER_BLOCK,
                (lightBone.getPivotZ() - CORE_IN_FRONT_OF_PIVOT_PIXELS) / MODEL_PIXELS_PER_BLOCK);
    }
}
