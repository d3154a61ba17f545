// Stand-in of the vendor kit library's settings (no registry serves the library), with the members the app calls.
package com.kit.core.config;

/**
 * Settings of the kit: whether it runs and its level.
 */
public class KitConfig {
    private final boolean enabled;
    private final int level;

    private KitConfig(Builder builder) {
        enabled = builder.enabled;
        level = builder.level;
    }

    /**
     * Builds a {@link KitConfig}; the kit is off unless enabled.
     */
    public static class Builder {
        private boolean enabled = false;
        private int level = 0;

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setLevel(int level) {
            this.level = level;
            return this;
        }

        public KitConfig build() {
            return new KitConfig(this);
        }
    }
}
