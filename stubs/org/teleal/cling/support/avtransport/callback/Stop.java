// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

/**
 * AVTransport Stop (InstanceID 0).
 */
public abstract class Stop extends ActionCallback {

	public Stop(Service service) {
		super(service, "Stop");
		setInput("InstanceID", 0);
	}

	@Override
	public void success(ActionInvocation invocation) {
	}
}
