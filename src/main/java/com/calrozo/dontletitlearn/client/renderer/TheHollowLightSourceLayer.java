/*
 * Draws the glow of the Light bone as an extra GeckoLib layer pass. For that bone only, it reads
 * the entity's glow intensity, converts it to a FaceEmissiveStrength and scales the scan mode's
 * tint by it. It then draws the bone's cubes, a tapered ring of cavity walls and up to three bloom
 * quads, all with one fixed packed light value. Debug mode forces full intensity, swaps to a debug
 * texture and skips the walls and bloom. A per-entity map throttles development-only diagnostic
 * logging.
 */
package com.calrozo.dontletitlearn.client.renderer;

import com.calrozo.dontletitlearn.DontLetItLearn;
import com.calrozo.dontletitlearn.ReleaseRuntime;
import com.calrozo.dontletitlearn.engine.glaresight.state.FaceEmissiveStrength;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Renders only the Light bone as a fullbright source, with cavity walls and optional bloom. */
public final class TheHollowLightSourceLayer extends GeoRenderLayer<TheHollowEntity> {
    private static final String LIGHT_BONE_NAME = "Light";
    private static final ResourceLocation LIGHT_TEXTURE = texture("the_hollow_light_source.png");
    private static final ResourceLocation DEBUG_TEXTURE = texture("the_hollow_light_debug.png");
    private static final ResourceLocation BLOOM_TEXTURE = texture("the_hollow_light_bloom.png");
    /**
     * Spacing between successive bloom quads; each larger quad is moved this much further along
     * negative Z.
     */
    private static final float BLOOM_LAYER_DEPTH = 0.003f;
    /**
     * The cavity ring is split into 12 wedges of 30 degrees each.
     */
    private static final int CAVITY_SEGMENTS = 12;
    /**
     * Cavity geometry: a tube around the Y center whose radius narrows from 0.2375 at Z -0.375 to
     * 0.20625 at Z 0.25.
     */
    private static final float CAVITY_CENTER_Y = 6.0625f;
    private static final float CAVITY_FRONT_Z = -0.375f;
    private static final float CAVITY_BACK_Z = 0.25f;
    private static final float CAVITY_FRONT_RADIUS = 0.2375f;
    private static final float CAVITY_BACK_RADIUS = 0.20625f;

    /**
     * The game time and synced target of the last logged line for one entity.
     */
    private record DiagnosticFrame(long gameTime, float target) {
    }

    /**
     * Weak keys let an entity's entry disappear once nothing else holds the entity, so unloaded
     * entities do not pile up here.
     */
    private final Map<TheHollowEntity, DiagnosticFrame> diagnostics = new WeakHashMap<>();

    public TheHollowLightSourceLayer(GeoRenderer<TheHollowEntity> renderer) {
        super(renderer);
    }

