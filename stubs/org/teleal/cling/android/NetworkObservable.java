// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.android;

import java.util.Observable;

/**
 * Observers of the network the UPnP stack runs on (the app registers; nothing here notifies yet).
 */
public class NetworkObservable extends Observable {

	private static final NetworkObservable instance = new NetworkObservable();

	public static NetworkObservable getInstance() {
		return instance;
	}
}
