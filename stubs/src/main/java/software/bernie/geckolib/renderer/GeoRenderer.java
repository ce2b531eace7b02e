// Stand-in for GeckoLib: software.bernie.geckolib.renderer.GeoRenderer, holding only what the mod calls.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.BoxVertices;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public interface GeoRenderer<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
    GeoModel<T> getGeoModel();

    List<GeoRenderLayer<T>> getRenderLayers();

    /** Draws the bone's own boxes (not its children's) with the current pose, in blocks. */
    default void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
                                   int packedOverlay, float red, float green, float blue, float alpha) {
        for (GeoBone.Cube cube : bone.getCubes()) {
            BoxVertices.box(poseStack.m_85850_(), buffer, cube.minX() / 16.0F, cube.minY() / 16.0F, cube.minZ() / 16.0F,
                    cube.maxX() / 16.0F, cube.maxY() / 16.0F, cube.maxZ() / 16.0F,
                    packedLight, packedOverlay, red, green, blue, alpha);
        }
    }
}
