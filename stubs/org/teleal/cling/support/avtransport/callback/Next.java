// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

/**
 * AVTransport Next (InstanceID 0).
 */
public abstract class Next extends ActionCallback {

	public Next(Service service) {
		super(service, "Next");
		setInput("InstanceID", 0);
	}

	@Override
	public void success(ActionInvocation invocation) {
	}
}
