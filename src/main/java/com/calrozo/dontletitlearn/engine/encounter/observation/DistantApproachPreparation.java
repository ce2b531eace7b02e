/*
 * Searches a fixed set of points along the player's facing for a spot the Hollow can occupy.
 * prepare tries each distance with each vertical offset, then runs ObservationSpawnSafety,
 * PlayerAttentionTracker.hasClearSight from the observer eye height and
 * BuildingReactionPositions.approach, in that order. It returns the first point that passes all
 * three, or null if none does.
 */
package com.calrozo.dontletitlearn.engine.encounter.observation;

import com.calrozo.dontletitlearn.engine.encounter.building.BuildingReactionPositions;
import com.calrozo.dontletitlearn.engine.encounter.building.BuildingScanTimeline;
import com.calrozo.dontletitlearn.engine.encounter.building.PlayerAttentionTracker;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Finds a safe position in front of the player, in clear sight of the player, with an approach destination. */
public record DistantApproachPreparation(Vec3 position, Vec3 destination) {
    /**
     * Tried in this order: 8 first, then 7, 9 and 6; with five vertical offsets each, that makes
     * 20 candidates.
     */
    private static final double[] FRONT_DISTANCES = {8, 7, 9, 6};
    private static final int[] VERTICAL_OFFSETS = {0, 1, -1, 2, -2};

    @Nullable
    public static DistantApproachPreparation prepare(ServerPlayer player, TheHollowEntity hollow) {
        // The yaw is converted from degrees to radians by π/180 before the horizontal forward
        // vector is built from it.
        float yaw = player.m_146908_() * ((float) Math.PI / 180F);
        Vec3 forward = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
        ServerLevel level = player.m_284548_();
        for (double distance : FRONT_DISTANCES) {
            for (int dy : VERTICAL_OFFSETS) {
                Vec3 position = new Vec3(player.m_20185_() + forward.f_82479_ * distance,
                        player.m_146904_() + dy,
                        player.m_20189_() + forward.f_82481_ * distance);
                if (!ObservationSpawnSafety.inspect(level, position, hollow).safe()) continue;
                if (!PlayerAttentionTracker.hasClearSight(level, position.m_82520_(0, BuildingScanTimeline.OBSERVER_EYE_HEIGHT, 0),
                        player.m_146892_(), hollow)) continue;
                Vec3 destination = BuildingReactionPositions.approach(player, hollow, null, position);
                if (destination != null) return new DistantApproachPreparation(position, destination);
            }
        }
        return null;
    }
}
