// Stand-in of the vendor BLE SDK, written from its callers.
package com.bleconfig.sdk.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * The speaker's BLE setup protocol as this stand-in speaks it.
 * <ul>
 * <li>GATT: service {@link #SERVICE_UUID}; the app writes to {@link #WRITE_UUID} and the speaker
 * answers by notifications of {@link #NOTIFY_UUID} (client configuration descriptor
 * {@link #CCCD_UUID}).</li>
 * <li>Frame: command code (2 bytes, big-endian), payload length (2 bytes, big-endian), payload
 * (UTF-8 text). A frame travels in packets of at most {@link #PACKET_SIZE} bytes either way.</li>
 * <li>Protocol 2: the app sends JSON commands (4097 device info, 4099 country code, 4103 AP
 * list, 4098 SSID and password); the speaker answers each under the same code, then sends 4101
 * (joining) and 4102 ({"code":0,"IP":...,"UUID":...}, or an error code) for 4098.</li>
 * <li>Protocol 1: one frame of code 0 from {@link #buildWifiCommand}; the speaker answers with
 * code 0 and "IP:&lt;ip&gt;:UUID:&lt;uuid&gt;" or "LP0.1:NETRES:ERR:CODE:&lt;nn&gt;".</li>
 * <li>Advertisement: manufacturer data (type 0xFF) of company id (2 bytes), "linkp", the
 * protocol version (1 byte), a reserved byte and the colour byte (low nibble 4 or 5).</li>
 * </ul>
 */
public class BleCommandUtil {

    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int PACKET_SIZE = 20;
    public static final int HEADER_SIZE = 4;
    /** Offset of the protocol version in the manufacturer data, company id included. */
    public static final int PROTOCOL_VERSION_INDEX = 7;

    private BleCommandUtil() {
    }

    /** One frame: code, payload length and the payload's UTF-8 bytes. */
    public static byte[] buildCommand(int code, String payload) {
        byte[] data = (payload == null ? "" : payload).getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[HEADER_SIZE + data.length];
        frame[0] = (byte) (code >> 8);
        frame[1] = (byte) code;
        frame[2] = (byte) (data.length >> 8);
        frame[3] = (byte) data.length;
        System.arraycopy(data, 0, frame, HEADER_SIZE, data.length);
        return frame;
    }

    /** The protocol 1 frame that gives the speaker a network: SSID and password in hex. */
    public static byte[] buildWifiCommand(String ssid, String password) {
        return buildCommand(0, "LP0.1:NETCFG:SSID:" + WifiUtil.toHex(ssid) + ":PWD:" + WifiUtil.toHex(password));
    }

    /** The phone's country, e.g. "DE"; the speaker picks its Wi-Fi channels by it. */
    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /** The setup protocol version from an advertisement's manufacturer data; 1 if it has none. */
    public static int getProtocolVersion(byte[] scanRecord) {
        byte[] data = getManufacturerData(scanRecord);
        if (data == null || data.length <= PROTOCOL_VERSION_INDEX) {
            return 1;
        }
        return Math.max(1, data[PROTOCOL_VERSION_INDEX] & 0xff);
    }

    /** The value of the first type-0xFF entry of an advertisement, or null. */
    public static byte[] getManufacturerData(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        int pos = 0;
        while (pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xff;
            if (length == 0 || pos + 1 + length > scanRecord.length) {
                return null;
            }
            int type = scanRecord[pos + 1] & 0xff;
            if (type == 0xff) {
                byte[] value = new byte[length - 1];
                System.arraycopy(scanRecord, pos + 2, value, 0, length - 1);
                return value;
            }
            pos += 1 + length;
        }
        return null;
    }

    /**
     * Gathers notified packets into whole frames. {@link #add} returns true when a frame is
     * complete; {@link #getCode()} and {@link #getPayload()} then give it until the next add.
     */
    public static class FrameBuffer {

        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private int code;
        private String payload;

        public boolean add(byte[] packet) {
            if (packet != null) {
                buffer.write(packet, 0, packet.length);
            }
            byte[] data = buffer.toByteArray();
            if (data.length < HEADER_SIZE) {
                return false;
            }
            int length = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
            if (data.length < HEADER_SIZE + length) {
                return false;
            }
            code = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
            payload = new String(data, HEADER_SIZE, length, StandardCharsets.UTF_8);
            buffer.reset();
            buffer.write(data, HEADER_SIZE + length, data.length - HEADER_SIZE - length);
            return true;
        }

        /** True when bytes of a further frame are waiting. */
        public boolean hasMore() {
            return buffer.size() > 0;
        }

        public int getCode() {
            return code;
        }

        public String getPayload() {
            return payload;
        }

        public void clear() {
            buffer.reset();
        }
    }
}
