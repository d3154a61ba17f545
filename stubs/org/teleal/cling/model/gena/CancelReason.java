// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.model.gena;

/**
 * Why a subscription ended without the app ending it.
 */
public enum CancelReason {
	RENEWAL_FAILED,
	DEVICE_WAS_REMOVED,
	EXPIRED
}
