// Stand-in for GeckoLib: software.bernie.geckolib.renderer.GeoEntityRenderer, holding only what the mod calls.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoEntityRenderer<T extends net.minecraft.world.entity.Entity & software.bernie.geckolib.core.animatable.GeoAnimatable> extends net.minecraft.client.renderer.entity.EntityRenderer<T> implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> renderLayer) {
        renderLayers.add(renderLayer);
        return this;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public List<GeoRenderLayer<T>> getRenderLayers() {
        return Collections.unmodifiableList(renderLayers);
    }

    @Override
    public ResourceLocation m_5478_(T animatable) {
        return model.getTextureResource(animatable);
    }

    /**
     * One frame: runs the animations (controllers, then the model's setCustomAnimations), turns to the
     * body's facing and draws each bone, parents first, with every render layer's renderForBone.
     */
    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // This never calls the base EntityRenderer render, so no name tag is drawn, unlike
        // GeckoLib, which finishes through it.
        long instanceId = entity.m_19879_();
        model.handleAnimations(entity, instanceId, new AnimationState<>(partialTick));
        RenderType renderType = RenderType.entityCutoutNoCull(m_5478_(entity));
        float bodyYaw = entity instanceof LivingEntity living
                ? Mth.m_14189_(partialTick, living.f_20884_, living.f_20883_) : entityYaw;
        // Only the body yaw turns the model in this stub; GeckoLib also tilts dying entities, lays
        // sleeping ones down and shakes shaking ones.
        poseStack.m_85836_();
        poseStack.rotateZYX(0.0F, (float) Math.toRadians(180.0F - bodyYaw), 0.0F);
        for (GeoBone bone : model.topLevelBones()) {
            // The overlay is always no overlay, so a hurt entity gets no red tint, unlike
            // GeckoLib, which packs the hurt state into the overlay.
            renderRecursively(poseStack, entity, bone, renderType, bufferSource, partialTick, packedLight,
                    OverlayTexture.f_118083_);
        }
        poseStack.m_85849_();
    }

    private void renderRecursively(PoseStack poseStack, T entity, GeoBone bone, RenderType renderType,
                                   MultiBufferSource bufferSource, float partialTick, int packedLight, int packedOverlay) {
        poseStack.m_85836_();
        // Rotates the bone about its pivot.
        poseStack.m_252880_(bone.getPivotX() / 16.0F, bone.getPivotY() / 16.0F, bone.getPivotZ() / 16.0F);
        poseStack.rotateZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX());
        poseStack.m_252880_(-bone.getPivotX() / 16.0F, -bone.getPivotY() / 16.0F, -bone.getPivotZ() / 16.0F);
        VertexConsumer buffer = bufferSource.m_6299_(renderType);
        renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);
        for (GeoRenderLayer<T> layer : renderLayers) {
            layer.renderForBone(poseStack, entity, bone, renderType, bufferSource, buffer, partialTick,
                    packedLight, packedOverlay);
        }
        for (GeoBone child : bone.getChildBones()) {
            renderRecursively(poseStack, entity, child, renderType, bufferSource, partialTick, packedLight, packedOverlay);
        }
        poseStack.m_85849_();
    }
}
