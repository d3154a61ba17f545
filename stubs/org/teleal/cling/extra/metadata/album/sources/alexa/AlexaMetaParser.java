// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.extra.metadata.album.sources.alexa;

import java.util.Iterator;

import org.json.JSONObject;
import org.teleal.cling.extra.metadata.album.AlbumMetadata;
import org.teleal.cling.extra.metadata.album.parser.DidlParser;

/**
 * Voice-assistant metadata, kind "alexa": DIDL-Lite (extras such as controls and radioname by
 * element name) or a JSON object with title, artist, album, albumArtURI and other keys (extras).
 */
public class AlexaMetaParser {

	public static AlbumMetadata parse(String metadata) throws Exception {
		String s = metadata == null ? "" : metadata.trim();
		if (!s.startsWith("{"))
			return DidlParser.read(s, "alexa");
		JSONObject json = new JSONObject(s);
		AlbumMetadata m = new AlbumMetadata();
		m.kind = "alexa";
		m.title = json.optString("title", "");
		m.artist = json.optString("artist", "");
		m.creator = json.optString("creator", m.artist);
		m.album = json.optString("album", "");
		m.albumArtURI = json.optString("albumArtURI", "");
		m.playUri = json.optString("playUri", "");
		m.duration = json.optLong("duration", 0);
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (!key.equals("title") && !key.equals("artist") && !key.equals("creator") && !key.equals("album")
					&& !key.equals("albumArtURI") && !key.equals("playUri") && !key.equals("duration"))
				m.extras.put(key, json.optString(key));
		}
		return m;
	}
}
