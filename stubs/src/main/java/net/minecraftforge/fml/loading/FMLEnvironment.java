// Stand-in for Forge mod loading: net.minecraftforge.fml.loading.FMLEnvironment, holding only what the mod calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static boolean production = true; // set by the host: false in a development run
    /** The host is a physical client with an integrated server. */
    public static final Dist dist = Dist.CLIENT;
}
