// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.c.a.a;

import org.teleal.cling.model.meta.Service;

/**
 * Vendor PlayQueue string command, action UserLogin. In: Command (the text as given, e.g. a
 * source name or a JSON string). Out: Result (text).
 */
public abstract class a_2 extends org.teleal.cling.controlpoint.a_2 {

	public a_2(Service service, String command) {
		super(service, "UserLogin");
		setInput("Command", command);
	}

	@Override
	public void h(org.teleal.cling.model.action.c invocation) {
	}
}
