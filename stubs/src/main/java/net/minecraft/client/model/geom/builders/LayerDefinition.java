// Stand-in for Minecraft client rendering: net.minecraft.client.model.geom.builders.LayerDefinition, holding only what the mod calls.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public class LayerDefinition {
    private final MeshDefinition mesh;

    private LayerDefinition(MeshDefinition mesh) {
        this.mesh = mesh;
    }

    public static LayerDefinition m_171565_(MeshDefinition mesh, int textureWidth, int textureHeight) { // create; texture size unused without textures
        return new LayerDefinition(mesh);
    }

    /** Builds a fresh part tree from the mesh. */
    public ModelPart bakeRoot() {
        return mesh.m_171576_().bake();
    }
}
