// Stand-in for GeckoLib: software.bernie.geckolib.model.DefaultedGeoModel, holding only what the mod calls.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;

/** Files at the usual places: geo/<kind>/<path>.geo.json, animations/<kind>/<path>.animation.json, textures/<kind>/<path>.png. */
public abstract class DefaultedGeoModel<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation model;
    private final ResourceLocation animation;
    private final ResourceLocation texture;

    protected DefaultedGeoModel(ResourceLocation assetSubpath) {
        String namespace = namespace(assetSubpath);
        String path = path(assetSubpath);
        model = new ResourceLocation(namespace, "geo/" + subtype() + "/" + path + ".geo.json");
        animation = new ResourceLocation(namespace, "animations/" + subtype() + "/" + path + ".animation.json");
        texture = new ResourceLocation(namespace, "textures/" + subtype() + "/" + path + ".png");
    }

    /** The kind of asset, the folder under geo/, animations/ and textures/. */
    protected abstract String subtype();

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return model;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return animation;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return texture;
    }
}
