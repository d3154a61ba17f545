// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.transport;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.teleal.cling.UpnpService;
import org.teleal.cling.model.message.IncomingDatagramMessage;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.transport.impl.DatagramProcessorImpl;
import org.teleal.cling.transport.spi.DatagramProcessor;

/**
 * The router: sends SSDP searches from one ephemeral UDP socket to the targets of the system
 * property ssdp.target (comma-separated host:port; default 239.255.255.250:1900), reads the
 * unicast replies on a daemon thread, and hands every received SSDP message (received(...)) to the
 * registry.
 */
public class Router {

	private static final Logger log = Logger.getLogger(Router.class.getName());

	public static final String TARGET_PROPERTY = "ssdp.target";
	public static final String DEFAULT_TARGET = "239.255.255.250:1900";
	private static final Pattern MAX_AGE = Pattern.compile("max-age\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

	private final UpnpService upnpService;
	private final DatagramProcessor datagramProcessor = new DatagramProcessorImpl();
	private MulticastSocket socket;
	private Thread receiver;
	private volatile boolean running = true;

	public Router(UpnpService upnpService) {
		this.upnpService = upnpService;
	}

	/** The search targets from the ssdp.target property; unreadable entries are skipped. */
	public static List<InetSocketAddress> getSearchTargets() {
		String value = System.getProperty(TARGET_PROPERTY);
		if (value == null || value.trim().length() == 0)
			value = DEFAULT_TARGET;
		List<InetSocketAddress> targets = new ArrayList<InetSocketAddress>();
		for (String entry : value.split(",")) {
			String e = entry.trim();
			int colon = e.lastIndexOf(':');
			if (e.length() == 0)
				continue;
			try {
				String host = colon > 0 ? e.substring(0, colon) : e;
				int port = colon > 0 ? Integer.parseInt(e.substring(colon + 1).trim()) : 1900;
				targets.add(new InetSocketAddress(host, port));
			} catch (NumberFormatException ex) {
				log.warning("Bad ssdp.target entry: " + e);
			}
		}
		return targets;
	}

	/** Sends an M-SEARCH for searchTarget (e.g. ssdp:all) to every target. */
	public void search(String searchTarget, int mx) {
		MulticastSocket s;
		try {
			s = openSocket();
		} catch (IOException ex) {
			log.log(Level.WARNING, "Can't open the SSDP socket", ex);
			return;
		}
		for (InetSocketAddress target : getSearchTargets()) {
			String msg = "M-SEARCH * HTTP/1.1\r\n"
					+ "HOST: " + target.getHostString() + ":" + target.getPort() + "\r\n"
					+ "MAN: \"ssdp:discover\"\r\n"
					+ "MX: " + mx + "\r\n"
					+ "ST: " + searchTarget + "\r\n\r\n";
			byte[] data = msg.getBytes(StandardCharsets.UTF_8);
			try {
				s.send(new DatagramPacket(data, data.length, target));
			} catch (IOException ex) {
				log.fine("M-SEARCH to " + target + " failed: " + ex);
			}
		}
	}

	private synchronized MulticastSocket openSocket() throws IOException {
		if (!running)
			throw new SocketException("Router is shut down");
		if (socket == null) {
			socket = new MulticastSocket(0);
			socket.setTimeToLive(4);
			final MulticastSocket s = socket;
			receiver = new Thread(new Runnable() {
				@Override
				public void run() {
					receive(s);
				}
			}, "ssdp-receiver");
			receiver.setDaemon(true);
			receiver.start();
		}
		return socket;
	}

	private void receive(MulticastSocket s) {
		byte[] buf = new byte[8192];
		while (running && !s.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				s.receive(packet);
				received(datagramProcessor.read(s.getLocalAddress(), packet));
			} catch (IOException ex) {
				if (running && !s.isClosed())
					log.fine("SSDP receive failed: " + ex);
			} catch (RuntimeException ex) {
				log.fine("SSDP message skipped: " + ex);
			}
		}
	}

	/**
	 * Received: a search reply or a NOTIFY ssdp:alive with LOCATION and USN announces a device;
	 * a NOTIFY ssdp:byebye removes it. Other messages are ignored.
	 */
	public void received(IncomingDatagramMessage msg) {
		if (msg == null)
			return;
		String usn = msg.getHeader("USN");
		if (usn == null || usn.trim().length() == 0)
			return;
		UDN udn = UDN.valueOf(usn);
		String nts = msg.getHeader("NTS");
		if (msg.isNotify() && nts != null && nts.toLowerCase(Locale.ROOT).contains("byebye")) {
			upnpService.getRegistry().byebye(udn);
			return;
		}
		if (!msg.isResponse() && !msg.isNotify())
			return;
		String location = msg.getHeader("LOCATION");
		if (location == null)
			return;
		int maxAge = 1800;
		String cacheControl = msg.getHeader("CACHE-CONTROL");
		if (cacheControl != null) {
			Matcher m = MAX_AGE.matcher(cacheControl);
			if (m.find())
				maxAge = Integer.parseInt(m.group(1));
		}
		try {
			upnpService.getRegistry().alive(udn, new URL(location.trim()), maxAge, msg.getLocalAddress());
		} catch (IOException ex) {
			log.fine("Bad LOCATION " + location + ": " + ex);
		}
	}

	public synchronized void shutdown() {
		running = false;
		if (socket != null)
			socket.close();
		socket = null;
	}
}