    @Override
    public void renderForBone(PoseStack poseStack, TheHollowEntity animatable, GeoBone bone,
                              RenderType renderType, MultiBufferSource bufferSource,
                              VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // GeckoLib calls this for every bone; all work below happens once per frame, for the Light
        // bone.
        if (!LIGHT_BONE_NAME.equals(bone.getName())) {
            return;
        }

        boolean forcedDebug = animatable.isInteriorGlowDebugEnabled();
        // Debug mode ignores the synced glow and draws at full strength.
        float renderIntensity = forcedDebug ? 1.0F : animatable.getRenderInteriorGlowIntensity(partialTick);
        FaceEmissiveStrength emissive = FaceEmissiveStrength.from(renderIntensity);
        ScanVisualProfile profile = ScanVisualProfile.forMode(animatable.getScanMode());
        ScanVisualProfile tint = new ScanVisualProfile(
                profile.red() * emissive.brightness(),
                profile.green() * emissive.brightness(),
                profile.blue() * emissive.brightness());
        // Logged before the zero-brightness return, so frames where the glow is fully off still
        // show up in diagnostics.
        logActualRenderState(animatable, renderIntensity, emissive, tint);
        // At zero brightness nothing is drawn, not even the cavity or bloom.
        if (emissive.brightness() <= 0.0F) {
            return;
        }

        ResourceLocation sourceTexture = forcedDebug ? DEBUG_TEXTURE : LIGHT_TEXTURE;
        RenderType sourceRenderType = RenderType.m_234338_(sourceTexture);
        try {
            // Uses the fixed packed light constant instead of the incoming packedLight, so the
            // source ignores world lighting.
            getRenderer().renderCubesOfBone(poseStack, bone, bufferSource.m_6299_(sourceRenderType),
                    15728880, OverlayTexture.f_118083_, tint.red(),
                    tint.green(), tint.blue(), emissive.sourceAlpha());
            if (!forcedDebug) {
                renderCavityWalls(poseStack, bufferSource.m_6299_(sourceRenderType), renderIntensity, tint);
            }

            if (!forcedDebug && animatable.isLightBloomEnabled()) {
                VertexConsumer bloomBuffer = bufferSource.m_6299_(RenderType.m_234338_(BLOOM_TEXTURE));
                Vector3f anchor = HollowLightAnchor.core(bone);
                // Three widening quads with falling alpha, each set slightly further forward.
                renderGlowQuad(poseStack, bloomBuffer, anchor, 0.22f, 0.00f, 0.72f * renderIntensity, tint);
                renderGlowQuad(poseStack, bloomBuffer, anchor, 0.34f, -BLOOM_LAYER_DEPTH, 0.38f * renderIntensity, tint);
                renderGlowQuad(poseStack, bloomBuffer, anchor, 0.48f, -BLOOM_LAYER_DEPTH * 2.0f, 0.18f * renderIntensity, tint);
            }
        } finally {
            // Runs even if drawing throws, so the caller's own render type is the last buffer
            // requested from the source before control returns.
            bufferSource.m_6299_(renderType);
        }
    }

    /**
     * Logs at most once per 20 game ticks per entity, unless the synced target changes. Example:
     * logged at tick 100 with target 0.5; at tick 115 with the same target it is skipped; at tick
     * 120 it logs again. The profile argument is the brightness-scaled tint, so sourceRGB shows
     * scaled values.
     */
    private void logActualRenderState(TheHollowEntity hollow, float renderIntensity,
                                      FaceEmissiveStrength emissive, ScanVisualProfile profile) {
        if (!ReleaseRuntime.developmentToolsEnabled() || !hollow.isFaceEmissiveDiagnosticsEnabled()) {
            // Clearing the entry makes the next enabled frame log at once instead of waiting out
            // the throttle.
            diagnostics.remove(hollow);
            return;
        }
        long gameTime = hollow.m_9236_().m_46467_();
        float target = hollow.getInteriorGlowIntensity();
        DiagnosticFrame previous = diagnostics.get(hollow);
        if (previous != null && previous.target() == target && gameTime - previous.gameTime() < 20L) {
            return;
        }
        diagnostics.put(hollow, new DiagnosticFrame(gameTime, target));
        DontLetItLearn.LOGGER.debug(
                "[FaceEmissive][Client] entity={} syncedTarget={} renderIntensity={} rgbGain={} sourceRGB={} sourceAlpha={} fullbright=true pass={} bloom={} forcedDebug={} mode={}",
                hollow.m_20148_(), target, renderIntensity, emissive.brightness(), profile, emissive.sourceAlpha(),
                emissive.brightness() > 0.0F, hollow.isLightBloomEnabled(), hollow.isInteriorGlowDebugEnabled(), hollow.getScanMode());
    }

