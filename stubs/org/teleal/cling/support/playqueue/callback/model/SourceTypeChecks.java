// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.support.playqueue.callback.model;

import java.util.Locale;

/**
 * Checks of a track source or play medium name. Each is false for null.
 */
public class SourceTypeChecks {

	/** Music from this phone's own media server. */
	public static boolean isLocalMusicSource(String source) {
		return source != null && source.trim().equalsIgnoreCase(SourceTypeNames.LOCAL_MUSIC);
	}

	/** Music pushed from this phone: the local song list medium or the local music source. */
	public static boolean isLocalSource(String source) {
		return source != null && (source.trim().equalsIgnoreCase("SONGLIST-LOCAL") || isLocalMusicSource(source));
	}

	/** A catalogue service with full track control (prev/next/mode). */
	public static boolean isTidalSource(String source) {
		return contains(source, "tidal");
	}

	/** A second catalogue service with full track control. */
	public static boolean isDeezerSource(String source) {
		return contains(source, "deezer");
	}

	/** Live internet radio: only play/pause works. */
	public static boolean isTuneInSource(String source) {
		return contains(source, "tunein");
	}

	/** Other network radio with full track control. */
	public static boolean isRadioSource(String source) {
		return contains(source, "radio");
	}

	private static boolean contains(String source, String part) {
		return source != null && source.toLowerCase(Locale.ROOT).contains(part);
	}
}
