// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.support.playqueue.callback.model;

/**
 * Track source names as sent in events.
 */
public class TrackSourceName {

	/** The source name trimmed; null gives "". */
	public static String normalize(String trackSource) {
		return trackSource == null ? "" : trackSource.trim();
	}
}
