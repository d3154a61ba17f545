// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.model.message;

/**
 * Status of an HTTP reply from a device.
 */
public class UpnpResponse {

	private final int statusCode;
	private final String statusMessage;

	public UpnpResponse(int statusCode, String statusMessage) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage == null ? "" : statusMessage;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	@Override
	public String toString() {
		return "(UpnpResponse) " + statusCode + " " + statusMessage;
	}
}
