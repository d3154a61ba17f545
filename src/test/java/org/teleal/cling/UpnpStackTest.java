package org.teleal.cling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.teleal.cling.controlpoint.d;
import org.teleal.cling.model.action.c;
import org.teleal.cling.model.gena.CancelReason;
import org.teleal.cling.model.gena.a_2;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.p.b_2;
import org.teleal.cling.model.types.t;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.support.avtransport.callback.GetInfoEx;
import org.teleal.cling.transport.impl.DatagramProcessorImpl;
import org.teleal.cling.transport.impl.HttpExchange;

/**
 * Search, description, one SOAP action with outputs and one GENA event through the UPnP
 * replacement, against a tiny device on 127.0.0.5 written here.
 */
public class UpnpStackTest {

	private static final String HOST = "127.0.0.5";
	private static final String UDN = "uuid:test-renderer-0001";

	private DatagramSocket ssdp;
	private ServerSocket http;
	private UpnpService upnp;
	private final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<String>();

	@Before
	public void startDevice() throws Exception {
		ssdp = new DatagramSocket(new InetSocketAddress(HOST, 0));
		http = new ServerSocket();
		http.bind(new InetSocketAddress(HOST, 0));
		daemon(this::answerSsdp);
		daemon(this::serveHttp);
		System.setProperty("ssdp.target", HOST + ":" + ssdp.getLocalPort());
		upnp = new UpnpService(1);
	}

	@After
	public void stop() throws Exception {
		upnp.shutdown();
		ssdp.close();
		http.close();
		System.clearProperty("ssdp.target");
	}

	@Test
	public void searchDescribeActAndSubscribe() throws Exception {
		final CountDownLatch added = new CountDownLatch(1);
		final AtomicReference<RemoteDevice> found = new AtomicReference<RemoteDevice>();
		upnp.getRegistry().n(new DefaultRegistryListener() {
			@Override
			public void c(Registry registry, RemoteDevice device) {
				found.set(device);
				added.countDown();
			}
		});
		upnp.getControlPoint().d();
		assertTrue("device found", added.await(10, TimeUnit.SECONDS));
		RemoteDevice device = found.get();
		assertEquals(UDN, device.n().c().toString());
		assertTrue(device.r().toString().contains("MediaRenderer"));
		String id = device.n().toString();
		assertEquals(HOST, new URL(id.substring(id.indexOf("Descriptor") + 11)).getHost());
		Service avt = device.f(new t("AVTransport"));
		assertNotNull(avt);

		final CountDownLatch answered = new CountDownLatch(1);
		final AtomicReference<Map<String, Object>> outputs = new AtomicReference<Map<String, Object>>();
		upnp.getControlPoint().f(new GetInfoEx(avt) {
			@Override
			public void h(c invocation) {
				outputs.set(invocation.h());
				answered.countDown();
			}

			@Override
			public void d(c invocation, UpnpResponse operation, String defaultMsg) {
				answered.countDown();
			}
		});
		assertTrue(answered.await(10, TimeUnit.SECONDS));
		assertNotNull("GetInfoEx succeeded", outputs.get());
		assertEquals("PLAYING", outputs.get().get("CurrentTransportState"));
		assertEquals(185L, org.teleal.cling.model.e.c(outputs.get().get("TrackDuration").toString()));
		assertTrue(requests.take().contains("<InstanceID>0</InstanceID>"));

		final CountDownLatch evented = new CountDownLatch(1);
		final AtomicReference<String> lastChange = new AtomicReference<String>();
		d subscription = new d(avt) {
			@Override
			protected void f(a_2 s) {
			}

			@Override
			protected void g(a_2 s) {
				b_2 value = s.e().get("LastChange");
				lastChange.set(value == null ? null : value.b().toString());
				evented.countDown();
			}

			@Override
			protected void j(a_2 s, UpnpResponse response, Exception e, String msg) {
				evented.countDown();
			}

			@Override
			protected void b(a_2 s, CancelReason reason, UpnpResponse response) {
			}

			@Override
			protected void h(a_2 s, int missed) {
			}
		};
		upnp.getControlPoint().c(subscription);
		assertTrue(evented.await(10, TimeUnit.SECONDS));
		assertNotNull("event received", lastChange.get());
		assertTrue(lastChange.get().contains("<TransportState val=\"PLAYING\"/>"));
		subscription.end();
		assertTrue(requests.poll(5, TimeUnit.SECONDS).startsWith("UNSUBSCRIBE"));
	}

