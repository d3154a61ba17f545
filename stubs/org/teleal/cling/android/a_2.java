// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.android;

import java.util.Observable;

/**
 * Observers of the network the UPnP stack runs on (the app registers; nothing here notifies yet).
 */
public class a_2 extends Observable {

	private static final a_2 instance = new a_2();

	public static a_2 a() {
		return instance;
	}
}
