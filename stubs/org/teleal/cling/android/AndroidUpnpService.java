// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.android;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

/**
 * What the bound AndroidUpnpServiceImpl hands out: the registry (b()) and the control point (c()).
 */
public interface AndroidUpnpService {

	/** The registry. */
	Registry b();

	/** The control point. */
	ControlPoint c();
}
