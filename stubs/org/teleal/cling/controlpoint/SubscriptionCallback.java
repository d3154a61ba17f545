// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.controlpoint;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.teleal.cling.model.gena.CancelReason;
import org.teleal.cling.model.gena.GENASubscription;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.state.StateVariableValue;
import org.teleal.cling.transport.impl.HttpExchange;

/**
 * A GENA subscription to a service's events. run() SUBSCRIBEs with a callback URL on this
 * machine's listener; the device's NOTIFY requests arrive as eventReceived(...) with the new values in the
 * subscription's getCurrentValues() map. The subscription is renewed before its timeout; end() UNSUBSCRIBEs.
 */
public abstract class SubscriptionCallback implements Runnable {

	private static final Logger log = Logger.getLogger(SubscriptionCallback.class.getName());
	private static final Pattern SECONDS = Pattern.compile("Second-(\\d+)", Pattern.CASE_INSENSITIVE);

	protected final Service service;
	protected final int requestedDurationSeconds;
	private final GENASubscription subscription;
	private final Object eventLock = new Object();
	private ControlPoint controlPoint;
	private String callbackPath;
	private ScheduledFuture<?> renewal;
	private volatile boolean active;

	protected SubscriptionCallback(Service service) {
		this(service, 1800);
	}

	protected SubscriptionCallback(Service service, int requestedDurationSeconds) {
		this.service = service;
		this.requestedDurationSeconds = requestedDurationSeconds;
		this.subscription = new GENASubscription(service, requestedDurationSeconds);
	}

	public Service getService() {
		return service;
	}

	public GENASubscription getSubscription() {
		return subscription;
	}

	void setControlPoint(ControlPoint controlPoint) {
		this.controlPoint = controlPoint;
	}

	String getCallbackPath() {
		return callbackPath;
	}

	public boolean isActive() {
		return active;
	}

	@Override
	public void run() {
		URL eventURL = service == null ? null : service.getEventSubscriptionURL();
		if (eventURL == null || controlPoint == null) {
			failed(subscription, null, null, "Service has no event URL or no control point");
			return;
		}
		synchronized (eventLock) {
			UpnpResponse response = null;
			try {
				URL callbackURL = controlPoint.registerCallback(this, eventURL);
				callbackPath = callbackURL.getFile();
				subscription.setCallbackURL(callbackURL);
				Map<String, String> headers = new LinkedHashMap<String, String>();
				headers.put("CALLBACK", "<" + callbackURL + ">");
				headers.put("NT", "upnp:event");
				headers.put("TIMEOUT", "Second-" + requestedDurationSeconds);
				HttpExchange reply = HttpExchange.send("SUBSCRIBE", eventURL, headers, null);
				response = new UpnpResponse(reply.status, reply.statusMessage);
				String sid = reply.header("SID");
				if (reply.status != 200 || sid == null) {
					controlPoint.unregisterCallback(this);
					failed(subscription, response, null, "Subscription failed: " + response);
					return;
				}
				subscription.setSubscriptionId(sid.trim());
				subscription.setTimeoutSeconds(readTimeout(reply.header("TIMEOUT"), requestedDurationSeconds));
				active = true;
			} catch (IOException ex) {
				controlPoint.unregisterCallback(this);
				failed(subscription, response, ex, "Subscription failed: " + ex);
				return;
			}
			established(subscription);
			scheduleRenewal();
		}
	}

	private static int readTimeout(String header, int fallback) {
		if (header == null)
			return fallback;
		Matcher m = SECONDS.matcher(header);
		return m.find() ? Integer.parseInt(m.group(1)) : fallback;
	}

