// Stand-in for Minecraft client rendering: net.minecraft.client.gui.GuiGraphics, holding only what the mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joml.Vector3f;

/** Draws onto the scaled GUI of one frame by keeping each fill in a list (no pixels). */
public class GuiGraphics {
    /** A filled rectangle: corners after the pose (x1 <= x2, y1 <= y2), its depth and its ARGB colour. */
    public record Fill(float x1, float y1, float x2, float y2, float z, int color) {
    }

    private final int guiWidth;
    private final int guiHeight;
    private final PoseStack pose = new PoseStack();
    private final List<Fill> fills = new ArrayList<>();

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public PoseStack m_280168_() { // pose
        return pose;
    }

    public int m_280182_() { // guiWidth
        return guiWidth;
    }

    public int m_280206_() { // guiHeight
        return guiHeight;
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) { // fill
        Vector3f a = pose.m_85850_().m_252922_().transformPosition(Math.min(x1, x2), Math.min(y1, y2), 0.0F, new Vector3f());
        Vector3f b = pose.m_85850_().m_252922_().transformPosition(Math.max(x1, x2), Math.max(y1, y2), 0.0F, new Vector3f());
        fills.add(new Fill(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y), a.z, color));
    }

    public void m_280262_() { // flush: fills are kept at once, nothing is left to flush
    }

    public List<Fill> fills() {
        return Collections.unmodifiableList(fills);
    }
}
