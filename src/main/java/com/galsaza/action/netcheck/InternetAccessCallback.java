/*
 * Receives one yes-or-no answer from InternetAccessChecker on whether the speaker reports internet
 * access.
 */
package com.galsaza.action.netcheck;

public interface InternetAccessCallback {
    void onResult(boolean result);
}
