// Stand-in for Minecraft client: net.minecraft.client.gui.screens.Screen (an open menu), holding only what the mod calls.
package net.minecraft.client.gui.screens;

public class Screen {
    private final boolean pauseScreen;

    public Screen(boolean pauseScreen) {
        this.pauseScreen = pauseScreen;
    }

    /** Whether the game pauses while this screen is open (single player). */
    public boolean isPauseScreen() {
        return pauseScreen;
    }
}
