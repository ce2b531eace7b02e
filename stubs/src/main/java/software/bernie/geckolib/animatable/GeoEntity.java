// Stand-in for GeckoLib: software.bernie.geckolib.animatable.GeoEntity, holding only what the mod calls.
package software.bernie.geckolib.animatable;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

/**
 * An entity with GeckoLib animations. Its controllers are kept per entity id; server and client share the
 * entity objects in the stand-in, so a trigger reaches the controller directly instead of by packet.
 */
public interface GeoEntity extends software.bernie.geckolib.core.animatable.GeoAnimatable {
    /** Starts the named triggerable animation on the named controller (on every controller if null). */
    default void triggerAnim(@Nullable String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(((Entity) this).m_19879_())
                .tryTriggerAnimation(controllerName, animName);
    }

    /** Stops the triggered animation (only if it is animName, when given) on the named or every controller. */
    default void stopTriggeredAnimation(@Nullable String controllerName, @Nullable String animName) {
        getAnimatableInstanceCache().getManagerForId(((Entity) this).m_19879_())
                .stopTriggeredAnimation(controllerName, animName);
    }
}
