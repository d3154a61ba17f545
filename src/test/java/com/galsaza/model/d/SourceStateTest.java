package com.galsaza.model.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SourceStateTest {

    @Test
    public void startsOnWifiInCommonVolumeMode() {
        SourceState state = new SourceState();
        assertEquals(-1, state.getSourceId());
        assertEquals(-1, state.getCurrentSourceId());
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
}
