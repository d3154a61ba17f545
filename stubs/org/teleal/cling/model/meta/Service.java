// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.model.meta;

import java.net.URL;

import org.teleal.cling.model.types.ServiceType;
import org.teleal.cling.model.types.ServiceId;

/**
 * A service of a device with its absolute SCPD, control and event URLs.
 */
public class Service {

	private final ServiceType serviceType;
	private final ServiceId serviceId;
	private final URL descriptorURL;
	private final URL controlURL;
	private final URL eventSubscriptionURL;
	private Device device;

	public Service(ServiceType serviceType, ServiceId serviceId, URL descriptorURL, URL controlURL, URL eventSubscriptionURL) {
		this.serviceType = serviceType;
		this.serviceId = serviceId;
		this.descriptorURL = descriptorURL;
		this.controlURL = controlURL;
		this.eventSubscriptionURL = eventSubscriptionURL;
	}

	public ServiceType getServiceType() {
		return serviceType;
	}

	public ServiceId getServiceId() {
		return serviceId;
	}

	public URL getDescriptorURL() {
		return descriptorURL;
	}

	public URL getControlURL() {
		return controlURL;
	}

	public URL getEventSubscriptionURL() {
		return eventSubscriptionURL;
	}

	public Device getDevice() {
		return device;
	}

	void setDevice(Device device) {
		this.device = device;
	}

	@Override
	public String toString() {
		return "(Service) " + serviceId + ", " + serviceType;
	}
}
