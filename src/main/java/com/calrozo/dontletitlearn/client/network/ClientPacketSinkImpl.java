/*
 * Forwards clientbound encounter commands to the shared ClientEncounterController.INSTANCE, which
 * holds the camera, movement lock, scan visual, red flash and scripted lift state. Each call
 * passes its arguments through unchanged, so the order in which packets arrive is the order the
 * controller sees them. The two debug calls, whiteout and scan light debug, are the exceptions:
 * they check ReleaseRuntime.developmentToolsEnabled() on every call and are silently dropped when
 * it is false.
 */
package com.calrozo.dontletitlearn.client.network;

import com.calrozo.dontletitlearn.ReleaseRuntime;
import com.calrozo.dontletitlearn.client.encounter.ClientEncounterController;
import com.calrozo.dontletitlearn.engine.glaresight.client.GlaresightDebugRenderer;
import com.calrozo.dontletitlearn.network.ClientPacketSink;
import com.calrozo.dontletitlearn.network.packet.ClientboundScanLightDebugPacket;

import net.minecraft.world.phys.Vec3;

public final class ClientPacketSinkImpl implements ClientPacketSink {

    @Override
    public void setMovementLocked(boolean locked) {
        ClientEncounterController.INSTANCE.setMovementLocked(locked);
    }

    @Override
    public void beginCameraControl(int targetEntityId, float interpolation) {
        ClientEncounterController.INSTANCE.beginCameraControl(targetEntityId, interpolation);
    }

    @Override
    public void endCameraControl() {
        ClientEncounterController.INSTANCE.endCameraControl();
    }

    @Override
    public void beginScanVisual(int entityId) {
        ClientEncounterController.INSTANCE.beginScanVisual(entityId);
    }

    @Override
    public void endScanVisual(boolean fadeOut) {
        ClientEncounterController.INSTANCE.endScanVisual(fadeOut);
    }

    @Override
    public void debugWhiteout(float intensity) {
        // Checked per call rather than once, so toggling development tools takes effect on the
        // next packet without rebuilding this sink.
        if (ReleaseRuntime.developmentToolsEnabled()) {
            ClientEncounterController.INSTANCE.debugWhiteout(intensity);
        }
    }

    @Override
    public void flashRed(int durationTicks) {
        ClientEncounterController.INSTANCE.flashRed(durationTicks);
    }

    @Override
    public void beginScriptedLift(Vec3 start, double height, int durationTicks) {
        ClientEncounterController.INSTANCE.beginScriptedLift(start, height, durationTicks);
    }

    @Override
    public void endScriptedLift() {
        ClientEncounterController.INSTANCE.endScriptedLift();
    }

    @Override
    public void showScanLightDebug(ClientboundScanLightDebugPacket packet) {
        // When development tools are off, the packet is discarded and GlaresightDebugRenderer
        // never sees it.
        if (ReleaseRuntime.developmentToolsEnabled()) {
            GlaresightDebugRenderer.accept(packet);
        }
    }
}
