// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.model.types;

/**
 * A service id in the upnp-org namespace, e.g. urn:upnp-org:serviceId:AVTransport.
 */
public class UDAServiceId extends ServiceId {

	public UDAServiceId(String id) {
		super("upnp-org", id);
	}
}
