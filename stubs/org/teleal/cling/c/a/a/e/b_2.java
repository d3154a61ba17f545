// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.c.a.a.e;

import java.util.Locale;

/**
 * Checks of a track source or play medium name. Each is false for null.
 */
public class b_2 {

	/** Music from this phone's own media server. */
	public static boolean b(String source) {
		return source != null && source.trim().equalsIgnoreCase(a_2.b);
	}

	/** Music pushed from this phone: the local song list medium or the local music source. */
	public static boolean c(String source) {
		return source != null && (source.trim().equalsIgnoreCase("SONGLIST-LOCAL") || b(source));
	}

	/** A catalogue service with full track control (prev/next/mode). */
	public static boolean d(String source) {
		return contains(source, "tidal");
	}

	/** A second catalogue service with full track control. */
	public static boolean f(String source) {
		return contains(source, "deezer");
	}

	/** Live internet radio: only play/pause works. */
	public static boolean g(String source) {
		return contains(source, "tunein");
	}

	/** Other network radio with full track control. */
	public static boolean h(String source) {
		return contains(source, "radio");
	}

	private static boolean contains(String source, String part) {
		return source != null && source.toLowerCase(Locale.ROOT).contains(part);
	}
}
