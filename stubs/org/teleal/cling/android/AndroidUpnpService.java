// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.android;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

/**
 * What the bound AndroidUpnpServiceImpl hands out: the registry (getRegistry()) and the control point (getControlPoint()).
 */
public interface AndroidUpnpService {

	/** The registry. */
	Registry getRegistry();

	/** The control point. */
	ControlPoint getControlPoint();
}
