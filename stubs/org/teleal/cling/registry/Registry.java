// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.registry;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.teleal.cling.UpnpService;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteDeviceIdentity;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.transport.impl.DeviceDescriptorReader;

/**
 * The known remote devices. An announcement of a new UDN reads its description on a background
 * thread and adds the device; a known UDN only has its expiry pushed back by max-age. Expired
 * devices are removed by maintenance(), which the service runs every poll interval.
 */
public class Registry {

	private static final Logger log = Logger.getLogger(Registry.class.getName());

	private final UpnpService upnpService;
	private final Map<UDN, RemoteDevice> remoteDevices = new LinkedHashMap<UDN, RemoteDevice>();
	private final Map<UDN, Long> expiries = new LinkedHashMap<UDN, Long>();
	private final Set<UDN> pending = new HashSet<UDN>();
	private final List<RegistryListener> listeners = new CopyOnWriteArrayList<RegistryListener>();

	public Registry(UpnpService upnpService) {
		this.upnpService = upnpService;
	}

	/** The UPnP service this registry belongs to. */
	public UpnpService getUpnpService() {
		return upnpService;
	}

	/** Adds a listener. */
	public void addListener(RegistryListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	/** Removes a listener. */
	public void removeListener(RegistryListener listener) {
		listeners.remove(listener);
	}

	/** The remote devices now known (a copy). */
	public synchronized Collection<RemoteDevice> getRemoteDevices() {
		return new ArrayList<RemoteDevice>(remoteDevices.values());
	}

	public synchronized RemoteDevice getRemoteDevice(UDN udn) {
		return remoteDevices.get(udn);
	}

	/**
	 * Refresh: pushes the expiry of the device with this identity's UDN back by its max-age.
	 * False when no such device is known.
	 */
	public boolean update(RemoteDeviceIdentity identity) {
		if (identity == null)
			return false;
		synchronized (this) {
			RemoteDevice device = remoteDevices.get(identity.getUdn());
			if (device == null)
				return false;
			expiries.put(identity.getUdn(), expiryFor(device.getIdentity().getMaxAgeSeconds()));
		}
		return true;
	}

	/** Removes a remote device and tells the listeners; false if it was not known. */
	public boolean removeDevice(RemoteDevice device) {
		if (device == null)
			return false;
		RemoteDevice removed;
		synchronized (this) {
			removed = remoteDevices.remove(device.getIdentity().getUdn());
			expiries.remove(device.getIdentity().getUdn());
		}
		if (removed == null)
			return false;
		upnpService.getControlPoint().deviceRemoved(removed);
		// Listeners hear of it on a worker thread, so one that removes the device again from its
		// callback finds it already gone.
		final RemoteDevice gone = removed;
		upnpService.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				for (RegistryListener l : listeners)
					l.remoteDeviceRemoved(Registry.this, gone);
			}
		});
		return true;
	}

	/** Removes a local device; this registry holds none (the app hosts none), so nothing changes. */
	public boolean removeDevice(LocalDevice device) {
		return false;
	}

	/**
	 * An announcement (search reply or NOTIFY alive) of udn with its description at location.
	 * A known device moved to another location is read again.
	 */
	public void alive(final UDN udn, final URL location, final int maxAgeSeconds, final InetAddress localAddress) {
		RemoteDevice known;
		synchronized (this) {
			known = remoteDevices.get(udn);
			if (known != null && location.equals(known.getIdentity().getDescriptorURL())) {
				expiries.put(udn, expiryFor(maxAgeSeconds));
			} else if (known == null) {
				if (!pending.add(udn))
					return;
			}
		}
		if (known != null) {
			if (location.equals(known.getIdentity().getDescriptorURL())) {
				for (RegistryListener l : listeners)
					l.remoteDeviceUpdated(this, known);
				return;
			}
			removeDevice(known);
			synchronized (this) {
				if (!pending.add(udn))
					return;
			}
		}
		upnpService.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				discover(udn, location, maxAgeSeconds, localAddress);
			}
		});
	}

	private void discover(UDN udn, URL location, int maxAgeSeconds, InetAddress localAddress) {
		RemoteDeviceIdentity identity = new RemoteDeviceIdentity(udn, maxAgeSeconds, location, localAddress);
		RemoteDevice device;
		try {
			device = DeviceDescriptorReader.read(identity);
		} catch (Exception ex) {
			log.info("Description of " + udn + " at " + location + " unreadable: " + ex);
			synchronized (this) {
				pending.remove(udn);
			}
			RemoteDevice shell = new RemoteDevice(identity);
			for (RegistryListener l : listeners)
				l.remoteDeviceDiscoveryFailed(this, shell, ex);
			return;
		}
		synchronized (this) {
			pending.remove(udn);
			if (remoteDevices.containsKey(udn))
				return;
			remoteDevices.put(udn, device);
			expiries.put(udn, expiryFor(maxAgeSeconds));
		}
		for (RegistryListener l : listeners)
			l.remoteDeviceAdded(this, device);
	}

	/** A NOTIFY byebye: the device is removed. */
	public void byebye(UDN udn) {
		RemoteDevice device = getRemoteDevice(udn);
		if (device != null)
			removeDevice(device);
	}

	/** Removes the devices whose max-age has run out. */
	public void maintenance() {
		List<RemoteDevice> expired = new ArrayList<RemoteDevice>();
		long now = System.currentTimeMillis();
		synchronized (this) {
			for (Map.Entry<UDN, Long> e : expiries.entrySet()) {
				if (e.getValue() < now)
					expired.add(remoteDevices.get(e.getKey()));
			}
		}
		for (RemoteDevice d : expired) {
			if (d != null) {
				log.info("Expired: " + d);
				removeDevice(d);
			}
		}
	}

	private static long expiryFor(int maxAgeSeconds) {
		return System.currentTimeMillis() + Math.max(1, maxAgeSeconds) * 1000L;
	}
}
