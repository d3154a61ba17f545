// Stand-in of the vendor BLE SDK, written from its callers.
package com.bleconfig.sdk;

/**
 * Replies of the speaker, called on the main thread. Every registered callback gets every reply;
 * each checks the code it waits for.
 */
public interface BleResponseCallback {

    /** A reply frame: its command code and its payload as text. */
    void onResponse(int responseCode, String result);

    /** No reply with this code came in time after a command with this code was sent. */
    void onTimeout(int responseCode);
}