	private synchronized void scheduleRenewal() {
		int timeout = subscription.getTimeoutSeconds();
		long delayMs = timeout > 10 ? timeout * 800L : Math.max(500L, timeout * 500L);
		renewal = controlPoint.getUpnpService().getScheduler().schedule(new Runnable() {
			@Override
			public void run() {
				controlPoint.getUpnpService().getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						renew();
					}
				});
			}
		}, delayMs, TimeUnit.MILLISECONDS);
	}

	private void renew() {
		if (!active)
			return;
		UpnpResponse response = null;
		try {
			Map<String, String> headers = new LinkedHashMap<String, String>();
			headers.put("SID", subscription.getSubscriptionId());
			headers.put("TIMEOUT", "Second-" + requestedDurationSeconds);
			HttpExchange reply = HttpExchange.send("SUBSCRIBE", service.getEventSubscriptionURL(), headers, null);
			response = new UpnpResponse(reply.status, reply.statusMessage);
			if (reply.status == 200) {
				subscription.setTimeoutSeconds(readTimeout(reply.header("TIMEOUT"), requestedDurationSeconds));
				if (active)
					scheduleRenewal();
				return;
			}
		} catch (IOException ex) {
			log.fine("Renewal of " + subscription + " failed: " + ex);
		}
		cancel(CancelReason.RENEWAL_FAILED, response);
	}

	/** Ends the subscription: UNSUBSCRIBE, then ended(subscription, null, response). */
	public void end() {
		if (!stop())
			return;
		UpnpResponse response = null;
		try {
			Map<String, String> headers = new LinkedHashMap<String, String>();
			headers.put("SID", subscription.getSubscriptionId());
			HttpExchange reply = HttpExchange.send("UNSUBSCRIBE", service.getEventSubscriptionURL(), headers, null);
			response = new UpnpResponse(reply.status, reply.statusMessage);
		} catch (IOException ex) {
			log.fine("UNSUBSCRIBE of " + subscription + " failed: " + ex);
		}
		ended(subscription, null, response);
	}

	/** Ends the subscription locally (no request to the device) for the given reason. */
	void cancel(CancelReason reason, UpnpResponse response) {
		if (stop())
			ended(subscription, reason, response);
	}

	private synchronized boolean stop() {
		if (!active)
			return false;
		active = false;
		if (renewal != null)
			renewal.cancel(false);
		controlPoint.unregisterCallback(this);
		return true;
	}

	private final ArrayDeque<Object[]> pendingEvents = new ArrayDeque<Object[]>();
	private boolean draining;

	/** Queues a NOTIFY for delivery in arrival order on a worker thread. */
	void enqueueEvent(long sequence, Map<String, StateVariableValue> values) {
		synchronized (pendingEvents) {
			pendingEvents.add(new Object[] { sequence, values });
			if (draining)
				return;
			draining = true;
		}
		controlPoint.getUpnpService().getExecutor().execute(new Runnable() {
			@Override
			@SuppressWarnings("unchecked")
			public void run() {
				while (true) {
					Object[] next;
					synchronized (pendingEvents) {
						next = pendingEvents.poll();
						if (next == null) {
							draining = false;
							return;
						}
					}
					eventReceived((Long) next[0], (Map<String, StateVariableValue>) next[1]);
				}
			}
		});
	}

	/**
	 * A NOTIFY for this subscription: checks the sequence number (a gap calls eventsMissed(...) with the
	 * number missed), stores the values and calls eventReceived(...). Waits for the SUBSCRIBE reply first.
	 */
	void eventReceived(long sequence, Map<String, StateVariableValue> values) {
		synchronized (eventLock) {
			if (!active)
				return;
			long last = subscription.getCurrentSequence();
			if (last >= 0 && sequence > last + 1)
				eventsMissed(subscription, (int) (sequence - last - 1));
			subscription.setCurrentSequence(sequence);
			subscription.setCurrentValues(values);
			eventReceived(subscription);
		}
	}

	/** The subscription was established. */
	protected abstract void established(GENASubscription subscription);

	/** An event arrived; its values are in subscription.getCurrentValues(). */
	protected abstract void eventReceived(GENASubscription subscription);

	/** The subscription could not be made; responseStatus and exception may be null. */
	protected abstract void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception, String defaultMsg);

	/** The subscription ended; reason is null when the app ended it. */
	protected abstract void ended(GENASubscription subscription, CancelReason reason, UpnpResponse responseStatus);

	/** numberOfMissedEvents events were not received. */
	protected abstract void eventsMissed(GENASubscription subscription, int numberOfMissedEvents);

	@Override
	public String toString() {
		return "(SubscriptionCallback) " + service;
	}
}
