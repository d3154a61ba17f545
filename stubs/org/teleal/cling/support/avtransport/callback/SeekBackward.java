// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

/**
 * Vendor AVTransport action SeekBackward: steps back in the track (in: InstanceID 0; no outputs).
 */
public abstract class SeekBackward extends ActionCallback {

	public SeekBackward(Service service) {
		super(service, "SeekBackward");
		setInput("InstanceID", 0);
	}

	@Override
	public void success(ActionInvocation invocation) {
	}
}
