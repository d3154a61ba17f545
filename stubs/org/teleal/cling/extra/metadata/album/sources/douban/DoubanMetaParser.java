// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.extra.metadata.album.sources.douban;

import org.teleal.cling.extra.metadata.album.AlbumMetadata;
import org.teleal.cling.extra.metadata.album.parser.DidlParser;

/**
 * Douban radio metadata: DIDL-Lite whose item also has StationID, SongID and Songlike elements
 * (in the extras). Kind "douban".
 */
public class DoubanMetaParser {

	public static AlbumMetadata parse(String metadata) throws Exception {
		return DidlParser.read(metadata, "douban");
	}
}
