/*
 * Wires up the client at two mod-bus events. During client setup it installs a
 * ClientPacketSinkImpl into ClientPacketBridge. During renderer registration it binds the
 * THE_HOLLOW entity type to TheHollowGeoRenderer. The subscriber is limited to Dist.CLIENT, so
 * neither handler is registered on a dedicated server.
 */
package com.calrozo.dontletitlearn.client;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.client.network.ClientPacketSinkImpl;
import com.calrozo.dontletitlearn.client.renderer.TheHollowGeoRenderer;
import com.calrozo.dontletitlearn.network.ClientPacketBridge;
import com.calrozo.dontletitlearn.registry.ModEntities;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-only mod-bus setup: installs the packet sink and registers the Hollow's renderer.
 */
@Mod.EventBusSubscriber(modid = DontLetItLearn.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientModEvents {
    private ClientModEvents() {
    }

    @SubscribeEvent
    public static void onClientSetup(final FMLClientSetupEvent event) {
        ClientPacketBridge.install(new ClientPacketSinkImpl());
    }

    @SubscribeEvent
    public static void onRegisterRenderers(final EntityRenderersEvent.RegisterRenderers event) {
        // TheHollowGeoRenderer::new serves as the renderer factory, called with the context Forge
        // passes whenever entity renderers are built.
        event.registerEntityRenderer(ModEntities.THE_HOLLOW.get(), TheHollowGeoRenderer::new);
    }
}
