// Stand-in for Minecraft client rendering: net.minecraft.client.model.geom.ModelPart, holding only what the mod calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.BoxVertices;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/** A named node of a baked model: its pose, its boxes (pixels) and its children. */
public final class ModelPart {
    /** A box between two corners, in pixels (16 per block). */
    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
    }

    public float f_104200_; // x
    public float f_104201_; // y
    public float f_104202_; // z
    public float f_104203_; // xRot
    public float f_104204_; // yRot
    public float f_104205_; // zRot
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    /**
     * Unlike Minecraft's ModelPart, whose constructor takes only cubes and children and gets its
     * pose set afterwards, this stub takes the starting pose as an argument.
     */
    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children, PartPose pose) {
        this.cubes = List.copyOf(cubes);
        this.children = new java.util.LinkedHashMap<>(children);
        f_104200_ = pose.x;
        f_104201_ = pose.y;
        f_104202_ = pose.z;
        f_104203_ = pose.xRot;
        f_104204_ = pose.yRot;
        f_104205_ = pose.zRot;
    }

    public ModelPart m_171324_(String name) { // getChild
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public void m_104306_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) { // render
        // Unlike Minecraft's ModelPart, this stub has no visible flag, so it always draws the part
        // and its children.
        poseStack.m_85836_();
        poseStack.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        poseStack.rotateZYX(f_104205_, f_104204_, f_104203_);
        for (Cube cube : cubes) {
            BoxVertices.box(poseStack.m_85850_(), buffer, cube.minX / 16.0F, cube.minY / 16.0F, cube.minZ / 16.0F,
                    cube.maxX / 16.0F, cube.maxY / 16.0F, cube.maxZ / 16.0F,
                    packedLight, packedOverlay, red, green, blue, alpha);
        }
        for (ModelPart child : children.values()) {
            child.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        }
        poseStack.m_85849_();
    }
}
