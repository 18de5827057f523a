package dev.galnefen.client;

import dev.galnefen.client.debug.Autopilot;

import net.fabricmc.loader.api.FabricLoader;

/** One switch for the dev-time output: logs and hot-path counters. They only run in a development
 * environment, under Autopilot, or on request with {@code -Dgalnefen.diag=true}. */
public final class Diag {
    private Diag() {}

    /**
     * Null until the first call to on(). After that the answer stays fixed for the run, so a later
     * change to the property has no effect.
     */
    private static Boolean on;

    public static boolean on() {
        Boolean v = on;
        if (v == null) {
            String prop = System.getProperty("galnefen.diag");
            // An explicit -Dgalnefen.diag wins, so any value other than "true" turns diag off even
            // under a dev run. Otherwise Autopilot keeps diag on, else the dev-environment check decides.
            v = prop != null
                    ? Boolean.parseBoolean(prop)
                    : Autopilot.enabled()
                            || FabricLoader.getInstance().isDevelopmentEnvironment();
            on = v;
        }
        return v;
    }
}
