// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.meta.Service;

/**
 * The kind of action call that reads state from the device (the control point runs it with executeQuery(...)).
 * It behaves as ActionCallback.
 */
public abstract class QueryActionCallback extends ActionCallback {

	protected QueryActionCallback(Service service, String actionName) {
		super(service, actionName);
	}
}
