/*
 * Callbacks from EasyLinkController: onStop comes from stopSearch and onTimeout from its private
 * onTimeout.
 */
package com.bravevan.library.smartlinkver2;

public interface OnLinkingListener {
	public void onStop();
	public void onTimeout();
}
