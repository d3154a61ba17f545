package com.galsaza.model.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galsaza.model.menuslide.MenuSlideManager;

import org.junit.Test;

public class SourceStateTest {

    @Test
    public void startsOnWifiInCommonVolumeMode() {
        SourceState state = new SourceState();
        assertEquals(-1, state.getSourceId());
        assertFalse(state.isGroupVolumeMode());
        assertFalse(state.isSlaveOpenMode());
    }

    @Test
    public void deviceReportsChangeTheSource() {
        SourceState state = new SourceState();
        state.setSourceId(2);
        assertEquals(2, state.getSourceId());
        state.setSourceId(5);
        assertEquals(5, state.getSourceType());
        assertEquals(5, state.getPlayType());
    }

    @Test
    public void localChoiceOutlivesTheNextDeviceReport() {
        SourceState state = new SourceState();
        state.setSourceIdByLocal(1);
        // the report that may still carry the old source is skipped once
        state.setSourceId(-1);
        assertEquals(1, state.getSourceId());
        state.setSourceId(2);
        assertEquals(2, state.getSourceId());
    }

    @Test
    public void sourceNamesMapToIdsIgnoringCase() {
        assertEquals(1, SourceUtils.sourceNameToId("line-in"));
        assertEquals(2, SourceUtils.sourceNameToId("Bluetooth"));
        assertEquals(5, SourceUtils.sourceNameToId("RCA"));
        assertEquals(4, SourceUtils.sourceNameToId("optical"));
        assertEquals(3, SourceUtils.sourceNameToId("external_usb"));
        assertEquals(9999, SourceUtils.sourceNameToId("songlist-local"));
        // an unknown or missing name is Wi-Fi, whatever source the slide model holds
        SourceState slide = MenuSlideManager.getInstance().getSlideModel();
        slide.setSourceIdByLocal(2);
        try {
            assertEquals(-1, SourceUtils.sourceNameToId("SONGLIST-NETWORK"));
            assertEquals(-1, SourceUtils.sourceNameToId(null));
        } finally {
            slide.setSourceIdByLocal(-1);
            slide.setSourceId(-1);
        }
    }

    @Test
    public void capabilityBitGatesPlmBits() {
        assertEquals(31, SourceUtils.parseHexMask("0x1F"));
        assertEquals(0x7ffffffeL, SourceUtils.parseHexMask("zz"));
        StreamFlags withPlm = new StreamFlags(1 << 19, 0x26, 0);
        assertTrue(SourceUtils.hasPlmBit(withPlm, 1));
        assertTrue(SourceUtils.hasPlmBit(withPlm, 5));
        assertFalse(SourceUtils.hasPlmBit(withPlm, 3));
        assertFalse(SourceUtils.hasPlmBit(new StreamFlags(0, 0x26, 0), 1));
        assertFalse(SourceUtils.hasPlmBit(new StreamFlags(1 << 19, -1, 0), 1));
        assertTrue(SourceUtils.hasStreamBit(new StreamFlags(0, 0, 1 << 22), 22));
        assertFalse(SourceUtils.hasStreamBit(new StreamFlags(0, 0, -1), 32));
    }
}
