// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.model.gena;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.state.StateVariableValue;

/**
 * A subscription to a device's events: its id, timeout, the last event number and the latest value
 * of each evented variable.
 */
public class GENASubscription {

	private final Service service;
	private volatile String subscriptionId;
	private volatile int timeoutSeconds;
	private volatile long currentSequence = -1;
	private URL callbackURL;
	private final Map<String, StateVariableValue> currentValues = new LinkedHashMap<String, StateVariableValue>();

	public GENASubscription(Service service, int requestedTimeoutSeconds) {
		this.service = service;
		this.timeoutSeconds = requestedTimeoutSeconds;
	}

	public Service getService() {
		return service;
	}

	/** The subscription id (SID) the device gave; null until established. */
	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	public void setTimeoutSeconds(int timeoutSeconds) {
		this.timeoutSeconds = timeoutSeconds;
	}

	public long getCurrentSequence() {
		return currentSequence;
	}

	public void setCurrentSequence(long currentSequence) {
		this.currentSequence = currentSequence;
	}

	public URL getCallbackURL() {
		return callbackURL;
	}

	public void setCallbackURL(URL callbackURL) {
		this.callbackURL = callbackURL;
	}

	/** The latest values of the evented variables by name, from the last event received. */
	public synchronized Map<String, StateVariableValue> getCurrentValues() {
		return new LinkedHashMap<String, StateVariableValue>(currentValues);
	}

	public synchronized void setCurrentValues(Map<String, StateVariableValue> values) {
		currentValues.clear();
		currentValues.putAll(values);
	}

	@Override
	public String toString() {
		return "(Subscription) SID: " + subscriptionId + ", " + service;
	}
}
