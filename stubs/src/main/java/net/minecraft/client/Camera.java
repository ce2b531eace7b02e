// Stand-in for Minecraft client: net.minecraft.client.Camera (the view point of a frame), holding only what the mod calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private float yaw;
    private float pitch;

    /** Host frame step: a first-person view from the entity's eyes with its own angles. */
    public void setup(Entity entity) {
        position = entity.m_146892_();
        yaw = entity.m_146908_();
        pitch = entity.m_146909_();
    }

    /** Host frame step: the angles left in ViewportEvent.ComputeCameraAngles after its listeners ran. */
    public void setAngles(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public Vec3 m_90583_() { // getPosition
        return position;
    }

    public float yaw() {
        return yaw;
    }

    public float pitch() {
        return pitch;
    }
}
