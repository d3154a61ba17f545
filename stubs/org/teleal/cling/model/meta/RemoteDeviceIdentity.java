// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.model.meta;

import java.net.InetAddress;
import java.net.URL;

import org.teleal.cling.model.types.UDN;

/**
 * Identity of a device found on the network: its UDN, max-age, description URL and the local
 * address it was found on. toString ends in "Descriptor:" and the URL, which the callers parse.
 */
public class RemoteDeviceIdentity extends DeviceIdentity {

	private final URL descriptorURL;
	private final InetAddress discoveredOnLocalAddress;

	public RemoteDeviceIdentity(UDN udn, int maxAgeSeconds, URL descriptorURL, InetAddress discoveredOnLocalAddress) {
		super(udn, maxAgeSeconds);
		this.descriptorURL = descriptorURL;
		this.discoveredOnLocalAddress = discoveredOnLocalAddress;
	}

	public URL getDescriptorURL() {
		return descriptorURL;
	}

	public InetAddress getDiscoveredOnLocalAddress() {
		return discoveredOnLocalAddress;
	}

	@Override
	public String toString() {
		return "(RemoteDeviceIdentity) UDN: " + getUdn() + ", Max Age: " + getMaxAgeSeconds() + ", Descriptor:" + descriptorURL;
	}
}
