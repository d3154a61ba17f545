// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.transport.impl;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.teleal.cling.model.action.ActionInvocation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a SOAP action request and reads its reply.
 */
public class SoapActionProcessor {

	/** A SOAP fault (UPnPError) from the device. */
	public static class Fault extends Exception {
		public final int errorCode;
		public final String errorDescription;

		public Fault(int errorCode, String errorDescription) {
			super("Error: " + errorCode + " " + errorDescription);
			this.errorCode = errorCode;
			this.errorDescription = errorDescription;
		}
	}

	public static String soapAction(ActionInvocation invocation) {
		return "\"" + invocation.getService().getServiceType() + "#" + invocation.getActionName() + "\"";
	}

	public static byte[] envelope(ActionInvocation invocation) {
		String type = invocation.getService().getServiceType().toString();
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		sb.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" ");
		sb.append("s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
		sb.append("<u:").append(invocation.getActionName()).append(" xmlns:u=\"").append(escape(type)).append("\">");
		for (Map.Entry<String, Object> arg : invocation.getInput().entrySet()) {
			sb.append('<').append(arg.getKey()).append('>');
			sb.append(escape(String.valueOf(arg.getValue())));
			sb.append("</").append(arg.getKey()).append('>');
		}
		sb.append("</u:").append(invocation.getActionName()).append("></s:Body></s:Envelope>");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Reads the reply body: a Fault is thrown, else the child elements of the &lt;Action&gt;Response
	 * element go into the invocation's output map.
	 */
	public static void readResponse(ActionInvocation invocation, byte[] body) throws Exception {
		Document doc = DeviceDescriptorReader.parseXml(body);
		Element envelope = doc.getDocumentElement();
		Element soapBody = DeviceDescriptorReader.child(envelope, "Body");
		if (soapBody == null)
			throw new IllegalArgumentException("No SOAP Body in the reply");
		Element fault = DeviceDescriptorReader.child(soapBody, "Fault");
		if (fault != null)
			throw readFault(fault);
		Element response = null;
		for (Node n = soapBody.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				response = (Element) n;
				break;
			}
		}
		if (response == null)
			throw new IllegalArgumentException("No action response in the reply");
		for (Node n = response.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				invocation.getOutputMap().put(DeviceDescriptorReader.localName(n), n.getTextContent());
		}
	}

	private static Fault readFault(Element fault) {
		int code = 0;
		String description = "";
		Element detail = DeviceDescriptorReader.child(fault, "detail");
		Element error = detail != null ? DeviceDescriptorReader.child(detail, "UPnPError") : null;
		if (error != null) {
			try {
				code = Integer.parseInt(DeviceDescriptorReader.text(DeviceDescriptorReader.child(error, "errorCode")));
			} catch (RuntimeException e) {
			}
			String d = DeviceDescriptorReader.text(DeviceDescriptorReader.child(error, "errorDescription"));
			if (d != null)
				description = d;
		} else {
			String d = DeviceDescriptorReader.text(DeviceDescriptorReader.child(fault, "faultstring"));
			if (d != null)
				description = d;
		}
		return new Fault(code, description);
	}

	public static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
