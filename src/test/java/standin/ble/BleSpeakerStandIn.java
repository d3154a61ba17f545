// A stand-in for a new speaker waiting to be set up over BLE, for tests: it advertises and answers through Robolectric's Bluetooth shadows.
package standin.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.bleconfig.sdk.util.BleCommandUtil;
import com.bleconfig.sdk.util.WifiUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.speaker.StandInSpeaker;

/**
 * A speaker in setup mode, speaking the protocol of {@link BleCommandUtil}: {@link #advertise}
 * makes it advertise to each running LE scan once a second while in setup mode, and a GATT
 * connection to it gets its setup service. It answers the app's frames from its state: the
 * networks it can see (SSID to password). Once it has joined one it stops advertising and comes up
 * on the network as a stand-in speaker at its join address, and reports that address and the UUID
 * of the speaker's UDN. Replies and advertisements come on the main looper.
 */
public class BleSpeakerStandIn {

    private static final byte[] BRAND = "linkp".getBytes(StandardCharsets.US_ASCII);

    private final BluetoothDevice device;
    private final String name;
    private final int protocol;
    private final int colour;
    private final Map<String, String> networks = new LinkedHashMap<>();
    private final List<Integer> commandCodes = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String infoProtocolVersion = "1.0.2";
    private String ip = "127.0.0.2";
    private boolean reportsAddress = true;
    private StandInSpeaker speaker;
    private boolean advertising;
    private final Runnable advertisement = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (!advertising || speaker != null) {
                return;
            }
            if (scanner != null) {
                ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecordBytes()), -50, System.nanoTime());
                for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            mainHandler.postDelayed(this, 1000);
        }
    };
    private String joinedSsid;
    private String joinedPassword;
    private String countryPayload;

    /**
     * @param protocol setup protocol, 1 or 2 (advertised)
     * @param colour   colour byte of the advertisement (low nibble 4 or 5)
     */
    public BleSpeakerStandIn(String address, String name, int protocol, int colour) {
        this.device = ShadowBluetoothDevice.newInstance(address);
        this.name = name;
        this.protocol = protocol;
        this.colour = colour;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** Turns the phone's Bluetooth on (the shadow adapter). */
    public static void enableBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** A network the speaker sees, and its password. */
    public BleSpeakerStandIn withNetwork(String ssid, String password) {
        networks.put(ssid, password);
        return this;
    }

    /** The protocolVersion of its device info; above 1.0.2 the app encrypts the password. */
    public BleSpeakerStandIn withInfoProtocolVersion(String version) {
        this.infoProtocolVersion = version;
        return this;
    }

    /** The address it comes up on after joining a network. */
    public BleSpeakerStandIn withJoinResult(String ip) {
        this.ip = ip;
        return this;
    }

    /** Its protocol-2 join reply carries the result code alone, without the address and UUID it came up under. */
    public BleSpeakerStandIn withJoinReplyWithoutAddress() {
        this.reportsAddress = false;
        return this;
    }

    /** Starts advertising: each running LE scan sees it now and once a second while in setup mode. */
    public void advertise() {
        advertising = true;
        mainHandler.removeCallbacks(advertisement);
        mainHandler.post(advertisement);
    }

    /** The stand-in speaker it came up as on the network, or null before it joined one. */
    public StandInSpeaker getSpeaker() {
        return speaker;
    }

    /** Stops advertising and the speaker it came up as. */
    public void stop() {
        advertising = false;
        if (speaker != null) {
            speaker.stop();
        }
    }

    /** Flags, the complete name and the manufacturer data (company id, brand, protocol, colour). */
    public byte[] scanRecordBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        byte[] data = {0x4c, 0x50, BRAND[0], BRAND[1], BRAND[2], BRAND[3], BRAND[4], (byte) protocol, 0, (byte) colour};
        out.write(data.length + 1);
        out.write(0xff);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The codes of the frames received, in order. */
    public List<Integer> getCommandCodes() {
        return commandCodes;
    }

    public String getJoinedSsid() {
        return joinedSsid;
    }

    public String getJoinedPassword() {
        return joinedPassword;
    }

    public String getCountryPayload() {
        return countryPayload;
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(BleCommandUtil.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleCommandUtil.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BleCommandUtil.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BleCommandUtil.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        shadowGatt.setGattCallback(new Link(gatt, shadowGatt.getGattCallback(), notify));
        mainHandler.post(() -> shadowGatt.notifyConnection(device.getAddress()));
    }

    /** The app's GATT callback, with the speaker listening to what is written. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;
        private final BleCommandUtil.FrameBuffer frames = new BleCommandUtil.FrameBuffer();

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.gatt = gatt;
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] packet = characteristic.getValue() == null ? null : characteristic.getValue().clone();
            app.onCharacteristicWrite(g, characteristic, status);
            if (!BleCommandUtil.WRITE_UUID.equals(characteristic.getUuid())) {
                return;
            }
            boolean complete = frames.add(packet);
            while (complete) {
                onFrame(frames.getCode(), frames.getPayload());
                complete = frames.hasMore() && frames.add(null);
            }
        }

        private void onFrame(int code, String payload) {
            commandCodes.add(code);
            try {
                if (code == 0) {
                    reply(0, joinV1(payload));
                } else if (code == 4097) {
                    reply(4097, new JSONObject().put("commonInfo", new JSONObject()
                            .put("protocolVersion", infoProtocolVersion).put("deviceName", name)).toString());
                } else if (code == 4099) {
                    countryPayload = payload;
                    reply(4099, "{\"code\":0}");
                } else if (code == 4103) {
                    JSONArray list = new JSONArray();
                    for (String ssid : networks.keySet()) {
                        list.put(new JSONObject().put("ssid", WifiUtil.toHex(ssid)).put("auth", "WPA2PSK").put("encry", "AES"));
                    }
                    reply(4103, new JSONObject().put("aplist", list).toString());
                } else if (code == 4098) {
                    JSONObject json = new JSONObject(payload);
                    String password = json.optString("password");
                    if (Integer.parseInt(infoProtocolVersion.replace(".", "")) > 102) {
                        password = WifiUtil.decryptPassword(password);
                    }
                    reply(4098, "{\"code\":0}");
                    reply(4101, "{}");
                    int result = join(WifiUtil.decodeSsid(json.optString("ssid")), password);
                    JSONObject res = new JSONObject().put("code", result);
                    if (result == 0 && reportsAddress) {
                        res.put("IP", ip).put("UUID", uuid());
                    }
                    reply(4102, res.toString());
                }
            } catch (Exception e) {
                reply(code, "{\"code\":6}");
            }
        }

        /** "LP0.1:NETCFG:SSID:&lt;hex&gt;:PWD:&lt;hex&gt;" joins; the reply text of protocol 1. */
        private String joinV1(String payload) {
            String[] parts = payload.split(":", -1);
            if (parts.length != 6 || !"NETCFG".equals(parts[1])) {
                return "LP0.1:NETRES:ERR:CODE:06";
            }
            int result = join(WifiUtil.decodeSsid(parts[3]), WifiUtil.decodeSsid(parts[5]));
            return result == 0 ? "IP:" + ip + ":UUID:" + uuid() : String.format("LP0.1:NETRES:ERR:CODE:%02d", result);
        }

        /** 0 joined (and up on the network), 1 no such network, 4 wrong password, 7 no address. */
        private int join(String ssid, String password) {
            if (!networks.containsKey(ssid)) {
                return 1;
            }
            if (!networks.get(ssid).equals(password)) {
                return 4;
            }
            joinedSsid = ssid;
            joinedPassword = password;
            if (speaker == null) {
                try {
                    speaker = StandInSpeaker.start(ip, name, "ssid=" + ssid);
                } catch (IOException e) {
                    return 7;
                }
            }
            return 0;
        }

        /** The UUID that the speaker's UDN carries. */
        private String uuid() {
            return speaker.getUdn().substring("uuid:".length());
        }

        private void reply(int code, String payload) {
            final byte[] frame = BleCommandUtil.buildCommand(code, payload);
            mainHandler.post(() -> {
                for (int i = 0; i < frame.length; i += BleCommandUtil.PACKET_SIZE) {
                    app.onCharacteristicChanged(gatt, notify, Arrays.copyOfRange(frame, i, Math.min(frame.length, i + BleCommandUtil.PACKET_SIZE)));
                }
            });
        }
    }
}
