// Stand-in for Forge mod loading: net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent, holding only what the mod calls.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
