/*
 * Handles "IPSCAN_NOTIFY_DEVICE" broadcasts by asking the device at the given IP for its
 * properties through DeviceController. If the reply passes the project filters and reports a UPnP
 * UUID that MasterDeviceRegistry does not yet know, the device is made visible to the UPnP stack.
 * To do that, it writes a text SSDP search response and passes it to the Cling router's received
 * method as if it had arrived from the network. Accepted devices are also stored in
 * IpScanHelper.devices under their UPnP UUID. Everything after onReceive runs inside the callbacks
 * given to DeviceController.
 */
package com.galsaza.service.ipscan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.galsaza.action.DeviceController;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceProperty;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.service.ipscan.model.ScanDevice;
import com.galsaza.service.ipscan.util.IpScanHelper;

import config.AppConfig;

import java.net.DatagramPacket;
import java.net.InetAddress;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.transport.Router;
import org.teleal.cling.transport.impl.DatagramProcessorImpl;
import org.teleal.cling.transport.spi.DatagramProcessor;

public class IPScanReceiver extends BroadcastReceiver {


    // Builds an SSDP search response announcing the device as a MediaRenderer.
    private String buildResponse(ScanDevice scanDevice) {

        StringBuffer sb = new StringBuffer();
        sb.append("HTTP/1.1 200 OK\r\n");
        sb.append("CACHE-CONTROL: max-age=1800\r\n");
        // The description URL is always port 59152 on the device IP, whatever the device actually
        // serves.
        sb.append("LOCATION: http://" + scanDevice.getIp() + ":59152/description.xml\r\n");
        sb.append("SERVER: Linux/2.6.21\r\n");
        sb.append("ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n");
        // A null or empty MAC leaves the MAC header out entirely rather than sending an empty
        // value.
        if (!TextUtils.isEmpty(scanDevice.getMac())) {
            sb.append("MAC: " + scanDevice.getMac().toUpperCase()+"\r\n");
        }
        // USN is the UPnP UUID followed directly by the device type, so "uuid:abc" becomes
        // "uuid:abc::urn:schemas-upnp-org:device:MediaRenderer:1".
        sb.append("USN: " + scanDevice.getUpnpUuid() + "" + "::urn:schemas-upnp-org:device:MediaRenderer:1\r\n");
        // The empty line ends the header block, which the SSDP parser needs to see where the
        // headers stop.
        sb.append("\r\n");
        String content = sb.toString();
        return content;
    }

    /**
     * Accepts null or any string without CR or LF, so no value can start a new header line inside
     * buildResponse.
     */
    private static boolean isHeaderValue(String value) {
        return value == null || (value.indexOf('\r') < 0 && value.indexOf('\n') < 0);
    }

    /**
     * Used when the broadcast carried both an IP and a UPnP UUID, but on success the broadcast's
     * UUIDs and MAC are replaced by the values the device itself reports.
     */
    private void probeByUuid(final ScanDevice device){

        if (TextUtils.isEmpty(device.getIp())) {
            return;
        }
        DeviceController.getDevicePropertyAt(device.getIp(), true, new DeviceController.PropertyCallback() {
            @Override
            public void onSuccess(String response, DeviceProperty deviceProperty) {
                Log.i("MUZO-UI", device.getIp() + " getStatusExByEntity onSuccess content: " + response);

                // Devices whose project has one of the listed prefixes are dropped before any
                // other check.
                if (IpScanHelper.isKnownProject(deviceProperty.project)) {
                    return;
                }
                // With AppConfig.brandProductsOnly set, only projects whose name contains one of
                // the brand words get through.
                if (AppConfig.brandProductsOnly) {
                    if (!IpScanHelper.isBrandProduct(deviceProperty.project)) {
                        return;
                    }
                }

                if (!TextUtils.isEmpty(deviceProperty.upnp_uuid)) {
                    // A UUID already in the registry means the device is known, so nothing is sent
                    // again; unlike probeByIp, no "uuid" substring is required here.
                    if(MasterDeviceRegistry.getInstance().findDevice(deviceProperty.upnp_uuid)==null){
                        device.setUpnpUuid(deviceProperty.upnp_uuid);
                        device.setUuid(deviceProperty.uuid);
                        device.setMac(deviceProperty.mac);
                        notifyDeviceOnline(device);
                    }

                }
            }

            @Override
            public void onError(Throwable e) {
                Log.i("MUZO-UI", device.getIp() + " getStatusExByEntity onFailed e: " + e);
            }
        });
    }

