package com.calrozo.dontletitlearn;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** Runtime switch for player-reachable tooling that must never ship enabled. */
public final class ReleaseRuntime {
    private ReleaseRuntime() {
    }

    /** True only for a developer running a development Forge environment with debugging explicitly enabled. */
    public static boolean developmentToolsEnabled() {
        // Both conditions are required: in production the system property is ignored, so setting
        // dontletitlearn.developmentTools alone enables nothing.
        return !FMLEnvironment.production && Boolean.getBoolean("dontletitlearn.developmentTools");
    }

    public static String version() {
        // Falls back to "unknown" when no container matches MOD_ID, so the startup log line always
        // has a value.
        return ModList.get()
                .getModContainerById(DontLetItLearn.MOD_ID)
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("unknown");
    }
}
