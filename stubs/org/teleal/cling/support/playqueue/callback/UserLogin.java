// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.model.meta.Service;

/**
 * Vendor PlayQueue string command, action UserLogin. In: Command (the text as given, e.g. a
 * source name or a JSON string). Out: Result (text).
 */
public abstract class UserLogin extends org.teleal.cling.controlpoint.QueryActionCallback {

	public UserLogin(Service service, String command) {
		super(service, "UserLogin");
		setInput("Command", command);
	}

	@Override
	public void success(org.teleal.cling.model.action.ActionInvocation invocation) {
	}
}
