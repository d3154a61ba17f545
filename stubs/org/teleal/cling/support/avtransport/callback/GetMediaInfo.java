// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.a_2;
import org.teleal.cling.model.action.c;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.model.MediaInfo;

/**
 * AVTransport GetMediaInfo (InstanceID 0). On success the outputs are in the invocation's map and
 * i(...) receives them as a MediaInfo.
 */
public abstract class GetMediaInfo extends a_2 {

	public GetMediaInfo(Service service) {
		super(service, "GetMediaInfo");
		setInput("InstanceID", 0);
	}

	@Override
	public void h(c invocation) {
		i(invocation, new MediaInfo(invocation.h()));
	}

	/** Receives the media info of a successful call. */
	public abstract void i(c invocation, MediaInfo mediaInfo);
}
