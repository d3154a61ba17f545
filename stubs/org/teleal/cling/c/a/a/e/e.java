// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.c.a.a.e;

/**
 * Track source names as sent in events.
 */
public class e {

	/** The source name trimmed; null gives "". */
	public static String a(String trackSource) {
		return trackSource == null ? "" : trackSource.trim();
	}
}
