// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.support.renderingcontrol.callback;

import org.teleal.cling.model.meta.Service;

/**
 * RenderingControl SetVolume (InstanceID 0, Channel Master, DesiredVolume as given).
 */
public abstract class SetVolume extends org.teleal.cling.controlpoint.ActionCallback {

	public SetVolume(Service service, long volume) {
		super(service, "SetVolume");
		setInput("InstanceID", 0);
		setInput("Channel", "Master");
		setInput("DesiredVolume", volume);
	}

	@Override
	public void success(org.teleal.cling.model.action.ActionInvocation invocation) {
	}
}
