// Stand-in for GeckoLib: software.bernie.geckolib.animatable.GeoEntity, holding only what the mod calls.
package software.bernie.geckolib.animatable;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * An entity with GeckoLib animations. Its controllers are kept per entity id and run on the client: a trigger
 * made on the server entity is sent to the client's copy of it, as GeckoLib's packet does.
 */
public interface GeoEntity extends software.bernie.geckolib.core.animatable.GeoAnimatable {
    /** Starts the named triggerable animation on the named controller (on every controller if null). */
    default void triggerAnim(@Nullable String controllerName, String animName) {
        if (!sentToClient(copy -> copy.triggerAnim(controllerName, animName))) {
            getAnimatableInstanceCache().getManagerForId(((Entity) this).m_19879_())
                    .tryTriggerAnimation(controllerName, animName);
        }
    }

    /** Stops the triggered animation (only if it is animName, when given) on the named or every controller. */
    default void stopTriggeredAnimation(@Nullable String controllerName, @Nullable String animName) {
        if (!sentToClient(copy -> copy.stopTriggeredAnimation(controllerName, animName))) {
            getAnimatableInstanceCache().getManagerForId(((Entity) this).m_19879_())
                    .stopTriggeredAnimation(controllerName, animName);
        }
    }

    /** On the server side, sends the work to the client copy (if the client sees it) and answers true. */
    private boolean sentToClient(java.util.function.Consumer<GeoEntity> work) {
        Entity entity = (Entity) this;
        if (entity.m_9236_().f_46443_) return false;
        Minecraft client = Minecraft.m_91087_();
        if (client != null && client.f_91073_ != null) client.f_91073_.sendToCopy(entity, copy -> work.accept((GeoEntity) copy));
        return true;
    }
}
