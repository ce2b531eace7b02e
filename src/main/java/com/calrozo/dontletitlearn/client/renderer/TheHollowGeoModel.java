/*
 * Supplies the GeckoLib model for TheHollowEntity and overrides the rotation of six named bones
 * every frame. The default animations run first; then the scan root rotation and the entity's scan
 * look pose, both sampled at the frame's partial tick, replace the rotations of the root, torso,
 * three neck bones and head.
 */
package com.calrozo.dontletitlearn.client.renderer;

import com.calrozo.dontletitlearn.engine.glaresight.state.GlaresightLookState;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;

public final class TheHollowGeoModel extends DefaultedEntityGeoModel<TheHollowEntity> {

    public TheHollowGeoModel() {
        super(new ResourceLocation("dontletitlearn", "the_hollow"), true);
    }

    @Override
    public void setCustomAnimations(TheHollowEntity animatable, long instanceId, AnimationState<TheHollowEntity> state) {
        // Must stay first: the assignments below overwrite whatever rotation the animation just
        // set, so moving this call after them would let the animation win.
        super.setCustomAnimations(animatable, instanceId, state);
        var pose = animatable.getScanLookPose(state.getPartialTick());
        apply("The still one", animatable.getScanRootRotation(state.getPartialTick()));
        apply("Oberkörper", pose.torso());
        apply("Hals3", pose.neck3());
        apply("Hals2", pose.neck2());
        apply("Hals1", pose.neck1());
        apply("Kopf", pose.head());
    }

    /**
     * A bone name missing from the model is skipped without error, so renaming a bone in the model
     * file silently disables its override.
     */
    private void apply(String name, GlaresightLookState.Angles angles) {
        getBone(name).ifPresent(bone -> setRotation(bone, angles));
    }

    /**
     * Sets absolute angles rather than adding to the current rotation.
     */
    private static void setRotation(GeoBone bone, GlaresightLookState.Angles angles) {
        bone.setRotX(angles.x());
        bone.setRotY(angles.y());
        bone.setRotZ(angles.z());
    }
}
