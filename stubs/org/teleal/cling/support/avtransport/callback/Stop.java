// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.b_2;
import org.teleal.cling.model.action.c;
import org.teleal.cling.model.meta.Service;

/**
 * AVTransport Stop (InstanceID 0).
 */
public abstract class Stop extends b_2 {

	public Stop(Service service) {
		super(service, "Stop");
		setInput("InstanceID", 0);
	}

	@Override
	public void h(c invocation) {
	}
}
