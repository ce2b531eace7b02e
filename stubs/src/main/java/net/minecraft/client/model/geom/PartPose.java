// Stand-in for Minecraft client rendering: net.minecraft.client.model.geom.PartPose, holding only what the mod calls.
package net.minecraft.client.model.geom;

/** Offset (pixels) and rotation (radians) of a model part relative to its parent. */
public class PartPose {
    public static final PartPose f_171404_ = new PartPose(0, 0, 0, 0, 0, 0); // ZERO

    public final float x, y, z, xRot, yRot, zRot;

    public static PartPose m_171419_(float x, float y, float z) { // offset
        return new PartPose(x, y, z, 0, 0, 0);
    }

    private PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }
}
