// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.transport.impl;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import org.teleal.cling.model.state.StateVariableValue;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A small HTTP listener on one local address that takes the devices' GENA NOTIFY requests and
 * passes them to a handler, which gives the status to answer.
 */
public class GenaServer {

	private static final Logger log = Logger.getLogger(GenaServer.class.getName());

	/** Handles one NOTIFY; returns the HTTP status to answer (200, 412, ...). */
	public interface Handler {
		int notify(String path, HttpExchange request);
	}

	private final ServerSocket serverSocket;
	private final Handler handler;
	private final Executor executor;
	private volatile boolean running = true;

	public GenaServer(InetAddress bindAddress, Handler handler, Executor executor) throws IOException {
		this.handler = handler;
		this.executor = executor;
		serverSocket = new ServerSocket();
		serverSocket.bind(new InetSocketAddress(bindAddress, 0));
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, "gena-listener-" + serverSocket.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	public InetAddress getAddress() {
		return serverSocket.getInetAddress();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	private void acceptLoop() {
		while (running) {
			try {
				final Socket socket = serverSocket.accept();
				executor.execute(new Runnable() {
					@Override
					public void run() {
						handle(socket);
					}
				});
			} catch (IOException e) {
				if (running)
					log.fine("GENA accept failed: " + e);
			}
		}
	}

	private void handle(Socket socket) {
		try {
			socket.setSoTimeout(HttpExchange.READ_TIMEOUT_MS);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			HttpExchange request = HttpExchange.readRequest(in);
			String[] parts = request.requestLine.split(" ");
			int status;
			if (parts.length < 2 || !parts[0].equalsIgnoreCase("NOTIFY"))
				status = 405;
			else
				status = handler.notify(parts[1], request);
			String reply = "HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Error") + "\r\n"
					+ "Content-Length: 0\r\nConnection: close\r\n\r\n";
			OutputStream out = socket.getOutputStream();
			out.write(reply.getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (Exception e) {
			log.fine("GENA request failed: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** Reads an e:propertyset into variable name → value (text, XML unescaped). */
	public static Map<String, StateVariableValue> readPropertySet(byte[] body) throws Exception {
		Map<String, StateVariableValue> values = new LinkedHashMap<String, StateVariableValue>();
		Document doc = DeviceDescriptorReader.parseXml(body);
		for (Element property : DeviceDescriptorReader.children(doc.getDocumentElement(), "property")) {
			for (Node n = property.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					String name = DeviceDescriptorReader.localName(n);
					values.put(name, new StateVariableValue(name, n.getTextContent()));
				}
			}
		}
		return values;
	}

	public void stop() {
		running = false;
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
	}
}
