// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.controlpoint;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.teleal.cling.UpnpService;
import org.teleal.cling.model.gena.CancelReason;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.transport.impl.GenaServer;
import org.teleal.cling.transport.impl.HttpExchange;

/**
 * The control point: searches (search()), runs action calls (execute(...), executeQuery(...)) and subscriptions
 * (execute(...)) on the service's daemon threads, and serves the GENA callbacks of its subscriptions.
 */
public class ControlPoint implements GenaServer.Handler {

	private static final Logger log = Logger.getLogger(ControlPoint.class.getName());

	public static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";

	private final UpnpService upnpService;
	private final Map<InetAddress, GenaServer> genaServers = new HashMap<InetAddress, GenaServer>();
	private final Map<String, SubscriptionCallback> subscriptions = new HashMap<String, SubscriptionCallback>();
	private final AtomicInteger nextPath = new AtomicInteger();

	public ControlPoint(UpnpService upnpService) {
		this.upnpService = upnpService;
	}

	public UpnpService getUpnpService() {
		return upnpService;
	}

	/** Search: M-SEARCH for MediaRenderer devices and for ssdp:all to every target. */
	public void search() {
		upnpService.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				upnpService.getRouter().search(MEDIA_RENDERER, 3);
				upnpService.getRouter().search("ssdp:all", 3);
			}
		});
	}

	/** Runs a subscription. */
	public void execute(SubscriptionCallback callback) {
		callback.setControlPoint(this);
		upnpService.getExecutor().execute(callback);
	}

	/** Runs an action call. */
	public void execute(ActionCallback callback) {
		callback.setControlPoint(this);
		upnpService.getExecutor().execute(callback);
	}

	/** Runs an action call that reads state. */
	public void executeQuery(QueryActionCallback callback) {
		execute(callback);
	}

	/**
	 * Makes sure a GENA listener runs on the local address that reaches the event URL's host
	 * (the loopback address for a loopback device) and returns a callback URL on it for this subscription.
	 */
	URL registerCallback(SubscriptionCallback callback, URL eventURL) throws IOException {
		InetAddress local = localAddressFor(eventURL);
		GenaServer server;
		synchronized (this) {
			server = genaServers.get(local);
			if (server == null) {
				server = new GenaServer(local, this, upnpService.getExecutor());
				genaServers.put(local, server);
			}
			String path = "/gena/" + nextPath.incrementAndGet();
			subscriptions.put(path, callback);
			return new URL("http", local.getHostAddress(), server.getPort(), path);
		}
	}

	synchronized void unregisterCallback(SubscriptionCallback callback) {
		if (callback.getCallbackPath() != null)
			subscriptions.remove(callback.getCallbackPath());
	}

	static InetAddress localAddressFor(URL url) throws IOException {
		InetAddress remote = InetAddress.getByName(url.getHost());
		if (remote.isLoopbackAddress())
			return InetAddress.getLoopbackAddress();
		DatagramSocket probe = new DatagramSocket();
		try {
			probe.connect(remote, url.getPort() > 0 ? url.getPort() : 80);
			InetAddress local = probe.getLocalAddress();
			if (local == null || local.isAnyLocalAddress())
				throw new IOException("No local address reaches " + remote);
			return local;
		} finally {
			probe.close();
		}
	}

	/** A NOTIFY from a device: 200 when it belongs to a live subscription, else 412. */
	@Override
	public int notify(String path, HttpExchange request) {
		SubscriptionCallback callback;
		synchronized (this) {
			callback = subscriptions.get(path);
		}
		String sid = request.header("SID");
		if (callback == null || sid == null)
			return 412;
		String known = callback.getSubscription().getSubscriptionId();
		if (known != null && !known.equals(sid.trim()))
			return 412;
		long seq;
		Map<String, org.teleal.cling.model.state.StateVariableValue> values;
		try {
			String seqHeader = request.header("SEQ");
			seq = seqHeader == null ? 0 : Long.parseLong(seqHeader.trim());
			values = GenaServer.readPropertySet(request.body);
		} catch (Exception ex) {
			log.fine("Bad NOTIFY: " + ex);
			return 400;
		}
		callback.enqueueEvent(seq, values);
		return 200;
	}

	/** Ends, without a request, the subscriptions to services of a device that went away. */
	public void deviceRemoved(RemoteDevice device) {
		List<SubscriptionCallback> ended = new ArrayList<SubscriptionCallback>();
		synchronized (this) {
			for (SubscriptionCallback callback : subscriptions.values()) {
				Device owner = callback.getService().getDevice();
				if (owner != null && owner.getRoot().equals(device))
					ended.add(callback);
			}
		}
		for (SubscriptionCallback callback : ended)
			callback.cancel(CancelReason.DEVICE_WAS_REMOVED, null);
	}

	/** Ends every subscription (UNSUBSCRIBE) and stops the listeners. */
	public void shutdown() {
		List<SubscriptionCallback> all;
		synchronized (this) {
			all = new ArrayList<SubscriptionCallback>(subscriptions.values());
		}
		for (SubscriptionCallback callback : all)
			callback.end();
		synchronized (this) {
			for (GenaServer s : genaServers.values())
				s.stop();
			genaServers.clear();
		}
	}
}
