// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.UDN;

/**
 * A device's UDN and how long its announcement stays valid.
 */
public class DeviceIdentity {

	private final UDN udn;
	private final int maxAgeSeconds;

	public DeviceIdentity(UDN udn, int maxAgeSeconds) {
		this.udn = udn;
		this.maxAgeSeconds = maxAgeSeconds;
	}

	/** The UDN; its toString is "uuid:...". */
	public UDN getUdn() {
		return udn;
	}

	public int getMaxAgeSeconds() {
		return maxAgeSeconds;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DeviceIdentity && udn.equals(((DeviceIdentity) o).udn);
	}

	@Override
	public int hashCode() {
		return udn.hashCode();
	}

	@Override
	public String toString() {
		return "(" + getClass().getSimpleName() + ") UDN: " + udn;
	}
}
