// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.extra.metadata.album.parser;

/**
 * Source type names the devices report.
 */
public class SourceTypes {

	/** Music from this phone's own media server. */
	public static final String localMusic = org.teleal.cling.support.playqueue.callback.model.SourceTypeNames.LOCAL_MUSIC;
}
