// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.support.playqueue.callback.model;

/**
 * Streaming quality levels, lowest first. Stored by ordinal, so the order is fixed.
 */
public enum EQuality {
	FLUENCY_DEFINITION,
	HIGH_DEFINITION,
	SUPER_DEFINITION
}
