// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.extra.metadata.album.parser;

import java.util.Locale;

/**
 * Classes of track sources: what metadata they carry and whether their tracks go to the history.
 * Each check is false for null.
 */
public class SourceTypeChecker {

	/** Radio stations whose metadata holds only title, artist and cover. */
	public static boolean isBasicMetaSource(String source) {
		return has(source, "tunein") || has(source, "vtuner") || has(source, "radionet") || has(source, "qingtingfm");
	}

	public static boolean isPandoraSource(String source) {
		return has(source, "pandora");
	}

	/** Single tracks: this phone's music, the song catalogue and the catalogue services. */
	public static boolean isMusicSource(String source) {
		return source != null && (org.teleal.cling.support.playqueue.callback.model.SourceTypeChecks.isLocalMusicSource(source)
				|| source.trim().equalsIgnoreCase(org.teleal.cling.support.playqueue.callback.model.SourceTypeNames.TTSONG)
				|| org.teleal.cling.support.playqueue.callback.model.SourceTypeChecks.isTidalSource(source) || org.teleal.cling.support.playqueue.callback.model.SourceTypeChecks.isDeezerSource(source));
	}

	/** Playlists and song lists. */
	public static boolean isPlaylistSource(String source) {
		return has(source, "playlist") || has(source, "songlist");
	}

	/** Stations: radio, iHeartRadio, Douban and the basic-metadata stations. */
	public static boolean isStationSource(String source) {
		return isBasicMetaSource(source) || has(source, "radio") || has(source, "douban");
	}

	private static boolean has(String source, String part) {
		return source != null && source.toLowerCase(Locale.ROOT).contains(part);
	}
}
