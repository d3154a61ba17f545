// Stand-in replacement of the app's UPnP library, written from its callers.
package org.teleal.cling.transport.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteDeviceIdentity;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.ServiceType;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.model.types.ServiceId;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a device description (HTTP GET of its LOCATION) into a RemoteDevice with its services
 * and embedded devices. URLs are made absolute against URLBase, or else the LOCATION.
 */
public class DeviceDescriptorReader {

	public static RemoteDevice read(RemoteDeviceIdentity identity) throws Exception {
		URL location = identity.getDescriptorURL();
		HttpExchange reply = HttpExchange.send("GET", location, null, null);
		if (reply.status != 200)
			throw new IOException("Description GET " + location + ": " + reply.status + " " + reply.statusMessage);
		return parse(identity, reply.body);
	}

	public static RemoteDevice parse(RemoteDeviceIdentity identity, byte[] xml) throws Exception {
		Document doc = parseXml(xml);
		Element root = doc.getDocumentElement();
		URL base = identity.getDescriptorURL();
		String urlBase = text(child(root, "URLBase"));
		if (urlBase != null && urlBase.length() > 0)
			base = new URL(urlBase);
		Element device = child(root, "device");
		if (device == null)
			throw new IOException("No device element in " + identity.getDescriptorURL());
		return readDevice(identity, device, base, true);
	}

	static Document parseXml(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setExpandEntityReferences(false);
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception e) {
			// not every parser knows the feature
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(new ByteArrayInputStream(xml));
	}

	private static RemoteDevice readDevice(RemoteDeviceIdentity rootIdentity, Element device, URL base, boolean isRoot)
			throws MalformedURLException {
		String udnText = text(child(device, "UDN"));
		RemoteDeviceIdentity identity = rootIdentity;
		// The root keeps the UDN it was announced under; embedded devices get their own.
		if (!isRoot) {
			UDN udn = udnText != null && udnText.length() > 0 ? UDN.valueOf(udnText) : rootIdentity.getUdn();
			identity = new RemoteDeviceIdentity(udn, rootIdentity.getMaxAgeSeconds(), rootIdentity.getDescriptorURL(),
					rootIdentity.getDiscoveredOnLocalAddress());
		}
		List<Service> services = new ArrayList<Service>();
		Element serviceList = child(device, "serviceList");
		if (serviceList != null) {
			for (Element s : children(serviceList, "service")) {
				services.add(new Service(ServiceType.valueOf(text(child(s, "serviceType"))),
						ServiceId.valueOf(text(child(s, "serviceId"))),
						resolve(base, text(child(s, "SCPDURL"))),
						resolve(base, text(child(s, "controlURL"))),
						resolve(base, text(child(s, "eventSubURL")))));
			}
		}
		List<RemoteDevice> embedded = new ArrayList<RemoteDevice>();
		Element deviceList = child(device, "deviceList");
		if (deviceList != null) {
			for (Element d : children(deviceList, "device"))
				embedded.add(readDevice(rootIdentity, d, base, false));
		}
		return new RemoteDevice(identity, new DeviceType(text(child(device, "deviceType"))),
				text(child(device, "friendlyName")), services.toArray(new Service[0]),
				embedded.toArray(new RemoteDevice[0]));
	}

	private static URL resolve(URL base, String path) throws MalformedURLException {
		if (path == null || path.length() == 0)
			return null;
		return new URL(base, path);
	}

	static Element child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equals(localName(n)))
				return (Element) n;
		}
		return null;
	}

	static List<Element> children(Element parent, String localName) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equals(localName(n)))
				list.add((Element) n);
		}
		return list;
	}

	static String localName(Node n) {
		String name = n.getLocalName();
		if (name == null) {
			name = n.getNodeName();
			int colon = name.indexOf(':');
			if (colon >= 0)
				name = name.substring(colon + 1);
		}
		return name;
	}

	static String text(Element e) {
		return e == null ? null : e.getTextContent().trim();
	}
}
