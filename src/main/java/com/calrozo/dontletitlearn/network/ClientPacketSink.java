/*
 * Defines the set of client-side actions that `ClientPacketBridge` forwards to. An implementation
 * supplies the real client behaviour, while the bridge's built-in sink implements each action as
 * an empty method.
 */
package com.calrozo.dontletitlearn.network;

import com.calrozo.dontletitlearn.network.packet.ClientboundScanLightDebugPacket;

import net.minecraft.world.phys.Vec3;

public interface ClientPacketSink {
    void setMovementLocked(boolean locked);

    void beginCameraControl(int targetEntityId, float interpolation);

    void endCameraControl();

    void beginScanVisual(int entityId);

    void endScanVisual(boolean fadeOut);

    void debugWhiteout(float intensity);

    void flashRed(int durationTicks);

    void beginScriptedLift(Vec3 start, double height, int durationTicks);

    void endScriptedLift();

    void showScanLightDebug(ClientboundScanLightDebugPacket packet);
}
