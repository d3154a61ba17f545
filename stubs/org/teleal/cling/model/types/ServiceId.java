// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.model.types;

/**
 * A service id, urn:&lt;namespace&gt;:serviceId:&lt;id&gt;.
 */
public class ServiceId {

	private final String namespace;
	private final String id;

	public ServiceId(String namespace, String id) {
		this.namespace = namespace;
		this.id = id;
	}

	/** Parses "urn:&lt;namespace&gt;:serviceId:&lt;id&gt;"; other text is taken as a bare id. */
	public static ServiceId valueOf(String text) {
		String s = text == null ? "" : text.trim();
		String[] parts = s.split(":");
		if (parts.length == 4 && parts[0].equals("urn") && parts[2].equals("serviceId"))
			return new ServiceId(parts[1], parts[3]);
		return new ServiceId("", s);
	}

	public String getNamespace() {
		return namespace;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return "urn:" + namespace + ":serviceId:" + id;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ServiceId))
			return false;
		ServiceId that = (ServiceId) other;
		return id.equals(that.id) && namespace.equals(that.namespace);
	}

	@Override
	public int hashCode() {
		return namespace.hashCode() * 31 + id.hashCode();
	}
}
