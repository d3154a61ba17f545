// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.support.playqueue.callback.model;

/**
 * Source type names stored with played tracks.
 */
public class SourceTypeNames {

	/** Music from this phone's own media server. */
	public static final String LOCAL_MUSIC = "LocalMusic";

	/** Songs from the online song catalogue (TTSong). */
	public static final String TTSONG = "TTSong";
}
