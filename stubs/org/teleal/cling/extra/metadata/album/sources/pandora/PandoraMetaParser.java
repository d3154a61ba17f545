// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.extra.metadata.album.sources.pandora;

import org.teleal.cling.extra.metadata.album.AlbumMetadata;
import org.teleal.cling.extra.metadata.album.parser.DidlParser;

/**
 * Pandora metadata: DIDL-Lite (extras such as skiplimit by element name). Kind "pandora".
 */
public class PandoraMetaParser {

	public static AlbumMetadata parse(String metadata) throws Exception {
		return DidlParser.read(metadata, "pandora");
	}
}
