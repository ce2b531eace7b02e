// Stand-in for Minecraft entities: net.minecraft.world.entity.EntityDimensions, holding only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Width and height of an entity's box; the box stands on its position, centred horizontally. */
public record EntityDimensions(float width, float height, boolean fixed) {
    public AABB m_20393_(Vec3 position) { // makeBoundingBox
        double half = width / 2.0D;
        return new AABB(position.f_82479_ - half, position.f_82480_, position.f_82481_ - half,
                position.f_82479_ + half, position.f_82480_ + height, position.f_82481_ + half);
    }

    @Override
    public String toString() {
        return "EntityDimensions w=" + width + ", h=" + height + ", fixed=" + fixed;
    }
}
