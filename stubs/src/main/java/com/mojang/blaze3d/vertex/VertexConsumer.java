// Stand-in for Minecraft rendering: com.mojang.blaze3d.vertex.VertexConsumer, holding only what the mod calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Each call sets one element of the vertex being built; m_5752_ ends it. See VertexRecorder. */
public interface VertexConsumer {
    VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z); // vertex, position through the pose

    VertexConsumer m_85950_(float red, float green, float blue, float alpha); // color

    VertexConsumer m_7421_(float u, float v); // uv

    VertexConsumer m_86008_(int packedOverlay); // overlayCoords

    VertexConsumer m_85969_(int packedLight); // uv2 (light)

    VertexConsumer m_252939_(Matrix3f normalMatrix, float x, float y, float z); // normal, through the normal matrix

    VertexConsumer m_5601_(float x, float y, float z); // normal

    void m_5752_(); // endVertex
}
