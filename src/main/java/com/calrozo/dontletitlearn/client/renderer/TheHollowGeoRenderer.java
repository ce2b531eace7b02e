/*
 * Renders TheHollowEntity with TheHollowGeoModel and attaches the light source layer, which draws
 * the glowing Light bone on top.
 */
package com.calrozo.dontletitlearn.client.renderer;

import com.calrozo.dontletitlearn.entity.TheHollowEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class TheHollowGeoRenderer extends GeoEntityRenderer<TheHollowEntity> {
    public TheHollowGeoRenderer(EntityRendererProvider.Context context) {
        super(context, new TheHollowGeoModel());
        addRenderLayer(new TheHollowLightSourceLayer(this));
    }
}
