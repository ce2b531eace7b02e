// Stand-in for Minecraft world: net.minecraft.world.level.material.FluidState, holding only what the mod calls.
package net.minecraft.world.level.material;

/** The fluid in a block. The stand-in has no fluid blocks, so EMPTY is the only fluid state there is. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {
    }

    public boolean m_76178_() { // isEmpty
        return this == EMPTY;
    }
}
