// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.c.a.a.e;

import org.teleal.cling.support.playqueue.callback.model.EQuality;

/**
 * The streaming quality the app asks for; the app sets it from its settings at start.
 */
public class c {

	public static EQuality a = EQuality.HIGH_DEFINITION;
}
