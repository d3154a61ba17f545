// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.c.a.a.e;

/**
 * Source type names stored with played tracks.
 */
public class a_2 {

	/** Music from this phone's own media server. */
	public static final String b = "LocalMusic";

	/** Songs from the online song catalogue (TTSong). */
	public static final String c = "TTSong";
}
