// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.support.renderingcontrol.callback;

import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

/**
 * Vendor RenderingControl action SetChannel: the speaker's output channel. In: InstanceID 0,
 * Channel (the number as given: 0 stereo, 1 left, 2 right). No outputs.
 */
public abstract class SetChannel extends org.teleal.cling.controlpoint.ActionCallback {

	public SetChannel(Service service, int channel) {
		super(service, "SetChannel");
		setInput("InstanceID", 0);
		setInput("Channel", channel);
	}

	@Override
	public void success(ActionInvocation invocation) {
	}
}
