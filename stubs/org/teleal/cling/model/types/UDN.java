// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.model.types;

/**
 * A unique device name; toString gives "uuid:..." whether or not the text it was made from had
 * the prefix. A USN ("uuid:x::urn:...") is cut at "::".
 */
public class UDN {

	private final String identifier;

	public UDN(String identifier) {
		this.identifier = identifier;
	}

	public static UDN valueOf(String text) {
		String s = text == null ? "" : text.trim();
		int sep = s.indexOf("::");
		if (sep >= 0)
			s = s.substring(0, sep);
		if (s.regionMatches(true, 0, "uuid:", 0, 5))
			s = s.substring(5);
		return new UDN(s);
	}

	public String getIdentifierString() {
		return identifier;
	}

	@Override
	public String toString() {
		return "uuid:" + identifier;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UDN && identifier.equals(((UDN) o).identifier);
	}

	@Override
	public int hashCode() {
		return identifier.hashCode();
	}
}
