// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.meta.Service;

/**
 * The kind of action call that reads state from the device (the control point runs it with f(...)).
 * It behaves as b_2.
 */
public abstract class a_2 extends b_2 {

	protected a_2(Service service, String actionName) {
		super(service, actionName);
	}
}
