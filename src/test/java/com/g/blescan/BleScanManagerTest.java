package com.g.blescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.bleconfig.sdk.model.BleDevice;
import com.galsaza.view.pagesmsccontent.easylink.ble.model.BleConfigFrame;
import com.lp.ble.manager.LpBleServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.ble.BleSpeakerStandIn;

/** The home screen's BLE scan finds a speaker in setup mode and tells its listener. */
@RunWith(RobolectricTestRunner.class)
public class BleScanManagerTest {

    @Test
    public void scanReportsAnAdvertisedSpeakerAndSkipsOtherDevices() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BleSpeakerStandIn.enableBluetooth();
        BleSpeakerStandIn speaker = new BleSpeakerStandIn("00:22:6C:00:00:01", "Speaker 1", 2, 0x35);
        speaker.advertise();
        new OtherDevice().advertise();
        LpBleServiceManager.getInstance().initialize(app); // as the application starts it
        assertTrue(LpBleServiceManager.getInstance().isReady());

        List<BleDevice> found = new ArrayList<>();
        BleScanListener listener = new BleScanListener() {
            @Override
            public void onDevicesUpdated() {
            }

            @Override
            public void onDeviceFound(BleDevice device) {
                found.add(device);
            }
        };
        BleScanManager.INSTANCE.addListener(listener); // as the home screen's onResume does
        try {
            BleScanManager.INSTANCE.startScan();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(1, found.size());
            assertEquals("Speaker 1", found.get(0).getBluetoothDevice().getName());
            BleConfigFrame frame = BleScanManager.INSTANCE.getBackupDevices().get("00:22:6C:00:00:01");
            assertEquals(1, frame.mode);
            assertTrue(frame.getConnection().isV2Protocol());
            assertFalse(BleScanManager.INSTANCE.getBackupDevices().containsKey("00:11:22:33:44:55"));
        } finally {
            BleScanManager.INSTANCE.removeListener(listener);
            BleScanManager.INSTANCE.stopScan();
        }
    }

    /** A named device whose advertisement lacks the speaker's brand. */
    private static class OtherDevice extends BleSpeakerStandIn {
        OtherDevice() {
            super("00:11:22:33:44:55", "Headphones", 2, 0x35);
        }

        @Override
        public byte[] scanRecordBytes() {
            return new byte[]{2, 0x01, 0x06, 5, (byte) 0xff, 0x4c, 0x00, 'x', 'y'};
        }
    }
}
