/*
 * Screen overlay for the scan. It draws a full-screen whiteout whose strength follows a living
 * Hollow actor's interior glow, a fixed-intensity debug whiteout, a fade-out after a scan ends,
 * and a red flash on top. tick runs once per client tick to check the player, level and actor and
 * to count down the fade and flash. render runs per frame and records the alpha and color it drew,
 * so end can fade from them. A failed check clears all state and makes tick return false.
 */
package com.calrozo.dontletitlearn.client.encounter;

import com.calrozo.dontletitlearn.client.renderer.ScanVisualProfile;
import com.calrozo.dontletitlearn.engine.encounter.scan.ScanMode;
import com.calrozo.dontletitlearn.entity.TheHollowEntity;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/** Draws the scan whiteout and red flash overlays on the local player's screen. */
final class ClientScanVisualController {
    private static final int MISSING_ACTOR_GRACE_TICKS = 20;
    /**
     * This is the length of the post-scan fade, and alpha falls linearly: a release alpha of 0.6
     * draws 0.6 with 12 ticks left and 0.3 with 6.
     */
    private static final int RELEASE_TICKS = 12;
    /**
     * The fill is translated to this depth so it sits in front of GUI drawn at lower depth.
     */
    private static final int WHITEOUT_GUI_DEPTH = 500;
    private static final int RED_FLASH_COLOR = 0xFF1010;
    private static final int MAX_RED_FLASH_TICKS = 40;

    @Nullable
    private ClientLevel level;
    private int actorId = -1;
    private boolean actorSeen;
    private int missingActorTicks;
    private boolean debugWhiteout;
    private float debugIntensity;
    /**
     * These hold the alpha and color from the latest render, which end uses as the fade's starting
     * point.
     */
    private float lastAlpha;
    private float releaseAlpha;
    private int releaseTicks;
    private int lastColor = 0xFFFFFF;
    private int releaseColor = 0xFFFFFF;
    private int redFlashTicks;
    private int redFlashDuration;

    void begin(final int actorId) {
        reset();
        level = Minecraft.m_91087_().f_91073_;
        this.actorId = actorId;
    }

    void debugWhiteout(final float intensity) {
        reset();
        if (intensity <= 0.0F) {
            return;
        }
        level = Minecraft.m_91087_().f_91073_;
        debugWhiteout = true;
        debugIntensity = Mth.m_14036_(intensity, 0.0F, 1.0F);
    }

    /**
     * There are three outcomes: fade from the last drawn alpha, fully reset when nothing is drawn
     * and no flash runs, or keep only the running red flash.
     */
    void end(final boolean fadeOut) {
        actorId = -1;
        actorSeen = false;
        missingActorTicks = 0;
        debugWhiteout = false;
        if (fadeOut && lastAlpha > 0.0F) {
            releaseAlpha = lastAlpha;
            releaseColor = lastColor;
            releaseTicks = RELEASE_TICKS;
        } else if (redFlashTicks <= 0) {
            reset();
        } else {
            releaseTicks = 0;
            lastAlpha = 0.0F;
        }
    }

    void flashRed(final int durationTicks) {
        level = Minecraft.m_91087_().f_91073_;
        // The duration is bounded by 1 and MAX_RED_FLASH_TICKS, and a flash that is already
        // running restarts from its full length.
        redFlashDuration = Mth.m_14045_(durationTicks, 1, MAX_RED_FLASH_TICKS);
        redFlashTicks = redFlashDuration;
    }

