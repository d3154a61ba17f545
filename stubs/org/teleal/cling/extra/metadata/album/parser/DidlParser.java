// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.extra.metadata.album.parser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.teleal.cling.extra.metadata.album.AlbumMetadata;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads DIDL-Lite track metadata with the platform XML parser: dc:title, upnp:artist,
 * dc:creator, upnp:album, upnp:albumArtURI, res (URI and duration); every other element of the
 * item goes to the extras by its local name.
 */
public class DidlParser {

	/** The whole item; throws on text that is not DIDL-Lite XML. */
	public static AlbumMetadata parse(String didl) throws Exception {
		return read(didl, "didl");
	}

	/** Title, artist and cover only (station metadata); null when the text can't be read. */
	public static AlbumMetadata parseBasic(String didl) {
		try {
			AlbumMetadata full = read(didl, "basic");
			AlbumMetadata basic = new AlbumMetadata();
			basic.kind = "basic";
			basic.title = full.title;
			basic.artist = full.artist;
			basic.creator = full.creator;
			basic.albumArtURI = full.albumArtURI;
			basic.playUri = full.playUri;
			return basic;
		} catch (Exception e) {
			return null;
		}
	}

	/** Reads didl into a new AlbumMetadata of the given kind. */
	public static AlbumMetadata read(String didl, String kind) throws Exception {
		if (didl == null || didl.trim().length() == 0)
			throw new IllegalArgumentException("No metadata");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(didl.trim().getBytes(StandardCharsets.UTF_8)));
		Element root = doc.getDocumentElement();
		Element item = root;
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ("item".equals(name(n)) || "container".equals(name(n)))) {
				item = (Element) n;
				break;
			}
		}
		AlbumMetadata m = new AlbumMetadata();
		m.kind = kind;
		for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			String name = name(n);
			String text = n.getTextContent().trim();
			if (name.equals("title"))
				m.title = text;
			else if (name.equals("artist"))
				m.artist = text;
			else if (name.equals("creator"))
				m.creator = text;
			else if (name.equals("album"))
				m.album = text;
			else if (name.equals("albumArtURI"))
				m.albumArtURI = text;
			else if (name.equals("res")) {
				m.playUri = text;
				String duration = ((Element) n).getAttribute("duration");
				if (duration != null && duration.length() > 0)
					m.duration = org.teleal.cling.model.ModelUtil.fromTimeString(duration);
			} else if (!m.extras.containsKey(name))
				m.extras.put(name, text);
		}
		NamedNodeMap attributes = item.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node a = attributes.item(i);
			if (!m.extras.containsKey(name(a)))
				m.extras.put(name(a), a.getNodeValue());
		}
		if (m.artist.length() == 0)
			m.artist = m.creator;
		if (m.creator.length() == 0)
			m.creator = m.artist;
		return m;
	}

	static String name(Node n) {
		String name = n.getLocalName();
		if (name == null) {
			name = n.getNodeName();
			int colon = name.indexOf(':');
			if (colon >= 0)
				name = name.substring(colon + 1);
		}
		return name;
	}
}
