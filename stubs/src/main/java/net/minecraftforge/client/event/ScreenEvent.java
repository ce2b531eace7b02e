// Stand-in for Forge client events: net.minecraftforge.client.event.ScreenEvent, holding only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;

public abstract class ScreenEvent extends net.minecraftforge.eventbus.api.Event {
    public abstract static class Render extends ScreenEvent {
        private final GuiGraphics guiGraphics;
        private final float partialTick;

        protected Render(GuiGraphics guiGraphics, float partialTick) {
            this.guiGraphics = guiGraphics;
            this.partialTick = partialTick;
        }

        public GuiGraphics getGuiGraphics() {
            return guiGraphics;
        }

        public float getPartialTick() {
            return partialTick;
        }

        public static class Post extends Render {
            public Post(GuiGraphics guiGraphics, float partialTick) {
                super(guiGraphics, partialTick);
            }
        }
    }
}
