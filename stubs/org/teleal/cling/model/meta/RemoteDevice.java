// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.DeviceType;

/**
 * A device found on the network, built from its description.
 */
public class RemoteDevice extends Device {

	private final RemoteDevice[] embedded;

	public RemoteDevice(RemoteDeviceIdentity identity, DeviceType type, String friendlyName, Service[] services,
			RemoteDevice[] embedded) {
		super(identity, type, friendlyName, services);
		this.embedded = embedded == null ? new RemoteDevice[0] : embedded;
		for (RemoteDevice d : this.embedded)
			d.setParentDevice(this);
	}

	/** A device known only by its announcement (no description read). */
	public RemoteDevice(RemoteDeviceIdentity identity) {
		this(identity, null, null, null, null);
	}

	@Override
	public RemoteDeviceIdentity getIdentity() {
		return (RemoteDeviceIdentity) super.getIdentity();
	}

	@Override
	public RemoteDevice[] getEmbeddedDevices() {
		return embedded;
	}
}