    /**
     * Each wedge emits four vertices, two on the front rim and two on the back rim in reverse
     * angle order, forming one quad. Example: segment 0 spans 0 to π/6 radians. Front vertices get
     * alpha 0.12 × intensity and back vertices 0.42 × intensity, so the wall fades toward the
     * front.
     */
    private static void renderCavityWalls(PoseStack poseStack, VertexConsumer buffer,
                                          float intensity, ScanVisualProfile profile) {
        PoseStack.Pose pose = poseStack.m_85850_();
        for (int segment = 0; segment < CAVITY_SEGMENTS; segment++) {
            double startAngle = Math.PI * 2.0 * segment / CAVITY_SEGMENTS;
            double endAngle = Math.PI * 2.0 * (segment + 1) / CAVITY_SEGMENTS;

            cavityVertex(buffer, pose, startAngle, CAVITY_FRONT_RADIUS, CAVITY_FRONT_Z, 0.12f * intensity, profile);
            cavityVertex(buffer, pose, endAngle, CAVITY_FRONT_RADIUS, CAVITY_FRONT_Z, 0.12f * intensity, profile);
            cavityVertex(buffer, pose, endAngle, CAVITY_BACK_RADIUS, CAVITY_BACK_Z, 0.42f * intensity, profile);
            cavityVertex(buffer, pose, startAngle, CAVITY_BACK_RADIUS, CAVITY_BACK_Z, 0.42f * intensity, profile);
        }
    }

    private static void cavityVertex(VertexConsumer buffer, PoseStack.Pose pose, double angle,
                                     float radius, float z, float alpha, ScanVisualProfile profile) {
        // Places the point on a circle around (0, CAVITY_CENTER_Y) in the XY plane at the given Z.
        float x = (float) (Math.cos(angle) * radius);
        float y = CAVITY_CENTER_Y + (float) (Math.sin(angle) * radius);
        buffer.m_252986_(pose.m_252922_(), x, y, z)
                .m_85950_(profile.red(), profile.green(), profile.blue(), alpha)
                .m_7421_(0.5f, 0.5f)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(pose.m_252943_(), 0.0f, 0.0f, -1.0f)
                .m_5752_();
    }

    /**
     * Builds a square in the XY plane extending halfSize each way from the center, for example
     * 0.68 wide at halfSize 0.34. It sits at center Z plus depthOffset. The four vertices run
     * min/min, max/min, max/max, min/max with texture coordinates covering the whole bloom image.
     * All four share one normal pointing along negative Z.
     */
    private static void renderGlowQuad(PoseStack poseStack, VertexConsumer buffer, Vector3f center,
                                       float halfSize, float depthOffset, float alpha, ScanVisualProfile profile) {
        PoseStack.Pose pose = poseStack.m_85850_();
        float minX = center.x - halfSize;
        float maxX = center.x + halfSize;
        float minY = center.y - halfSize;
        float maxY = center.y + halfSize;
        float z = center.z + depthOffset;

        buffer.m_252986_(pose.m_252922_(), minX, minY, z).m_85950_(profile.red(), profile.green(), profile.blue(), alpha)
                .m_7421_(0.0f, 1.0f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(pose.m_252943_(), 0.0f, 0.0f, -1.0f).m_5752_();
        buffer.m_252986_(pose.m_252922_(), maxX, minY, z).m_85950_(profile.red(), profile.green(), profile.blue(), alpha)
                .m_7421_(1.0f, 1.0f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(pose.m_252943_(), 0.0f, 0.0f, -1.0f).m_5752_();
        buffer.m_252986_(pose.m_252922_(), maxX, maxY, z).m_85950_(profile.red(), profile.green(), profile.blue(), alpha)
                .m_7421_(1.0f, 0.0f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(pose.m_252943_(), 0.0f, 0.0f, -1.0f).m_5752_();
        buffer.m_252986_(pose.m_252922_(), minX, maxY, z).m_85950_(profile.red(), profile.green(), profile.blue(), alpha)
                .m_7421_(0.0f, 0.0f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(pose.m_252943_(), 0.0f, 0.0f, -1.0f).m_5752_();
    }

    /**
     * Resolves a file name inside textures/entity/ of the dontletitlearn namespace.
     */
    private static ResourceLocation texture(String fileName) {
        return new ResourceLocation("dontletitlearn", "textures/entity/" + fileName);
    }
}
