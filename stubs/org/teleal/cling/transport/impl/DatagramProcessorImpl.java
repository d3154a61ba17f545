// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.transport.impl;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.teleal.cling.model.message.IncomingDatagramMessage;
import org.teleal.cling.transport.spi.DatagramProcessor;
import org.teleal.cling.transport.spi.UnsupportedDataException;

/**
 * Reads an SSDP datagram: a start line (M-SEARCH, NOTIFY or HTTP/1.1 200) and header lines.
 */
public class DatagramProcessorImpl implements DatagramProcessor {

	@Override
	public IncomingDatagramMessage read(InetAddress receivedOnAddress, DatagramPacket datagram)
			throws UnsupportedDataException {
		String text = new String(datagram.getData(), datagram.getOffset(), datagram.getLength(), StandardCharsets.UTF_8);
		String[] lines = text.split("\r?\n");
		if (lines.length == 0 || lines[0].trim().length() == 0)
			throw new UnsupportedDataException("Empty datagram");
		String start = lines[0].trim();
		if (!start.startsWith("HTTP/") && !start.endsWith("HTTP/1.1") && !start.endsWith("HTTP/1.0"))
			throw new UnsupportedDataException("Not an SSDP message: " + start);
		// A packet built without an address (as the IP scan does) comes from receivedOnAddress.
		InetAddress source = datagram.getAddress() != null ? datagram.getAddress() : receivedOnAddress;
		IncomingDatagramMessage msg = new IncomingDatagramMessage(start, source, datagram.getPort(), receivedOnAddress);
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i];
			if (line.trim().length() == 0)
				break;
			int colon = line.indexOf(':');
			if (colon > 0)
				msg.putHeader(line.substring(0, colon), line.substring(colon + 1));
		}
		return msg;
	}
}
