// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.transport.spi;

/**
 * A message or payload that can't be read.
 */
public class UnsupportedDataException extends RuntimeException {

	public UnsupportedDataException(String message) {
		super(message);
	}

	public UnsupportedDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
