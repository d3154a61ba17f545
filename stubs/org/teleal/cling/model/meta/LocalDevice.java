// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.DeviceType;

/**
 * A device hosted by this program. The app hosts none; the type exists for the registry calls.
 */
public class LocalDevice extends Device {

	public LocalDevice(DeviceIdentity identity, DeviceType type, String friendlyName, Service[] services) {
		super(identity, type, friendlyName, services);
	}

	@Override
	public Device[] getEmbeddedDevices() {
		return new Device[0];
	}
}
