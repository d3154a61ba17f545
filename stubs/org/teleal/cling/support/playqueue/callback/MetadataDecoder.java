// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.support.playqueue.callback;

/**
 * Decoding of the track metadata carried in events.
 */
public class MetadataDecoder {

	/**
	 * Returns the metadata as DIDL-Lite XML: text still XML-escaped ("&amp;lt;DIDL-Lite...") is
	 * unescaped once, anything else comes back as it is. Null gives "".
	 */
	public static String decode(String metadata) {
		if (metadata == null)
			return "";
		if (!metadata.trim().startsWith("&lt;"))
			return metadata;
		return metadata.trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}
}
