/*
 * Renders TheHollowEntity as a vanilla mob with TheHollowPlaceholderModel, baked from its
 * registered layer location, and a 0.35 shadow radius. Every instance uses the same texture.
 */
package com.calrozo.dontletitlearn.client.renderer;

import com.calrozo.dontletitlearn.entity.TheHollowEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class TheHollowRenderer extends MobRenderer<TheHollowEntity, TheHollowPlaceholderModel> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("dontletitlearn",
            "textures/entity/the_hollow.png");

    public TheHollowRenderer(EntityRendererProvider.Context context) {
        super(context, new TheHollowPlaceholderModel(
                context.m_174023_(TheHollowPlaceholderModel.LAYER_LOCATION)), 0.35F);
        registerRenderLayers();
    }

    private void registerRenderLayers() {
    }

    @Override
    public ResourceLocation m_5478_(TheHollowEntity entity) {
        return TEXTURE;
    }
}
