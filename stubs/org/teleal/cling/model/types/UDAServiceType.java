// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.model.types;

/**
 * A service type in the schemas-upnp-org namespace, version 1, e.g.
 * urn:schemas-upnp-org:service:AVTransport:1.
 */
public class UDAServiceType extends ServiceType {

	public UDAServiceType(String type) {
		super("schemas-upnp-org", type, 1);
	}
}
