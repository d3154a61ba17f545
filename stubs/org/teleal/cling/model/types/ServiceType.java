// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.model.types;

/**
 * A service type, urn:&lt;namespace&gt;:service:&lt;type&gt;:&lt;version&gt;.
 */
public class ServiceType {

	private final String namespace;
	private final String type;
	private final int version;

	public ServiceType(String namespace, String type, int version) {
		this.namespace = namespace;
		this.type = type;
		this.version = version;
	}

	/** Parses the URN form; other text is taken as a bare type of version 1. */
	public static ServiceType valueOf(String text) {
		String s = text == null ? "" : text.trim();
		String[] parts = s.split(":");
		if (parts.length == 5 && parts[0].equals("urn") && parts[2].equals("service")) {
			int v = 1;
			try {
				v = Integer.parseInt(parts[4]);
			} catch (NumberFormatException e) {
			}
			return new ServiceType(parts[1], parts[3], v);
		}
		return new ServiceType("", s, 1);
	}

	public String getNamespace() {
		return namespace;
	}

	public String getType() {
		return type;
	}

	public int getVersion() {
		return version;
	}

	/** True when this is the same namespace and type, at the given version or a later one. */
	public boolean implementsVersion(ServiceType that) {
		return that != null && namespace.equals(that.namespace) && type.equals(that.type) && version >= that.version;
	}

	@Override
	public String toString() {
		return "urn:" + namespace + ":service:" + type + ":" + version;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ServiceType))
			return false;
		ServiceType that = (ServiceType) o;
		return version == that.version && namespace.equals(that.namespace) && type.equals(that.type);
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
