package com.calrozo.dontletitlearn.engine.encounter.building;

import com.calrozo.dontletitlearn.entity.TheHollowEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Decay-based model of how much attention a player pays to the hollow by looking at it. */
public final class PlayerAttentionTracker {
    /**
     * increase and decay are amounts per tick. Attention always stays within [0, 1].
     */
    public record Settings(double maxDistance, double lookDotThreshold,
                           double increase, double decay) {}

    private final Settings settings;
    private double attention;

    public PlayerAttentionTracker() {
        this(new Settings(BuildingScanTimeline.MAX_ATTENTION_DISTANCE,
                BuildingScanTimeline.LOOK_DOT_THRESHOLD,
                BuildingScanTimeline.ATTENTION_INCREASE_PER_TICK,
                BuildingScanTimeline.ATTENTION_DECAY_PER_TICK));
    }

    public PlayerAttentionTracker(Settings settings) {
        this.settings = settings;
    }

    /** Samples the current server tick and updates and returns the attention value. */
    public double tick(ServerPlayer player, TheHollowEntity hollow) {
        return tick(isLookingAt(player, hollow));
    }

    /** Advances the attention value by one tick. */
    public double tick(boolean looking) {
        attention = advance(attention, looking, settings);
        return attention;
    }

    /** One accumulation step with the default rates. */
    public static double advance(double current, boolean looking) {
        // Clamped to [0, 1] on both sides.
        return looking
                ? Math.min(1.0, current + BuildingScanTimeline.ATTENTION_INCREASE_PER_TICK)
                : Math.max(0.0, current - BuildingScanTimeline.ATTENTION_DECAY_PER_TICK);
    }

    /** One accumulation step with the given settings. */
    public static double advance(double current, boolean looking, Settings settings) {
        return looking ? Math.min(1.0, current + settings.increase())
                : Math.max(0.0, current - settings.decay());
    }

    /** Returns false when the ray reaches solid terrain meaningfully before the target. */
    public static boolean hasClearSight(ServerLevel level, Vec3 eye, Vec3 target, Entity context) {
        // Only collider blocks stop the ray. Fluids are ignored.
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, target,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, context));
        if (hit.m_6662_() == HitResult.Type.MISS) return true;
        // Both distances are squared, so the 0.05 margin applies in squared blocks.
        double hitDistance = hit.m_82450_().m_82557_(eye);
        double targetDistance = target.m_82557_(eye);
        return hitDistance + BuildingScanTimeline.ATTENTION_RAY_EPSILON >= targetDistance;
    }

    public double value() { return attention; }

    /** Lowers attention to at most the given value. */
    public void reduceTo(double maximumAttention) {
        // Never raises attention. A negative argument drops it to zero.
        attention = Math.min(attention, Math.max(0.0, maximumAttention));
    }

    /** Whether the player is aimed at the hollow with an unobstructed ray. */
    public boolean isLookingAt(ServerPlayer player, TheHollowEntity hollow) {
        if (!lookAligned(player, hollow)) return false;
        return hasClearSight(player.m_284548_(), player.m_146892_(), hollow.m_146892_(), player);
    }

    /** Look alignment only, independent of solid walls. */
    public boolean lookAligned(ServerPlayer player, TheHollowEntity hollow) {
        Vec3 eye = player.m_146892_();
        // Aims at a point OBSERVER_EYE_HEIGHT (6.0625) above the hollow's position.
        Vec3 toTarget = hollow.m_20182_().m_82520_(0.0, BuildingScanTimeline.OBSERVER_EYE_HEIGHT, 0.0).m_82546_(eye);
        double distanceSq = toTarget.m_82556_();
        // Rejects targets within 0.1 blocks, where normalising is unstable, and targets beyond
        // maxDistance (48² = 2304 squared).
        if (distanceSq <= 0.01 || distanceSq > settings.maxDistance() * settings.maxDistance()) return false;
        Vec3 direction = toTarget.m_82541_();
        // A dot product exactly at the threshold counts as aligned.
        return !(player.m_20154_().m_82526_(direction) < settings.lookDotThreshold());
    }
}
