// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.support.playqueue.callback.model;

/**
 * The streaming quality the app asks for; the app sets it from its settings at start.
 */
public class StreamingQuality {

	public static EQuality current = EQuality.HIGH_DEFINITION;
}
