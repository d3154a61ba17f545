package com.galsaza.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevicePropertyTest {

    /** A getStatusEx reply of a grouped speaker on a WPA2 network with an update pending. */
    private static final String STATUS_EX = "{"
            + "\"language\":\"en_us\",\"ssid\":\"Kitchen_4A2F\",\"hideSSID\":\"0\",\"firmware\":\"4.2.8020\","
            + "\"build\":\"release\",\"project\":\"Speaker_Two\",\"Release\":\"20190415\","
            + "\"uuid\":\"FF31F09E1A5A4D96B7AD2B8E\",\"MAC\":\"00:22:6C:1A:2B:3C\",\"STA_MAC\":\"00:22:6C:1A:2B:3D\","
            + "\"date\":\"2019:05:02\",\"time\":\"12:00:01\",\"netstat\":\"2\",\"essid\":\"486F6D654E6574\","
            + "\"apcli0\":\"192.168.1.23\",\"eth2\":\"0.0.0.0\",\"RSSI\":\"-58\",\"internet\":\"1\","
            + "\"securemode\":\"1\",\"auth\":\"WPA2PSK\",\"encry\":\"AES\",\"psk\":\"s3cret\",\"WifiChannel\":\"6\","
            + "\"upnp_version\":\"1005\",\"upnp_uuid\":\"uuid:FF31F09E-1A5A-4D96-B7AD-2B8E00226C1A\","
            + "\"uart_pass_port\":\"8899\",\"communication_port\":\"8819\",\"capability\":\"0x80080000\","
            + "\"streams\":\"7ffe7fbe\",\"streams_all\":\"0x7fff7fbe\",\"external\":\"0x1\",\"plm_support\":\"0x26\","
            + "\"usb\":\"0\",\"preset_key\":\"6\",\"mcu_ver\":\"37\",\"mcu_ver_new\":\"0\","
            + "\"VersionUpdate\":\"1\",\"NewVer\":\"4.2.8200\",\"DeviceName\":\"Kitchen\",\"GroupName\":\"Downstairs\","
            + "\"security\":\"https/2.0\",\"alexa_ver\":\"20180604\",\"update_check_count\":\"3\",\"ModuleColor\":\"1\"}";

    @Test
    public void fillsFieldsFromStatusReply() {
        DeviceProperty p = DeviceProperty.withJsonConvert(STATUS_EX);

        assertEquals("FF31F09E1A5A4D96B7AD2B8E", p.uuid);
        assertEquals("00:22:6C:1A:2B:3C", p.mac);
        assertEquals("Kitchen_4A2F", p.ssid);
        assertEquals("486F6D654E6574", p.essid);
        assertEquals("-58", p.rssi);
        assertEquals("Kitchen", p.DeviceName);
        assertEquals("Downstairs", p.GroupName);
        assertEquals("Speaker_Two", p.project);
        assertEquals("1005", p.upnp_version);
        assertEquals("4.2.8020", p.firmware);
        assertEquals("20190415", p.release);
        assertEquals("4.2.8200", p.NewVer);
        assertEquals("37", p.mcu_ver);
        assertEquals("https/2.0", p.security);
        assertEquals("s3cret", p.psk);
        assertEquals("6", p.WifiChannel);
        assertEquals(Integer.valueOf(8899), p.uart_pass_port);
        assertEquals(1, p.ModuleColor);
        assertEquals(2, p.netstat);
        assertEquals(3, p.update_check_count);
        assertTrue(p.isInternetAccessed());
        assertFalse(p.isBuildBackup());
        // hex masks keep their low 31 bits
        assertEquals(0x00080000, p.capability);
        assertEquals(0x7ffe7fbe, p.streams);
        assertEquals(0x7fff7fbe, p.streamAll);
        assertEquals(0x26, p.plm_support);
        assertEquals(1, p.external);
    }

    @Test
    public void keepsDefaultsForMissingKeysAndOpenNetworks() {
        DeviceProperty p = DeviceProperty.withJsonConvert(
                "{\"uuid\":\"A1\",\"securemode\":\"0\",\"psk\":\"ignored\",\"new_version\":\"4.2.9000\",\"build\":\"backup\"}");

        assertEquals("", p.psk);
        assertEquals("4.2.9000", p.NewVer);
        assertTrue(p.isBuildBackup());
        assertNull(p.uart_pass_port);
        assertEquals(-1, p.streamAll);
        assertEquals(-1, p.update_check_count);
        assertEquals(-1, p.ModuleColor);
        assertEquals("0", p.mcu_ver_new);
        assertFalse(p.isInternetAccessed());
        p.setInternet(1);
        assertTrue(p.isInternetAccessed());

        try {
            DeviceProperty.withJsonConvert("unknown command");
            fail("a reply that is no JSON must not give a status");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void hasNewVersionFollowsTheUpdateFlag() {
        assertTrue(DeviceProperty.withJsonConvert(STATUS_EX).hasNewVersion());
        assertFalse(DeviceProperty.withJsonConvert("{\"VersionUpdate\":\"0\",\"NewVer\":\"4.2.8200\"}").hasNewVersion());
        assertFalse(DeviceProperty.withJsonConvert("{\"NewVer\":\"4.2.8200\"}").hasNewVersion());
        assertFalse(new DeviceProperty().hasNewVersion());
    }
}
