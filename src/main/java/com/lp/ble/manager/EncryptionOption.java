/*
 * Holds one flag that, when set, forces password encryption and skips the country-code step.
 */
package com.lp.ble.manager;

public class EncryptionOption {
    public boolean enabled;

    public EncryptionOption() {
        this.enabled = false;
    }
}
