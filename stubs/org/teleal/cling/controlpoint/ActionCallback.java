// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.controlpoint;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.transport.impl.HttpExchange;
import org.teleal.cling.transport.impl.SoapActionProcessor;

/**
 * An action call on a service: run() POSTs the SOAP request built from the action name and the
 * input arguments to the service's control URL. On success the output arguments are in the
 * invocation's output map (getOutputMap() on it) and success(invocation) is called; a fault, an HTTP error or an
 * IO error calls failure(invocation, response, message), response being null when nothing came back.
 */
public abstract class ActionCallback implements Runnable {

	private static final Logger log = Logger.getLogger(ActionCallback.class.getName());

	protected final ActionInvocation actionInvocation;
	private ControlPoint controlPoint;

	protected ActionCallback(Service service, String actionName) {
		this.actionInvocation = new ActionInvocation(service, actionName);
	}

	/** Adds an input argument; arguments go out in the order they were added. */
	protected void setInput(String name, Object value) {
		actionInvocation.getInput().put(name, value == null ? "" : String.valueOf(value));
	}

	public ActionInvocation getActionInvocation() {
		return actionInvocation;
	}

	public ControlPoint getControlPoint() {
		return controlPoint;
	}

	void setControlPoint(ControlPoint controlPoint) {
		this.controlPoint = controlPoint;
	}

	@Override
	public void run() {
		ActionInvocation invocation = actionInvocation;
		Service service = invocation.getService();
		URL controlURL = service == null ? null : service.getControlURL();
		if (controlURL == null) {
			failure(invocation, null, "No control URL for " + invocation.getActionName());
			return;
		}
		UpnpResponse response = null;
		String failure = null;
		try {
			Map<String, String> headers = new LinkedHashMap<String, String>();
			headers.put("Content-Type", "text/xml; charset=\"utf-8\"");
			headers.put("SOAPACTION", SoapActionProcessor.soapAction(invocation));
			HttpExchange reply = HttpExchange.send("POST", controlURL, headers, SoapActionProcessor.envelope(invocation));
			response = new UpnpResponse(reply.status, reply.statusMessage);
			if (reply.body.length > 0 && (reply.status == 200 || reply.status == 500)) {
				SoapActionProcessor.readResponse(invocation, reply.body);
				if (reply.status != 200)
					failure = "Error: " + response;
			} else if (reply.status != 200) {
				failure = "Error: " + response;
			}
		} catch (SoapActionProcessor.Fault fault) {
			failure = fault.getMessage();
		} catch (Exception ex) {
			failure = "Connection error or no response received: " + ex;
		}
		if (failure != null) {
			log.fine(invocation.getActionName() + " failed: " + failure);
			failure(invocation, response, failure);
		} else {
			success(invocation);
		}
	}

	/** Called with the answered invocation on success. */
	public abstract void success(ActionInvocation invocation);

	/** Called on failure; operation is null when no HTTP reply came back. */
	public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

	@Override
	public String toString() {
		return "(ActionCallback) " + actionInvocation;
	}
}
