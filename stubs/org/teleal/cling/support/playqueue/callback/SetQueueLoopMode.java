// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.model.meta.Service;

/**
 * Vendor PlayQueue action SetQueueLoopMode. In: LoopMode (the number as given). No outputs.
 */
public abstract class SetQueueLoopMode extends org.teleal.cling.controlpoint.QueryActionCallback {

	public SetQueueLoopMode(Service service, int loopMode) {
		super(service, "SetQueueLoopMode");
		setInput("LoopMode", loopMode);
	}

	@Override
	public void success(org.teleal.cling.model.action.ActionInvocation invocation) {
	}
}