    boolean tick(final Minecraft minecraft) {
        if (!isActive()) {
            return true;
        }
        if (minecraft.f_91074_ == null
                || minecraft.f_91074_.m_21224_()
                || minecraft.f_91073_ == null
                || minecraft.f_91073_ != level) {
            reset();
            return false;
        }

        if (actorId >= 0) {
            final Entity actor = minecraft.f_91073_.m_6815_(actorId);
            if (actor instanceof TheHollowEntity hollow && hollow.m_6084_()) {
                actorSeen = true;
                missingActorTicks = 0;
            } else if (actorSeen || ++missingActorTicks > MISSING_ACTOR_GRACE_TICKS) {
                reset();
                return false;
            }
        }
        // When the fade counter reaches zero, the stored release alpha is cleared too.
        if (releaseTicks > 0 && --releaseTicks == 0) {
            releaseAlpha = 0.0F;
        }
        if (redFlashTicks > 0) {
            redFlashTicks--;
        }
        return true;
    }

    void render(final GuiGraphics graphics, final float partialTick) {
        float alpha = 0.0F;
        int color = 0xFFFFFF;
        if (debugWhiteout) {
            alpha = ScanVisualProfile.whiteoutAlpha(debugIntensity);
        } else if (actorId >= 0 && level != null) {
            final Entity actor = level.m_6815_(actorId);
            if (actor instanceof TheHollowEntity hollow && hollow.m_6084_()) {
                alpha = ScanVisualProfile.whiteoutAlpha(hollow.getRenderInteriorGlowIntensity(partialTick));
                // Only aggressive mode tints the whiteout with that profile's color; other modes
                // stay white.
                if (hollow.getScanMode() == ScanMode.AGGRESSIVE) {
                    final ScanVisualProfile profile = ScanVisualProfile.forMode(ScanMode.AGGRESSIVE);
                    color = rgb(profile);
                }
            }
        } else if (releaseTicks > 0) {
            alpha = releaseAlpha * releaseTicks / RELEASE_TICKS;
            color = releaseColor;
        }

        lastAlpha = alpha;
        lastColor = color;
        if (alpha > 0.0F) {
            fill(graphics, alpha, color);
        }
        if (redFlashTicks > 0) {
            // The flash stays opaque for the first half of its duration and then fades linearly.
            // With duration 10, ticks 10 to 5 draw alpha 1, tick 4 draws 0.8 and tick 1 draws 0.2.
            final int fullTicks = redFlashDuration / 2;
            final float flashAlpha = redFlashTicks > fullTicks
                    ? 1.0F
                    : redFlashTicks / (float) Math.max(1, fullTicks);
            fill(graphics, flashAlpha, RED_FLASH_COLOR);
        }
    }

    private static int rgb(final ScanVisualProfile profile) {
        // Profile channels from 0 to 1 become bytes packed as RGB; for example, 1.0, 0.2 and 0.0
        // give 255, 51 and 0, which is 0xFF3300.
        final int red = Mth.m_14045_(Math.round(profile.red() * 255.0F), 0, 255);
        final int green = Mth.m_14045_(Math.round(profile.green() * 255.0F), 0, 255);
        final int blue = Mth.m_14045_(Math.round(profile.blue() * 255.0F), 0, 255);
        return red << 16 | green << 8 | blue;
    }

    private static void fill(final GuiGraphics graphics, final float alpha, final int color) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, 0.0F, WHITEOUT_GUI_DEPTH);
        // Alpha goes into the top byte ahead of the RGB, so alpha 0.5 with white gives 0x80FFFFFF.
        graphics.m_280509_(0, 0, graphics.m_280182_(), graphics.m_280206_(), Mth.m_14045_(Math.round(alpha * 255.0F), 0, 255) << 24 | color);
        graphics.m_280168_().m_85849_();
        graphics.m_280262_();
    }

    boolean isActive() {
        return actorId >= 0 || debugWhiteout || releaseTicks > 0 || redFlashTicks > 0;
    }

    void reset() {
        level = null;
        actorId = -1;
        actorSeen = false;
        missingActorTicks = 0;
        debugWhiteout = false;
        debugIntensity = 0.0F;
        lastAlpha = 0.0F;
        releaseAlpha = 0.0F;
        releaseTicks = 0;
        lastColor = 0xFFFFFF;
        releaseColor = 0xFFFFFF;
        redFlashTicks = 0;
        redFlashDuration = 0;
    }
}
