// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.transport.impl;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One HTTP/1.1 request and its reply over a plain socket (GET, POST, SUBSCRIBE, UNSUBSCRIBE),
 * with "Connection: close". Also reads a request on the server side.
 */
public class HttpExchange {

	public static final int CONNECT_TIMEOUT_MS = 5000;
	public static final int READ_TIMEOUT_MS = 10000;

	/** Status code of the reply, or the request line for a read request. */
	public int status;
	public String statusMessage = "";
	public String requestLine;
	/** Header names in upper case. */
	public final Map<String, String> headers = new LinkedHashMap<String, String>();
	public byte[] body = new byte[0];
	/** Local address of the socket the request went out on. */
	public InetAddress localAddress;

	public String header(String name) {
		return headers.get(name.toUpperCase(Locale.ROOT));
	}

	public String bodyText() {
		return new String(body, StandardCharsets.UTF_8);
	}

	/**
	 * Sends a request to url and reads the reply. Header values are sent as given; a body adds
	 * Content-Length.
	 */
	public static HttpExchange send(String method, URL url, Map<String, String> requestHeaders, byte[] requestBody)
			throws IOException {
		int port = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
		String path = url.getFile();
		if (path == null || path.length() == 0)
			path = "/";
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(url.getHost(), port), CONNECT_TIMEOUT_MS);
			socket.setSoTimeout(READ_TIMEOUT_MS);
			StringBuilder sb = new StringBuilder();
			sb.append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
			sb.append("HOST: ").append(url.getHost()).append(':').append(port).append("\r\n");
			if (requestHeaders != null) {
				for (Map.Entry<String, String> h : requestHeaders.entrySet())
					sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
			}
			if (requestBody != null)
				sb.append("Content-Length: ").append(requestBody.length).append("\r\n");
			sb.append("Connection: close\r\n\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			if (requestBody != null)
				out.write(requestBody);
			out.flush();

			HttpExchange reply = new HttpExchange();
			reply.localAddress = socket.getLocalAddress();
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String statusLine = readLine(in);
			if (statusLine == null)
				throw new IOException("No reply from " + url);
			String[] parts = statusLine.split(" ", 3);
			if (parts.length < 2 || !parts[0].startsWith("HTTP/"))
				throw new IOException("Bad status line: " + statusLine);
			reply.status = Integer.parseInt(parts[1].trim());
			reply.statusMessage = parts.length > 2 ? parts[2].trim() : "";
			reply.readHeadersAndBody(in, true);
			return reply;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** Reads a request (request line, headers, body) from a connection of a server. */
	public static HttpExchange readRequest(InputStream in) throws IOException {
		HttpExchange request = new HttpExchange();
		request.requestLine = readLine(in);
		if (request.requestLine == null)
			throw new IOException("Empty request");
		request.readHeadersAndBody(in, false);
		return request;
	}

	private void readHeadersAndBody(InputStream in, boolean untilEof) throws IOException {
		String line;
		while ((line = readLine(in)) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0)
				headers.put(line.substring(0, colon).trim().toUpperCase(Locale.ROOT), line.substring(colon + 1).trim());
		}
		String length = header("Content-Length");
		String encoding = header("Transfer-Encoding");
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (encoding != null && encoding.toLowerCase(Locale.ROOT).contains("chunked")) {
			while (true) {
				String size = readLine(in);
				if (size == null)
					break;
				int semi = size.indexOf(';');
				int n = Integer.parseInt((semi >= 0 ? size.substring(0, semi) : size).trim(), 16);
				if (n == 0) {
					while ((line = readLine(in)) != null && line.length() > 0) {
					}
					break;
				}
				copy(in, buf, n);
				readLine(in);
			}
		} else if (length != null) {
			copy(in, buf, Integer.parseInt(length.trim()));
		} else if (untilEof) {
			byte[] b = new byte[4096];
			int r;
			while ((r = in.read(b)) > 0)
				buf.write(b, 0, r);
		}
		body = buf.toByteArray();
	}

	private static void copy(InputStream in, ByteArrayOutputStream buf, int n) throws IOException {
		byte[] b = new byte[4096];
		while (n > 0) {
			int r = in.read(b, 0, Math.min(b.length, n));
			if (r < 0)
				throw new IOException("Body ends early");
			buf.write(b, 0, r);
			n -= r;
		}
	}

	/** Reads one line ending in LF (a CR before it is dropped); null at the end of the stream. */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0) {
			if (c == '\n')
				break;
			if (c != '\r')
				line.write(c);
		}
		if (c < 0 && line.size() == 0)
			return null;
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}
}
