// Stand-in for Forge events: net.minecraftforge.event.level.LevelEvent, holding only what the mod calls.
package net.minecraftforge.event.level;

import net.minecraft.world.level.Level;

public abstract class LevelEvent extends net.minecraftforge.eventbus.api.Event {
    private final Level level;

    protected LevelEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public static class Unload extends LevelEvent {
        public Unload(Level level) {
            super(level);
        }
    }
}
