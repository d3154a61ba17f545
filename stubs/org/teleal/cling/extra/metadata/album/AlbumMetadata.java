// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.extra.metadata.album;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Track metadata read by the parsers: the DIDL-Lite fields, the parser kind ("didl", "basic",
 * "alexa", "douban", "pandora") and the other values found (extras, by element or key name, e.g.
 * StationID, SongID, Songlike, controls, radioname, skiplimit). copyTo(...) fills an app object's
 * public fields of the same names.
 */
public class AlbumMetadata {

	public String kind = "didl";
	public String title = "";
	public String artist = "";
	public String creator = "";
	public String album = "";
	public String albumArtURI = "";
	public String playUri = "";
	/** Track length in seconds (0 when not given). */
	public long duration;
	public final Map<String, String> extras = new LinkedHashMap<String, String>();

	/**
	 * Sets target's public, non-final fields named as the fields above or as an extra, converting
	 * the text to the field's type (String, int, long, boolean); values that don't convert are
	 * skipped. Returns target.
	 */
	public <T> T copyTo(T target) {
		Map<String, String> values = new LinkedHashMap<String, String>(extras);
		values.put("title", title);
		values.put("artist", artist);
		values.put("creator", creator);
		values.put("album", album);
		values.put("albumArtURI", albumArtURI);
		values.put("playUri", playUri);
		values.put("duration", String.valueOf(duration));
		for (Map.Entry<String, String> v : values.entrySet()) {
			Field f;
			try {
				f = target.getClass().getField(v.getKey());
			} catch (NoSuchFieldException e) {
				continue;
			}
			if (Modifier.isFinal(f.getModifiers()) || Modifier.isStatic(f.getModifiers()) || v.getValue() == null)
				continue;
			try {
				Class<?> type = f.getType();
				String s = v.getValue().trim();
				if (type == String.class)
					f.set(target, v.getValue());
				else if (type == int.class || type == Integer.class)
					f.set(target, Integer.parseInt(s));
				else if (type == long.class || type == Long.class)
					f.set(target, Long.parseLong(s));
				else if (type == boolean.class || type == Boolean.class)
					f.set(target, s.equals("1") || Boolean.parseBoolean(s));
			} catch (NumberFormatException | IllegalAccessException e) {
				// left as it was
			}
		}
		return target;
	}

	@Override
	public String toString() {
		return "(AlbumMetadata) " + kind + ": " + title + " / " + artist + " / " + album + " " + extras;
	}
}
