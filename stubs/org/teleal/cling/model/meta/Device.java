// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.ServiceType;
import org.teleal.cling.model.types.ServiceId;

/**
 * A UPnP device: identity, type, name, services and embedded devices. Two devices are equal when
 * their UDNs are.
 */
public abstract class Device {

	private final DeviceIdentity identity;
	private final DeviceType type;
	private final String friendlyName;
	private final Service[] services;
	private Device parent;

	protected Device(DeviceIdentity identity, DeviceType type, String friendlyName, Service[] services) {
		this.identity = identity;
		this.type = type;
		this.friendlyName = friendlyName;
		this.services = services == null ? new Service[0] : services;
		for (Service s : this.services)
			s.setDevice(this);
	}

	/** The identity; getUdn() on it gives the UDN. */
	public DeviceIdentity getIdentity() {
		return identity;
	}

	/** The device type; null for a device whose description was never read. */
	public DeviceType getType() {
		return type;
	}

	/** The embedded devices (never null). */
	public abstract Device[] getEmbeddedDevices();

	public String getFriendlyName() {
		return friendlyName;
	}

	public Service[] getServices() {
		return services;
	}

	public Device getParentDevice() {
		return parent;
	}

	protected void setParentDevice(Device parent) {
		this.parent = parent;
	}

	public Device getRoot() {
		Device d = this;
		while (d.parent != null)
			d = d.parent;
		return d;
	}

	/** Finds the service with this id here or in an embedded device; null if none. */
	public Service findService(ServiceId serviceId) {
		for (Service s : services) {
			if (s.getServiceId().equals(serviceId))
				return s;
		}
		for (Device d : getEmbeddedDevices()) {
			Service s = d.findService(serviceId);
			if (s != null)
				return s;
		}
		return null;
	}

	/** Finds a service implementing this type (this version or later) here or in an embedded device. */
	public Service findService(ServiceType serviceType) {
		for (Service s : services) {
			if (s.getServiceType().implementsVersion(serviceType))
				return s;
		}
		for (Device d : getEmbeddedDevices()) {
			Service s = d.findService(serviceType);
			if (s != null)
				return s;
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Device && identity.getUdn().equals(((Device) o).identity.getUdn());
	}

	@Override
	public int hashCode() {
		return identity.getUdn().hashCode();
	}

	@Override
	public String toString() {
		return "(" + getClass().getSimpleName() + ") " + identity + ", " + type + ", " + friendlyName;
	}
}
