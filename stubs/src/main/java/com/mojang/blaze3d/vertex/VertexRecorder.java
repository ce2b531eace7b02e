// Stand-in for Minecraft rendering: a VertexConsumer that keeps each finished vertex in memory (no pixels), for the stand-in's buffers.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class VertexRecorder implements VertexConsumer {
    /** One finished vertex: position after the pose, colour 0..1, uv, packed overlay and light, normal. */
    public record Vertex(float x, float y, float z, float red, float green, float blue, float alpha,
                         float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {
    }

    private final List<Vertex> vertices = new ArrayList<>();
    private final Vector3f position = new Vector3f();
    private final Vector3f normal = new Vector3f();
    private float red = 1.0F, green = 1.0F, blue = 1.0F, alpha = 1.0F;
    private float u, v;
    private int overlay, light;
    private boolean started;

    @Override
    public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
        if (started) {
            throw new IllegalStateException("vertex started before the previous one ended");
        }
        started = true;
        pose.transformPosition(x, y, z, position);
        return this;
    }

    @Override
    public VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    @Override
    public VertexConsumer m_86008_(int packedOverlay) {
        overlay = packedOverlay;
        return this;
    }

    @Override
    public VertexConsumer m_85969_(int packedLight) {
        light = packedLight;
        return this;
    }

    @Override
    public VertexConsumer m_252939_(Matrix3f normalMatrix, float x, float y, float z) {
        normalMatrix.transform(x, y, z, normal);
        if (normal.lengthSquared() > 0.0F) {
            normal.normalize();
        }
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        normal.set(x, y, z);
        return this;
    }

    @Override
    public void m_5752_() {
        if (!started) {
            throw new IllegalStateException("endVertex without a vertex");
        }
        vertices.add(new Vertex(position.x, position.y, position.z, red, green, blue, alpha, u, v, overlay, light,
                normal.x, normal.y, normal.z));
        started = false;
        red = green = blue = alpha = 1.0F;
        u = v = 0.0F;
        overlay = light = 0;
        normal.set(0.0F);
    }

    public List<Vertex> vertices() {
        return Collections.unmodifiableList(vertices);
    }
}
