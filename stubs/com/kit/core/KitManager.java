// Stand-in of the vendor kit library's entry point (no registry serves the library), with the members the app calls.
package com.kit.core;

import com.kit.core.config.KitConfig;

/**
 * Holds the kit's settings. The kit does nothing beyond that: the app starts it disabled.
 */
public class KitManager {
    private static KitManager instance;
    private KitConfig config;

    public static synchronized KitManager getInstance() {
        if (instance == null) {
            instance = new KitManager();
        }
        return instance;
    }

    /** Keeps the settings; a disabled kit stays idle. */
    public void init(KitConfig config) {
        this.config = config;
    }
}
