// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

/**
 * AVTransport Seek to a position "H:MM:SS" (InstanceID 0, Unit REL_TIME, Target the position as given).
 */
public abstract class Seek extends ActionCallback {

	public Seek(Service service, String position) {
		super(service, "Seek");
		setInput("InstanceID", 0);
		setInput("Unit", "REL_TIME");
		setInput("Target", position);
	}

	@Override
	public void success(ActionInvocation invocation) {
	}
}
