// Stand-in for GeckoLib: software.bernie.geckolib.core.animatable.GeoAnimatable, holding only what the mod calls.
package software.bernie.geckolib.core.animatable;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;

public interface GeoAnimatable {
    /** Adds this animatable's controllers; called once per instance, when its manager is first needed. */
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();

    /** The animation clock in ticks, for the given object (the entity itself for entities). */
    double getTick(Object object);
}
