// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.model.message;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An SSDP message read from a datagram: its first line, headers (names in upper case) and the
 * addresses it came from and arrived at.
 */
public class IncomingDatagramMessage {

	private final String startLine;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final InetAddress sourceAddress;
	private final int sourcePort;
	private final InetAddress localAddress;

	public IncomingDatagramMessage(String startLine, InetAddress sourceAddress, int sourcePort, InetAddress localAddress) {
		this.startLine = startLine;
		this.sourceAddress = sourceAddress;
		this.sourcePort = sourcePort;
		this.localAddress = localAddress;
	}

	public String getStartLine() {
		return startLine;
	}

	/** True for a search reply (HTTP/1.1 200). */
	public boolean isResponse() {
		return startLine.startsWith("HTTP/");
	}

	public boolean isNotify() {
		return startLine.toUpperCase(Locale.ROOT).startsWith("NOTIFY");
	}

	public void putHeader(String name, String value) {
		headers.put(name.trim().toUpperCase(Locale.ROOT), value.trim());
	}

	public String getHeader(String name) {
		return headers.get(name.toUpperCase(Locale.ROOT));
	}

	public InetAddress getSourceAddress() {
		return sourceAddress;
	}

	public int getSourcePort() {
		return sourcePort;
	}

	public InetAddress getLocalAddress() {
		return localAddress;
	}

	@Override
	public String toString() {
		return "(IncomingDatagramMessage) " + startLine + " " + headers;
	}
}
