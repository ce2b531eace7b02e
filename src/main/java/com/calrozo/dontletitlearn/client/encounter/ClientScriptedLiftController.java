/*
 * Scripted vertical lift for the local player. begin stores the start point, height and duration.
 * Each unpaused client tick moves the player to the start raised by the ScanLiftMotion offset for
 * the elapsed tick. tick returns false when the player is missing or the level has changed.
 */
package com.calrozo.dontletitlearn.client.encounter;

import com.calrozo.dontletitlearn.engine.encounter.scan.ScanLiftMotion;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/** Moves the local player along the scan-lift curve. */
final class ClientScriptedLiftController {
    @Nullable
    private ClientLevel level;
    @Nullable
    private Vec3 start;
    private double height;
    private int durationTicks;
    private int elapsedTicks;

    void begin(final Vec3 start, final double height, final int durationTicks) {
        level = Minecraft.m_91087_().f_91073_;
        this.start = start;
        this.height = height;
        // The duration is at least one tick, so the motion offset is never asked for a zero
        // duration.
        this.durationTicks = Math.max(1, durationTicks);
        elapsedTicks = 0;
    }

    boolean tick(final Minecraft minecraft) {
        if (start == null) {
            return true;
        }

        final LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91073_ == null || minecraft.f_91073_ != level) {
            return false;
        }
        if (minecraft.m_91104_()) {
            // The lift waits while the game is paused.
            return true;
        }

        final Vec3 target = start.m_82520_(0.0D, ScanLiftMotion.offset(elapsedTicks, durationTicks, height), 0.0D);
        final Vec3 movement = target.m_82546_(player.m_20182_());
        if (movement.m_82556_() > 1.0E-8D) {
            player.m_6478_(MoverType.SELF, movement);
        }
        // After the move, velocity and f_19789_ are cleared every tick, so the curve alone sets
        // the player's height.
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        // elapsedTicks stops at durationTicks, which holds the player at the final offset until
        // reset.
        if (elapsedTicks < durationTicks) {
            elapsedTicks++;
        }
        return true;
    }

    boolean isActive() {
        return start != null;
    }

    void reset() {
        level = null;
        start = null;
        elapsedTicks = 0;
    }
}
