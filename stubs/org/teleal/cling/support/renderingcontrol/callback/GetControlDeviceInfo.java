// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.support.renderingcontrol.callback;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

/**
 * Vendor RenderingControl action GetControlDeviceInfo: the device's multiroom role and status.
 * In: InstanceID 0. Out: MultiType ("1"/"0"), SlaveMask, SlaveList (JSON), Status (the
 * getStatusEx JSON), and whatever else the device sends. The UDN passed in names the device the
 * call is for (logging only).
 */
public abstract class GetControlDeviceInfo extends org.teleal.cling.controlpoint.QueryActionCallback {

	private final String udn;

	public GetControlDeviceInfo(Service service, String udn) {
		super(service, "GetControlDeviceInfo");
		this.udn = udn;
		setInput("InstanceID", 0);
	}

	public String getUdn() {
		return udn;
	}

	@Override
	public void success(ActionInvocation invocation) {
	}
}
