// Stand-in for Minecraft client: net.minecraft.client.Minecraft, holding only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.NetworkEvent;

/** The client of the single-player game; the host creates it once with start(). */
public class Minecraft {
    /** Entities within this many blocks of the camera are drawn. */
    private static final double RENDER_DISTANCE = 128.0D;
    /** The scaled GUI size: an 854 x 480 window at GUI scale 2. */
    private static final int GUI_WIDTH = 427;
    private static final int GUI_HEIGHT = 240;
    private static Minecraft instance;

    @Nullable
    public LocalPlayer f_91074_; // player
    @Nullable
    public ClientLevel f_91073_; // level
    public final Options f_91066_ = new Options(); // options
    @Nullable
    public Screen f_91080_; // screen
    /** Model layers a renderer can bake through its context (the mod registers none). */
    public final Map<ModelLayerLocation, LayerDefinition> layerDefinitions = new HashMap<>();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Camera camera = new Camera();
    private final Map<EntityType<?>, EntityRenderer<?>> entityRenderers = new HashMap<>();
    @Nullable
    private GuiGraphics lastGui;

    private Minecraft() {
    }

    /** Host start-up: creates the client that m_91087_ returns. */
    public static Minecraft start() {
        instance = new Minecraft();
        return instance;
    }

    public static Minecraft m_91087_() { // getInstance
        return instance;
    }

    public boolean m_91104_() { // isPaused: single player pauses while a pause screen is open
        return f_91080_ != null && f_91080_.isPauseScreen();
    }

    public RenderBuffers m_91269_() { // renderBuffers
        return renderBuffers;
    }

    public Camera camera() {
        return camera;
    }

    /**
     * Host client tick, after each server tick: follows the server player (into a new level first, as the
     * dimension change reaches the client before the mod's packets), updates and ticks the client level's
     * entity copies, runs the packet work queued for the client, then posts ClientTickEvent START, the
     * player's MovementInputUpdateEvent (not while paused) and ClientTickEvent END.
     */
    public void tick(@Nullable ServerPlayer serverPlayer) {
        followServerPlayer(serverPlayer);
        if (f_91073_ != null) f_91073_.followServerLevel(f_91074_);
        NetworkEvent.Context.runQueuedClientWork();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91074_ != null && !m_91104_()) {
            MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(f_91074_, f_91074_.input));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * Host frame, after each client tick: sets the camera at the player's eyes and posts
     * ViewportEvent.ComputeCameraAngles (the camera keeps the resulting angles), draws the entities with
     * RenderLevelStageEvent around them, then draws the GUI: RenderGuiEvent.Post, and
     * ScreenEvent.Render.Post while a screen is open. What was drawn stays readable until the next frame:
     * m_91269_().m_110104_().drawn() and lastGui().
     */
    public void renderFrame(float partialTick) {
        if (f_91074_ == null || f_91073_ == null) {
            return;
        }
        camera.setup(f_91074_);
        ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(partialTick, camera.yaw(), camera.pitch());
        MinecraftForge.EVENT_BUS.post(angles);
        camera.setAngles(angles.getYaw(), angles.getPitch());
        MultiBufferSource.BufferSource buffers = renderBuffers.m_110104_();
        buffers.clearDrawn();
        PoseStack poseStack = new PoseStack();
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, poseStack, partialTick, camera));
        renderEntities(poseStack, partialTick);
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, poseStack, partialTick, camera));
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, poseStack, partialTick, camera));
        buffers.endBatch();
        GuiGraphics gui = new GuiGraphics(GUI_WIDTH, GUI_HEIGHT);
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(gui, partialTick));
        if (f_91080_ != null) {
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(gui, partialTick));
        }
        lastGui = gui;
    }

    /** The GUI drawn by the last frame; null before the first. */
    @Nullable
    public GuiGraphics lastGui() {
        return lastGui;
    }

    /**
     * Host client tick, first step: the client joins, follows or leaves the server player. A new
     * dimension gives a new client level, a new server player (respawn) a new local player; null
     * (logout) posts ClientPlayerNetworkEvent.LoggingOut and clears both.
     */
    public void followServerPlayer(@Nullable ServerPlayer serverPlayer) {
        if (serverPlayer == null) {
            if (f_91074_ != null) {
                MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            }
            f_91074_ = null;
            f_91073_ = null;
            return;
        }
        ServerLevel serverLevel = serverPlayer.m_284548_();
        if (f_91073_ == null || f_91073_.serverLevel() != serverLevel) {
            f_91073_ = new ClientLevel(serverLevel);
        }
        if (f_91074_ == null || f_91074_.serverPlayer() != serverPlayer || f_91074_.m_9236_() != f_91073_) {
            f_91074_ = new LocalPlayer(f_91073_, serverPlayer);
        } else {
            f_91074_.followServerPlayer();
        }
    }

    /** Host mod loading: creates a renderer per type from what EntityRenderersEvent.RegisterRenderers collected. */
    public void createEntityRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(layerDefinitions);
        providers.forEach((type, provider) -> entityRenderers.put(type, provider.create(context)));
    }

    @Nullable
    public EntityRenderer<?> entityRenderer(EntityType<?> type) {
        return entityRenderers.get(type);
    }

    /**
     * Host frame step: draws each entity near the camera that has a renderer into the render buffers
     * (kept in memory), the pose stack moved to the entity's feet relative to the camera, then ends
     * the batches. The camera must be set up first (renderFrame does).
     */
    @SuppressWarnings("unchecked")
    public void renderEntities(PoseStack poseStack, float partialTick) {
        if (f_91073_ == null) {
            return;
        }
        MultiBufferSource.BufferSource buffers = renderBuffers.m_110104_();
        Vec3 cam = camera.m_90583_();
        AABB view = new AABB(cam.f_82479_ - RENDER_DISTANCE, cam.f_82480_ - RENDER_DISTANCE, cam.f_82481_ - RENDER_DISTANCE,
                cam.f_82479_ + RENDER_DISTANCE, cam.f_82480_ + RENDER_DISTANCE, cam.f_82481_ + RENDER_DISTANCE);
        for (Entity entity : f_91073_.m_45976_(Entity.class, view)) {
            EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) entityRenderers.get(entity.m_6095_());
            if (renderer == null) {
                continue;
            }
            Vec3 pos = entity.m_20182_();
            // One light value for both block and sky light, packed as the renderer expects.
            int light = f_91073_.serverLevel().m_46803_(entity.m_20183_());
            poseStack.m_85836_();
            poseStack.m_85837_(pos.f_82479_ - cam.f_82479_, pos.f_82480_ - cam.f_82480_, pos.f_82481_ - cam.f_82481_);
            renderer.render(entity, entity.m_146908_(), partialTick, poseStack, buffers, light << 4 | light << 20);
            poseStack.m_85849_();
        }
        buffers.endBatch();
    }
}
