// Stand-in for Forge mod loading: net.minecraftforge.fml.loading.FMLEnvironment, holding only what the mod calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** True unless the launch sets -Dstandin.development=true (a development run). */
    public static final boolean production = !Boolean.getBoolean("standin.development");
    /** The host is a physical client with an integrated server. */
    public static final Dist dist = Dist.CLIENT;
}
