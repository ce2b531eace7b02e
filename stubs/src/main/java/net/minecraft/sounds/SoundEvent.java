// Stand-in for Minecraft sounds: net.minecraft.sounds.SoundEvent, holding only what the mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** A sound the mod registers under its id; the stand-in plays no sound, so the event holds nothing more. */
public class SoundEvent {
    private SoundEvent() {
    }

    public static SoundEvent m_262824_(ResourceLocation location) { // createVariableRangeEvent
        return new SoundEvent();
    }
}
