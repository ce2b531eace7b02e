/*
 * Gives common code one static entry point for client-only effects. Each static method forwards to
 * the currently installed `ClientPacketSink`. Until `install` is called, a built-in sink whose
 * methods are all empty absorbs every call, so common code can invoke these methods without
 * checking for a client.
 */
package com.calrozo.dontletitlearn.network;

import com.calrozo.dontletitlearn.network.packet.ClientboundScanLightDebugPacket;

import net.minecraft.world.phys.Vec3;

public final class ClientPacketBridge {
    /**
     * This default sink makes all ten forwarding methods silent no-ops. It stays in place for the
     * life of the process unless `install` replaces it.
     */
    private static ClientPacketSink sink = new ClientPacketSink() {
        @Override
        public void setMovementLocked(boolean locked) {}

        @Override
        public void beginCameraControl(int targetEntityId, float interpolation) {}

        @Override
        public void endCameraControl() {}

        @Override
        public void beginScanVisual(int entityId) {}

        @Override
        public void endScanVisual(boolean fadeOut) {}

        @Override
        public void debugWhiteout(float intensity) {}

        @Override
        public void flashRed(int durationTicks) {}

        @Override
        public void beginScriptedLift(Vec3 start, double height, int durationTicks) {}

        @Override
        public void endScriptedLift() {}

        @Override
        public void showScanLightDebug(ClientboundScanLightDebugPacket packet) {}
    };

    private ClientPacketBridge() {
    }

    public static void install(ClientPacketSink clientSink) {
        // Replaces the sink outright. Each later `install` call overrides the previous one, and
        // every subsequent forward goes to the newest sink.
        sink = clientSink;
    }

    /**
     * Every forwarder below passes its arguments unchanged to whichever sink is installed at the
     * time of the call.
     */
    public static void setMovementLocked(boolean locked) {
        sink.setMovementLocked(locked);
    }

    public static void beginCameraControl(int targetEntityId, float interpolation) {
        sink.beginCameraControl(targetEntityId, interpolation);
    }

    public static void endCameraControl() {
        sink.endCameraControl();
    }

    public static void beginScanVisual(int entityId) {
        sink.beginScanVisual(entityId);
    }

    public static void endScanVisual(boolean fadeOut) {
        sink.endScanVisual(fadeOut);
    }

    public static void debugWhiteout(float intensity) {
        sink.debugWhiteout(intensity);
    }

    public static void flashRed(int durationTicks) {
        sink.flashRed(durationTicks);
    }

    public static void beginScriptedLift(Vec3 start, double height, int durationTicks) {
        sink.beginScriptedLift(start, height, durationTicks);
    }

    public static void endScriptedLift() {
        sink.endScriptedLift();
    }

    public static void showScanLightDebug(ClientboundScanLightDebugPacket packet) {
        sink.showScanLightDebug(packet);
    }
}
