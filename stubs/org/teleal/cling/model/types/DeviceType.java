// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.model.types;

/**
 * A device type such as urn:schemas-upnp-org:device:MediaRenderer:1; toString gives it back as
 * written in the description.
 */
public class DeviceType {

	private final String value;

	public DeviceType(String value) {
		this.value = value == null ? "" : value.trim();
	}

	@Override
	public String toString() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DeviceType && value.equals(((DeviceType) o).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
