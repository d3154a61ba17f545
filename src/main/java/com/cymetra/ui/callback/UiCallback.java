/*
 * Declares an empty interface, so implementers have no methods to provide.
 */
package com.cymetra.ui.callback;

public interface UiCallback {  }
