/*
 * Client camera override that turns the local player's view toward an entity or a fixed point
 * while active. A begin call records the starting angles and forces first person. tick eases the
 * stored yaw and pitch toward the target once per client tick and writes them to the player. apply
 * blends the previous and current tick's angles by partial tick for each rendered frame. release
 * writes the last angles back and restores the saved camera type, and a false result from tick
 * tells the caller to end control.
 */
package com.calrozo.dontletitlearn.client.encounter;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ViewportEvent;

/** Smoothly turns the local camera toward a target entity or fixed position. */
public final class ClientCameraController {
    /**
     * This is how many consecutive ticks the target may be unresolvable before tick reports
     * failure: ticks 1 to 20 still return true, and the 21st returns false.
     */
    private static final int MISSING_TARGET_GRACE_TICKS = 20;

    private boolean active;
    private int targetEntityId = -1;
    @Nullable
    private Vec3 fixedTarget;
    private float interpolation;
    private float previousYaw;
    private float previousPitch;
    private float currentYaw;
    private float currentPitch;
    private int missingTargetTicks;
    @Nullable
    private CameraType previousCameraType;

    public void beginForEntity(final int entityId, final float interpolation) {
        targetEntityId = entityId;
        fixedTarget = null;
        begin(interpolation);
    }

    public void beginForPosition(final Vec3 target, final float interpolation) {
        targetEntityId = -1;
        fixedTarget = target;
        begin(interpolation);
    }

    private void begin(final float interpolation) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final LocalPlayer player = minecraft.f_91074_;
        currentYaw = player != null ? player.m_146908_() : 0.0F;
        currentPitch = player != null ? player.m_146909_() : 0.0F;
        previousYaw = currentYaw;
        previousPitch = currentPitch;
        this.interpolation = Mth.m_14036_(interpolation, 0.01F, 1.0F);
        missingTargetTicks = 0;

        // The camera type is saved only on the first begin, so retargeting during an active
        // session does not overwrite the original mode with first person.
        if (!active) {
            previousCameraType = minecraft.f_91066_.m_92176_();
        }
        active = true;
        // Force first person while the camera is controlled; the previous mode is restored on release.
        minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
    }

    /** @return false when the camera has lost its player, level or target. */
    public boolean tick(final Minecraft minecraft) {
        if (!active) {
            return true;
        }

        final LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91073_ == null) {
            return false;
        }
        // First person is forced again every tick so the view cannot be switched away while the
        // camera is controlled.
        minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);

        final Vec3 target = resolveTarget(minecraft);
        if (target == null) {
            return ++missingTargetTicks <= MISSING_TARGET_GRACE_TICKS;
        }
        missingTargetTicks = 0;

        final Vec3 delta = target.m_82546_(player.m_146892_());
        final double horizontalDistance = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        // Both angles are scaled from radians to degrees; yaw is offset by 90 degrees and pitch is
        // negated before easing.
        final float targetYaw = (float) (Mth.m_14136_(delta.f_82481_, delta.f_82479_) * 57.2957763671875D) - 90.0F;
        final float targetPitch = (float) -(Mth.m_14136_(delta.f_82480_, horizontalDistance) * 57.2957763671875D);

        // The pre-step angles are kept for apply's partial-tick blend. For example, yaw 170 toward
        // a target of -170 has a wrapped difference of 20, so interpolation 0.25 gives 175 instead
        // of turning 85 degrees the long way.
        previousYaw = currentYaw;
        previousPitch = currentPitch;
        // Nearest-angle interpolation keeps left/right turns on their shortest path.
        currentYaw += Mth.m_14177_(targetYaw - currentYaw) * interpolation;
        // Pitch eases linearly toward the target, held within -90 to 90; with interpolation 0.25,
        // current 0 and target -40, pitch becomes -10.
        currentPitch = Mth.m_14179_(interpolation, currentPitch, Mth.m_14036_(targetPitch, -90.0F, 90.0F));

        player.m_146922_(currentYaw);
        player.m_146926_(currentPitch);
        player.m_5616_(currentYaw);
        return true;
    }

    public void apply(final ViewportEvent.ComputeCameraAngles event) {
        if (!active) {
            return;
        }
        // Rendered angles blend the last two tick values by partial tick, again wrapping the yaw
        // difference so a frame never swings the long way round.
        final float partialTick = (float) event.getPartialTick();
        final float renderedYaw = previousYaw + Mth.m_14177_(currentYaw - previousYaw) * partialTick;
        final float renderedPitch = Mth.m_14179_(partialTick, previousPitch, currentPitch);
        event.setYaw(renderedYaw);
        event.setPitch(renderedPitch);
    }

    public void release() {
        final Minecraft minecraft = Minecraft.m_91087_();
        // The final angles are written to the player so the view stays where the override left it,
        // instead of jumping once apply stops setting angles.
        if (active && minecraft.f_91074_ != null) {
            minecraft.f_91074_.m_146922_(currentYaw);
            minecraft.f_91074_.m_146926_(currentPitch);
            minecraft.f_91074_.m_5616_(currentYaw);
        }
        if (previousCameraType != null) {
            minecraft.f_91066_.m_92157_(previousCameraType);
        }
        active = false;
        targetEntityId = -1;
        fixedTarget = null;
        missingTargetTicks = 0;
        previousCameraType = null;
    }

    public boolean isActive() {
        return active;
    }

    @Nullable
    private Vec3 resolveTarget(final Minecraft minecraft) {
        if (fixedTarget != null) {
            return fixedTarget;
        }
        // A negative id means there is no entity target. A dead or absent entity also yields null,
        // which tick counts against the grace period.
        if (targetEntityId < 0 || minecraft.f_91073_ == null) {
            return null;
        }
        final Entity target = minecraft.f_91073_.m_6815_(targetEntityId);
        return target == null || !target.m_6084_() ? null : target.m_146892_();
    }
}