    /**
     * Fallback for broadcasts without a UPnP UUID; an empty IP returns at once, and the device is
     * built entirely from the reply.
     */
    private void probeByIp(final String ip){
        if (TextUtils.isEmpty(ip)) {
            return;
        }
        DeviceController.getDevicePropertyAt(ip, true, new DeviceController.PropertyCallback() {
            @Override
            public void onSuccess(String response, DeviceProperty deviceProperty) {
                Log.i("MUZO-UI", ip + " getStatusExByIP onSuccess content: " + response);
                if (IpScanHelper.isKnownProject(deviceProperty.project)) {
                    return;
                }
                if (AppConfig.brandProductsOnly) {
                    if (!IpScanHelper.isBrandProduct(deviceProperty.project)) {
                        return;
                    }
                }

                if (!TextUtils.isEmpty(deviceProperty.upnp_uuid)) {
                    // The reported UUID must contain "uuid", e.g. "uuid:1234" passes while "1234"
                    // is dropped.
                    if(!deviceProperty.upnp_uuid.contains("uuid")){
                        return;
                    }
                    if(MasterDeviceRegistry.getInstance().findDevice(deviceProperty.upnp_uuid) == null){
                        ScanDevice device = new ScanDevice(ip,deviceProperty.upnp_uuid,deviceProperty.uuid,deviceProperty.mac);
                        notifyDeviceOnline(device);
                    }

                }
            }

            @Override
            public void onError(Throwable e) {
                Log.i("MUZO-UI", ip + " getStatusExByIP onFailed e: " + e);
            }
        });
    }

    // Feeds a synthesized SSDP response into the UPnP router as if the device had answered a search.
    private void notifyDeviceOnline(ScanDevice device){

        // The UPnP UUID is both the USN and the map key, so without it there is nothing to
        // announce.
        if (TextUtils.isEmpty(device.getUpnpUuid())) {
            return;
        }
        if (!isHeaderValue(device.getIp()) || !isHeaderValue(device.getMac())
                || !isHeaderValue(device.getUpnpUuid())) {
            return;
        }
        // The device is recorded before the UPnP service and router are checked, so it stays in
        // the map even if no response is injected.
        IpScanHelper.devices.put(device.getUpnpUuid(),device);

        AndroidUpnpService upnpService = WAApplication.instance.upnpService;
        if (upnpService != null) {

            Router router = upnpService.getRegistry().getUpnpService().getRouter();
            if (router == null) {
                return;
            }
            String content = buildResponse(device);
            // Uses the platform default charset; the header text is ASCII apart from whatever the
            // field values contain.
            byte[] dataBytes = content.getBytes();
            DatagramPacket response = new DatagramPacket(dataBytes, dataBytes.length);
            DatagramProcessor datagramProcessor = new DatagramProcessorImpl();

            try {
                Log.i("MUZO-UI", "makeDeviceOnline: " + device.getIp() + " " +  device.getUpnpUuid());
                // For a numeric IP string getByName parses the address; the result becomes the
                // sender of the parsed message.
                InetAddress address = InetAddress.getByName(device.getIp());
                router.received(datagramProcessor.read(address, response));
            } catch (Exception e) {
                e.printStackTrace();
            } catch (AssertionError e){
                e.printStackTrace();
            }

        }

    }



    @Override
    public void onReceive(Context context, Intent intent) {
        // Extras "uuid" hold the UPnP UUID and "statUUID" the second UUID; any other action is
        // ignored.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("IPSCAN_NOTIFY_DEVICE")) {
            String ip = intent.getStringExtra("ip");
            String upnpUuid = intent.getStringExtra("uuid");
            String uuid = intent.getStringExtra("statUUID");
            String mac  = intent.getStringExtra("mac");
            // Only when both IP and UPnP UUID are present is the UUID path taken; otherwise
            // probeByIp runs, which returns at once if the IP is empty.
            if(!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(upnpUuid)){
                ScanDevice scanDevice = new ScanDevice(ip,upnpUuid,uuid,mac);
                probeByUuid(scanDevice);
            } else {
                probeByIp(ip);
            }
        }


    }
}
