// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.b_2;
import org.teleal.cling.model.action.c;
import org.teleal.cling.model.meta.Service;

/**
 * Vendor AVTransport action SeekForward: steps forward in the track (in: InstanceID 0; no outputs).
 */
public abstract class SeekForward extends b_2 {

	public SeekForward(Service service) {
		super(service, "SeekForward");
		setInput("InstanceID", 0);
	}

	@Override
	public void h(c invocation) {
	}
}
