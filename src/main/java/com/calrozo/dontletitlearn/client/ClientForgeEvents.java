/*
 * Client-only Forge-bus subscriber that forwards game events to the single encounter controller.
 * Movement input is filtered, each client tick advances the encounter, camera angle computation is
 * overridden, and the whiteout overlay is drawn after both the in-game GUI and open screens. The
 * Glaresight debug renderer runs only when development tools are enabled, and logging out clears
 * both the encounter and the debug renderer.
 */
package com.calrozo.dontletitlearn.client;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.ReleaseRuntime;
import com.calrozo.dontletitlearn.client.encounter.ClientEncounterController;
import com.calrozo.dontletitlearn.engine.glaresight.client.GlaresightDebugRenderer;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = DontLetItLearn.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientForgeEvents {
    private ClientForgeEvents() {
    }

    @SubscribeEvent
    public static void onMovementInput(final MovementInputUpdateEvent event) {
        ClientEncounterController.INSTANCE.suppressMovementInput(event);
    }

    @SubscribeEvent
    public static void onClientTick(final TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the encounter advances once per client tick rather
        // than twice.
        if (event.phase == TickEvent.Phase.END) {
            ClientEncounterController.INSTANCE.tick(Minecraft.m_91087_());
        }
    }

    @SubscribeEvent
    public static void onCameraAngles(final ViewportEvent.ComputeCameraAngles event) {
        ClientEncounterController.INSTANCE.applyCamera(event);
    }

    @SubscribeEvent
    public static void onRenderGui(final RenderGuiEvent.Post event) {
        // The overlay is drawn here only while f_91080_ is null; the screen handler below draws it
        // in the other case, so one frame does not get two layered fills.
        if (Minecraft.m_91087_().f_91080_ == null) {
            ClientEncounterController.INSTANCE.renderScanWhiteout(event.getGuiGraphics(), event.getPartialTick());
        }
    }

    @SubscribeEvent
    public static void onRenderScreen(final ScreenEvent.Render.Post event) {
        ClientEncounterController.INSTANCE.renderScanWhiteout(event.getGuiGraphics(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void onRenderLevelStage(final RenderLevelStageEvent event) {
        if (ReleaseRuntime.developmentToolsEnabled()) {
            GlaresightDebugRenderer.render(event);
        }
    }

    @SubscribeEvent
    public static void onClientLogout(final ClientPlayerNetworkEvent.LoggingOut event) {
        // Resetting on logout keeps movement locks and camera control from carrying over into the
        // next world.
        ClientEncounterController.INSTANCE.reset();
        GlaresightDebugRenderer.clear();
    }
}
