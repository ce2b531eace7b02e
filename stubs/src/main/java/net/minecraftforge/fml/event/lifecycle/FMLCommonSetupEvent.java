// Stand-in for Forge mod loading: net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent, holding only what the mod calls.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
