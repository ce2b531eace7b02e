// Stand-in for GeckoLib: software.bernie.geckolib.core.animation.AnimationState, holding only what the mod calls.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.object.PlayState;

/** What a controller's state handler sees in one frame: the partial tick and the controller. */
public class AnimationState<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
    private final float partialTick;
    private AnimationController<T> controller;

    public AnimationState(float partialTick) {
        this.partialTick = partialTick;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public AnimationState<T> withController(AnimationController<T> controller) {
        this.controller = controller;
        return this;
    }

    public void setAnimation(RawAnimation animation) {
        controller.setAnimation(animation);
    }

    public PlayState setAndContinue(RawAnimation animation) {
        setAnimation(animation);
        return PlayState.CONTINUE;
    }
}
