// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.transport.spi;

import java.net.DatagramPacket;
import java.net.InetAddress;

import org.teleal.cling.model.message.IncomingDatagramMessage;

/**
 * Reads SSDP datagrams.
 */
public interface DatagramProcessor {

	/**
	 * Reads the packet's data as an SSDP message that arrived on receivedOnAddress; the packet's
	 * own address and port, when set, are its source.
	 */
	IncomingDatagramMessage read(InetAddress receivedOnAddress, DatagramPacket datagram) throws UnsupportedDataException;
}
