package com.velraria.setup.util;

import static org.junit.Assert.assertEquals;

import com.android.wiimu.model.DeviceItemStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A speaker's getStatusEx answer, as the firmware upgrade reads it back after the reboot. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStatusParserTest {

    @Test
    public void readsVersionsHexFlagsAndDefaults() {
        DeviceItemStatus status = DeviceStatusParser.parse("{\"uuid\":\"uuid-1\",\"apcli0\":\"0.0.0.0\","
                + "\"ra0\":\"10.10.10.254\",\"firmware\":\"4.2.8020\",\"mcu_ver\":\"12\","
                + "\"streams_all\":\"0x7a\",\"securemode\":\"0\",\"psk\":\"secret\",\"preset_key\":0}");
        assertEquals("4.2.8020", status.getFirmware());
        assertEquals("12", status.getMcu_ver());
        assertEquals(0x7a, status.getStreamAll());
        assertEquals("0", status.getSecuremode());
        // a speaker reporting no presets gets the default six
        assertEquals(6, status.getPreset_key());

        DeviceItemStatus bare = DeviceStatusParser.parse("{\"uuid\":\"uuid-2\"}");
        assertEquals(-1, bare.getStreamAll());
        assertEquals(6, bare.getPreset_key());
        assertEquals("", bare.getFirmware());

        // an answer that is not JSON gives an empty status rather than an error
        assertEquals("", DeviceStatusParser.parse("not json").getMcu_ver());
    }
}
