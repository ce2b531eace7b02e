/*
 * Tests whether an observer position sees the player through a set of glass blocks. It tries the
 * eye point and then five points nudged down or sideways, and returns the first visible result.
 */
package com.calrozo.dontletitlearn.engine.encounter.window;

import com.calrozo.dontletitlearn.engine.glaresight.raycast.GlassSightCorridor;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class WindowSight {
    public record Result(GlassSightCorridor.Result ray, Vec3 target) {
        public boolean visible() {
            return ray.visible();
        }
    }

    private WindowSight() {}

    public static Result inspect(ServerLevel level, Entity context, Vec3 entityPosition, Vec3 playerEyes, Set<BlockPos> glass) {
        Result best = null;
        for (var offset : new Vec3[]{Vec3.f_82478_, new Vec3(0, -0.35D, 0), new Vec3(0.15D, 0, 0),
                new Vec3(-0.15D, 0, 0), new Vec3(0, 0, 0.15D), new Vec3(0, 0, -0.15D)}) {
            var target = playerEyes.m_82549_(offset);
            var result = GlassSightCorridor.inspect(level, context, entityPosition, target, glass);
            var inspected = new Result(result, target);
            if (best == null) best = inspected;
            if (inspected.visible()) return inspected;
        }
        // When no point is visible, the first, unshifted ray is returned, so its reason is the one
        // reported.
        return best;
    }
}
