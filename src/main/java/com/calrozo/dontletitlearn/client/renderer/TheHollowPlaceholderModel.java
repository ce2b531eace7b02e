/*
 * Defines a box-built vanilla entity model for TheHollowEntity, used by TheHollowRenderer.
 * createBodyLayer builds the mesh once: a three-cube head posed at Y -44 and a tall body with two
 * arms and two legs, all at the identity pose, on a 64 × 64 texture. Each frame, the animation
 * hook turns only the head toward the entity's head yaw and pitch. The render call then draws the
 * whole part tree from the root.
 */
package com.calrozo.dontletitlearn.client.renderer;

import com.calrozo.dontletitlearn.entity.TheHollowEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

public final class TheHollowPlaceholderModel extends EntityModel<TheHollowEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            new ResourceLocation("dontletitlearn", "the_hollow_placeholder"), "main");
    private final ModelPart root;
    private final ModelPart head;

    /**
     * The baked root must contain a child named head, which createBodyLayer provides; the other
     * parts are drawn through the root but never moved individually.
     */
    public TheHollowPlaceholderModel(ModelPart root) {
        this.root = root;
        this.head = root.m_171324_("head");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Simple box placeholder (16 px per block).
        root.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-4.0F, -12.0F, -4.0F, 8.0F, 2.0F, 8.0F)
                .m_171514_(0, 0).m_171481_(-6.0F, -10.0F, -6.0F, 12.0F, 6.0F, 12.0F)
                .m_171514_(0, 0).m_171481_(-5.0F, -4.0F, -5.0F, 10.0F, 4.0F, 10.0F),
                PartPose.m_171419_(0.0F, -44.0F, 0.0F));

        // Body spans Y -44 to -17, so its top meets the head pivot.
        root.m_171599_("body", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-3.0F, -44.0F, -2.0F, 6.0F, 27.0F, 4.0F),
                PartPose.f_171404_);

        // Arms mirror each other across X (3.5 to 5.5 and -5.5 to -3.5) and run from Y -41 to 2;
        // the legs below likewise mirror across X and run from -17 to 24.
        root.m_171599_("left_arm", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(3.5F, -41.0F, -1.5F, 2.0F, 43.0F, 3.0F),
                PartPose.f_171404_);

        root.m_171599_("right_arm", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-5.5F, -41.0F, -1.5F, 2.0F, 43.0F, 3.0F),
                PartPose.f_171404_);

        root.m_171599_("left_leg", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(0.5F, -17.0F, -1.5F, 2.0F, 41.0F, 3.0F),
                PartPose.f_171404_);

        root.m_171599_("right_leg", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-2.5F, -17.0F, -1.5F, 2.0F, 41.0F, 3.0F),
                PartPose.f_171404_);

        // Every cube uses texture offset 0,0, so all boxes sample the same corner of the 64 × 64
        // texture.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public void m_6973_(TheHollowEntity entity, float limbSwing, float limbSwingAmount,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        // The incoming angles are degrees and the part rotations are radians. Example: 90 degrees
        // becomes π/2, about 1.571. Limb swing and age are ignored, so body and limbs stay rigid.
        this.head.f_104204_ = netHeadYaw * ((float) Math.PI / 180F);
        this.head.f_104203_ = headPitch * ((float) Math.PI / 180F);
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer,
                        int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        root.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
