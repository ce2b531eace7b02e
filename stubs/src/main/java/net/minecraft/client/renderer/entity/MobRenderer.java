// Stand-in for Minecraft client rendering: net.minecraft.client.renderer.entity.MobRenderer, holding only what the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

public abstract class MobRenderer<T extends net.minecraft.world.entity.Mob, M extends net.minecraft.client.model.EntityModel<T>> extends EntityRenderer<T> {
    protected final M model;
    protected final float shadowRadius;

    protected MobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    /** Poses the model from the entity's head angles and draws it, turned to the body's facing. */
    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        model.m_6973_(entity, 0.0F, 0.0F, entity.f_19797_ + partialTick,
                Mth.m_14177_(headYaw - bodyYaw), entity.m_146909_());
        poseStack.m_85836_();
        poseStack.rotateZYX(0.0F, (float) Math.toRadians(180.0F - bodyYaw), 0.0F);
        // Model space points down with y, as entity models are built upside down.
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.m_252880_(0.0F, -1.501F, 0.0F);
        model.m_7695_(poseStack, bufferSource.m_6299_(RenderType.entityCutoutNoCull(m_5478_(entity))),
                packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        poseStack.m_85849_();
    }
}
