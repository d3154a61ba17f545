// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.QueryActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

/**
 * Vendor AVTransport action GetInfoEx: the player state in one call. In: InstanceID 0. Out:
 * CurrentTransportState, TrackDuration, TrackMetaData, TrackURI, RelTime, LoopMode, CurrentVolume,
 * CurrentChannel, SlaveList, TrackSource, and where the device has them TimeStamp, SubNum,
 * PlayMedium, InternetAccess, BatteryFlag, BatteryPercent, VerUpdateFlag.
 */
public abstract class GetInfoEx extends QueryActionCallback {

	public GetInfoEx(Service service) {
		super(service, "GetInfoEx");
		setInput("InstanceID", 0);
	}

	@Override
	public void success(ActionInvocation invocation) {
	}
}