	@Test
	public void madeUpSearchResponseAddsTheDevice() throws Exception {
		final CountDownLatch added = new CountDownLatch(1);
		upnp.getRegistry().n(new DefaultRegistryListener() {
			@Override
			public void c(Registry registry, RemoteDevice device) {
				added.countDown();
			}
		});
		byte[] data = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: http://" + HOST + ":"
				+ http.getLocalPort() + "/description.xml\r\nUSN: " + UDN + "::urn:schemas-upnp-org:device:MediaRenderer:1"
				+ "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		upnp.getRegistry().c().d().e(new DatagramProcessorImpl()
				.read(InetAddress.getByName(HOST), new DatagramPacket(data, data.length)));
		assertTrue(added.await(10, TimeUnit.SECONDS));
		assertEquals(1, upnp.getRegistry().m().size());
	}

	private static void daemon(Runnable r) {
		Thread thread = new Thread(r);
		thread.setDaemon(true);
		thread.start();
	}

	private void answerSsdp() {
		byte[] buf = new byte[2048];
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				ssdp.receive(p);
				String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=60\r\nLOCATION: http://" + HOST + ":"
						+ http.getLocalPort() + "/description.xml\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n"
						+ "USN: " + UDN + "::urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n";
				byte[] data = reply.getBytes(StandardCharsets.UTF_8);
				ssdp.send(new DatagramPacket(data, data.length, p.getSocketAddress()));
			}
		} catch (Exception closed) {
		}
	}

	private void serveHttp() {
		try {
			while (true) {
				Socket s = http.accept();
				try {
					InputStream in = s.getInputStream();
					HttpExchange req = HttpExchange.readRequest(in);
					String line = req.requestLine;
					String body;
					String extra = "";
					if (line.startsWith("GET")) {
						body = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
								+ "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
								+ "<friendlyName>Test</friendlyName><UDN>" + UDN + "</UDN><serviceList><service>"
								+ "<serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>"
								+ "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><SCPDURL>/avt.xml</SCPDURL>"
								+ "<controlURL>/avt/control</controlURL><eventSubURL>/avt/event</eventSubURL>"
								+ "</service></serviceList></device></root>";
					} else if (line.startsWith("POST")) {
						requests.add(req.bodyText());
						body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
								+ "<s:Body><u:GetInfoExResponse xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">"
								+ "<CurrentTransportState>PLAYING</CurrentTransportState><TrackDuration>0:03:05</TrackDuration>"
								+ "</u:GetInfoExResponse></s:Body></s:Envelope>";
					} else if (line.startsWith("SUBSCRIBE")) {
						body = "";
						extra = "SID: uuid:sub-1\r\nTIMEOUT: Second-1800\r\n";
						final String callback = req.header("CALLBACK").replaceAll("[<>]", "");
						daemon(() -> notifyEvent(callback));
					} else {
						requests.add(line);
						body = "";
					}
					byte[] data = body.getBytes(StandardCharsets.UTF_8);
					OutputStream out = s.getOutputStream();
					out.write(("HTTP/1.1 200 OK\r\n" + extra + "Content-Length: " + data.length + "\r\n\r\n")
							.getBytes(StandardCharsets.UTF_8));
					out.write(data);
					out.flush();
				} finally {
					s.close();
				}
			}
		} catch (Exception closed) {
		}
	}

	private void notifyEvent(String callback) {
		try {
			String lastChange = "&lt;Event&gt;&lt;InstanceID val=\"0\"&gt;&lt;TransportState val=\"PLAYING\"/&gt;"
					+ "&lt;/InstanceID&gt;&lt;/Event&gt;";
			String body = "<?xml version=\"1.0\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">"
					+ "<e:property><LastChange>" + lastChange + "</LastChange></e:property></e:propertyset>";
			Map<String, String> headers = new LinkedHashMap<String, String>();
			headers.put("NT", "upnp:event");
			headers.put("NTS", "upnp:propchange");
			headers.put("SID", "uuid:sub-1");
			headers.put("SEQ", "0");
			HttpExchange.send("NOTIFY", new URL(callback), headers, body.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
