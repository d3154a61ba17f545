// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.QueryActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.model.MediaInfo;

/**
 * AVTransport GetMediaInfo (InstanceID 0). On success the outputs are in the invocation's map and
 * received(...) receives them as a MediaInfo.
 */
public abstract class GetMediaInfo extends QueryActionCallback {

	public GetMediaInfo(Service service) {
		super(service, "GetMediaInfo");
		setInput("InstanceID", 0);
	}

	@Override
	public void success(ActionInvocation invocation) {
		received(invocation, new MediaInfo(invocation.getOutputMap()));
	}

	/** Receives the media info of a successful call. */
	public abstract void received(ActionInvocation invocation, MediaInfo mediaInfo);
}
