// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;

/**
 * Told about devices coming, changing and going. Calls come on background threads.
 */
public interface RegistryListener {

	/** The description of an announced device could not be read. */
	void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex);

	/** A remote device was added. */
	void remoteDeviceAdded(Registry registry, RemoteDevice device);

	/** A remote device was removed (expired, said goodbye or removed by the app). */
	void remoteDeviceRemoved(Registry registry, RemoteDevice device);

	/** A known remote device announced itself again. */
	void remoteDeviceUpdated(Registry registry, RemoteDevice device);

	/** A local device was removed. */
	void localDeviceRemoved(Registry registry, LocalDevice device);
}
