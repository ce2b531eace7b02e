// Stand-in for Minecraft world: net.minecraft.world.level.border.WorldBorder, holding only what the mod calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** The default border: a square of side 59999968 around the origin. */
public class WorldBorder {
    private final double half = 29999984.0D;

    public boolean m_61937_(BlockPos pos) { // isWithinBounds
        return pos.m_123341_() + 1 > -half && pos.m_123341_() < half && pos.m_123343_() + 1 > -half && pos.m_123343_() < half;
    }

    public boolean m_61935_(AABB box) { // isWithinBounds
        return box.f_82291_ > -half && box.f_82288_ < half && box.f_82293_ > -half && box.f_82290_ < half;
    }
}
