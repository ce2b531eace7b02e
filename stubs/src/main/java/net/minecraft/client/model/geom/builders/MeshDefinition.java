// Stand-in for Minecraft client rendering: net.minecraft.client.model.geom.builders.MeshDefinition, holding only what the mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.List;

import net.minecraft.client.model.geom.PartPose;

public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(List.of(), PartPose.f_171404_);

    public PartDefinition m_171576_() { // getRoot
        return root;
    }
}
