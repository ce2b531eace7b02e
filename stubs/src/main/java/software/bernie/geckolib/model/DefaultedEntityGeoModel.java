// Stand-in for GeckoLib: software.bernie.geckolib.model.DefaultedEntityGeoModel, holding only what the mod calls.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.core.animation.AnimationState;

/** An entity model under geo/entity/...; with turnsHead, the bone named "head" follows the entity's head angles. */
public class DefaultedEntityGeoModel<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> extends DefaultedGeoModel<T> {
    private final boolean turnsHead;

    public DefaultedEntityGeoModel(ResourceLocation assetSubpath, boolean turnsHead) {
        super(assetSubpath);
        this.turnsHead = turnsHead;
    }

    @Override
    protected String subtype() {
        return "entity";
    }

    @Override
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        if (!turnsHead || !(animatable instanceof LivingEntity living)) {
            return;
        }
        // The head angles here come straight from the entity's own fields, while GeckoLib reads
        // them from the entity model data in the animation state.
        getBone("head").ifPresent(head -> {
            float partialTick = animationState.getPartialTick();
            float netHeadYaw = Mth.m_14177_(Mth.m_14189_(partialTick, living.f_20886_, living.f_20885_)
                    - Mth.m_14189_(partialTick, living.f_20884_, living.f_20883_));
            head.setRotX((float) Math.toRadians(living.m_146909_()));
            head.setRotY((float) Math.toRadians(netHeadYaw));
        });
    }
}
