/*
 * Single client-side coordinator for encounter effects, reached by the event handlers through
 * INSTANCE. It owns a camera controller, a scripted lift controller, a scan overlay controller and
 * a movement lock. Each begin method records the current client level before starting its effect.
 * tick ends everything through reset when the player is missing or dead, the level changes, or any
 * sub-controller reports failure. Once no effect runs and movement is unlocked, tick drops the
 * recorded level.
 */
package com.calrozo.dontletitlearn.client.encounter;

import com.calrozo.dontletitlearn.DontLetItLearn;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.ViewportEvent;

/** Owns all client-side effects caused by The Hollow's scripted presence. */
public final class ClientEncounterController {
    public static final ClientEncounterController INSTANCE = new ClientEncounterController();

    private final ClientCameraController camera = new ClientCameraController();
    private final ClientScriptedLiftController lift = new ClientScriptedLiftController();
    private final ClientScanVisualController scanVisual = new ClientScanVisualController();
    private boolean movementLocked;
    /**
     * This is the level the active effects belong to, and a tick that sees a different level
     * resets the whole encounter. Null means no level is being watched.
     */
    @Nullable
    private ClientLevel encounterLevel;

    private ClientEncounterController() {
    }

    public void setMovementLocked(final boolean locked) {
        movementLocked = locked;
        if (locked) {
            encounterLevel = Minecraft.m_91087_().f_91073_;
        } else if (!camera.isActive() && !lift.isActive() && !scanVisual.isActive()) {
            encounterLevel = null;
        }
    }

    public void beginCameraControl(final int targetEntityId, final float interpolation) {
        encounterLevel = Minecraft.m_91087_().f_91073_;
        camera.beginForEntity(targetEntityId, interpolation);
    }

    public void endCameraControl() {
        camera.release();
        if (!movementLocked && !lift.isActive() && !scanVisual.isActive()) {
            encounterLevel = null;
        }
    }

    public void beginScanVisual(final int entityId) {
        encounterLevel = Minecraft.m_91087_().f_91073_;
        scanVisual.begin(entityId);
    }

    public void endScanVisual(final boolean fadeOut) {
        scanVisual.end(fadeOut);
    }

    public void debugWhiteout(final float intensity) {
        encounterLevel = Minecraft.m_91087_().f_91073_;
        scanVisual.debugWhiteout(intensity);
    }

    public void flashRed(final int durationTicks) {
        encounterLevel = Minecraft.m_91087_().f_91073_;
        scanVisual.flashRed(durationTicks);
    }

    public void beginScriptedLift(final Vec3 start, final double height, final int durationTicks) {
        encounterLevel = Minecraft.m_91087_().f_91073_;
        lift.begin(start, height, durationTicks);
    }

    public void endScriptedLift() {
        lift.reset();
    }

    public void suppressMovementInput(final MovementInputUpdateEvent event) {
        if (!movementLocked) {
            return;
        }
        // While locked, the input's two float axes and six boolean flags are cleared on every
        // input update.
        event.getInput().f_108566_ = 0.0F;
        event.getInput().f_108567_ = 0.0F;
        event.getInput().f_108568_ = false;
        event.getInput().f_108569_ = false;
        event.getInput().f_108570_ = false;
        event.getInput().f_108571_ = false;
        event.getInput().f_108572_ = false;
        event.getInput().f_108573_ = false;
    }

    public void tick(final Minecraft minecraft) {
        // Idle fast path: nothing is running, so the recorded level is dropped and none of the
        // checks below run.
        if (!movementLocked && !camera.isActive() && !lift.isActive() && !scanVisual.isActive()) {
            encounterLevel = null;
            return;
        }

        // A null encounterLevel skips the level comparison, so only a missing player, missing
        // level or death can end such an encounter here.
        if (minecraft.f_91074_ == null
                || minecraft.f_91073_ == null
                || minecraft.f_91074_.m_21224_()
                || encounterLevel != null && minecraft.f_91073_ != encounterLevel) {
            // Death, a missing level or a level change ends the encounter.
            reset();
            return;
        }

        if (movementLocked) {
            // Hold the player in place while movement is locked.
            minecraft.f_91074_.m_6858_(false);
            minecraft.f_91074_.m_20256_(Vec3.f_82478_);
        }
        // Sub-controllers tick in the order lift, scan visual, camera. The first failure resets
        // all of them and returns, so the later controllers skip that round.
        if (!lift.tick(minecraft)) {
            DontLetItLearn.LOGGER.warn("Client encounter reset: scripted lift became invalid");
            reset();
            return;
        }
        if (!scanVisual.tick(minecraft)) {
            DontLetItLearn.LOGGER.warn("Client encounter reset: scan visual lost its actor");
            reset();
            return;
        }
        if (camera.isActive() && !camera.tick(minecraft)) {
            DontLetItLearn.LOGGER.warn("Client encounter reset: camera lost its target");
            reset();
        }
    }

    public void applyCamera(final ViewportEvent.ComputeCameraAngles event) {
        camera.apply(event);
    }

    public void renderScanWhiteout(final GuiGraphics graphics, final float partialTick) {
        scanVisual.render(graphics, partialTick);
    }

    /**
     * Releasing the camera here also restores its saved camera type; the lock and every effect are
     * cleared together.
     */
    public void reset() {
        movementLocked = false;
        camera.release();
        lift.reset();
        scanVisual.reset();
        encounterLevel = null;
    }
}
