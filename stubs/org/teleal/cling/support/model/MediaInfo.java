// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.support.model;

import java.util.Map;

/**
 * The outputs of GetMediaInfo that the app uses.
 */
public class MediaInfo {

	private final String currentURI;
	private final String currentURIMetaData;
	private final String playMedium;
	private final String trackSource;

	public MediaInfo(Map<String, Object> outputs) {
		currentURI = get(outputs, "CurrentURI");
		currentURIMetaData = get(outputs, "CurrentURIMetaData");
		playMedium = get(outputs, "PlayMedium");
		trackSource = get(outputs, "TrackSource");
	}

	private static String get(Map<String, Object> outputs, String name) {
		Object v = outputs.get(name);
		return v == null ? "" : v.toString();
	}

	public String getCurrentURI() {
		return currentURI;
	}

	public String getCurrentURIMetaData() {
		return currentURIMetaData;
	}

	public String getPlayMedium() {
		return playMedium;
	}

	public String getTrackSource() {
		return trackSource;
	}
}
