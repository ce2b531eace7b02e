// Stand-in for Minecraft client rendering: net.minecraft.client.renderer.texture.OverlayTexture, holding only what the mod calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** Packed overlay coordinates u = 0 (no white flash), v = 10 (no red hurt tint): v in the high 16 bits. */
    public static final int f_118083_ = 10 << 16; // NO_OVERLAY

    private OverlayTexture() {
    }
}
