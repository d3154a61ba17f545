// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.model;

/**
 * Time strings of the AVTransport service.
 */
public class ModelUtil {

	/**
	 * Turns "H:MM:SS" (also "HH:MM:SS", "MM:SS" or with ".fff") into whole seconds. Null, empty,
	 * "NOT_IMPLEMENTED" and other unreadable text give 0.
	 */
	public static long fromTimeString(String time) {
		if (time == null)
			return 0;
		String s = time.trim();
		int dot = s.indexOf('.');
		if (dot >= 0)
			s = s.substring(0, dot);
		if (s.length() == 0)
			return 0;
		String[] parts = s.split(":");
		long seconds = 0;
		try {
			for (String p : parts)
				seconds = seconds * 60 + Long.parseLong(p.trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
		return seconds < 0 ? 0 : seconds;
	}
}
