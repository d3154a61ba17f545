// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

/**
 * AVTransport Play (InstanceID 0, Speed 1).
 */
public abstract class Play extends ActionCallback {

	public Play(Service service) {
		super(service, "Play");
		setInput("InstanceID", 0);
		setInput("Speed", "1");
	}

	@Override
	public void success(ActionInvocation invocation) {
	}
}
