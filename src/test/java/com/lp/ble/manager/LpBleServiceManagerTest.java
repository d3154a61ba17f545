package com.lp.ble.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.bleconfig.sdk.model.BleDevice;
import com.bleconfig.sdk.util.BleCommandUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ble.BleSpeakerStandIn;

/** Connecting to a speaker over BLE and giving it the phone's network, as the setup screens do. */
@RunWith(RobolectricTestRunner.class)
public class LpBleServiceManagerTest {

    private final List<String> events = new ArrayList<>();
    private BleSpeakerStandIn speaker;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BleSpeakerStandIn.enableBluetooth();
        LpBleServiceManager.getInstance().initialize(app);
    }

    @After
    public void tearDown() {
        LpBleServiceManager.getInstance().release();
        speaker.stop();
    }

    @Test
    public void protocol2SpeakerJoinsWithTheEncryptedPassword() throws Exception {
        speaker = new BleSpeakerStandIn("00:22:6C:00:00:02", "Speaker 2", 2, 0x34)
                .withNetwork("Other", "x").withNetwork("Home", "secret pw").withInfoProtocolVersion("1.0.3")
                .withJoinResult("127.0.0.42");
        connect(speaker);
        LpBleServiceManager.getInstance().connectAp("Home", "secret pw", "", "", listener());
        idle();

        assertEquals(Arrays.asList(4097, 4099, 4103, 4098), speaker.getCommandCodes());
        assertEquals("Home", speaker.getJoinedSsid());
        assertEquals("secret pw", speaker.getJoinedPassword());
        assertEquals(BleCommandUtil.getCountryCode(), new JSONObject(speaker.getCountryPayload()).getString("code"));
        assertEquals(3, events.size());
        assertEquals("LP_CONNECT_AP_START", events.get(1));
        JSONObject result = new JSONObject(events.get(2).substring("LP_CONNECT_AP_SUCCESS ".length()));
        assertEquals("127.0.0.42", result.getString("IP"));
        assertEquals(speaker.getSpeaker().getUdn(), "uuid:" + result.getString("UUID"));
    }

    @Test
    public void protocol1SpeakerRepliesWithAddressOrError() throws Exception {
        speaker = new BleSpeakerStandIn("00:22:6C:00:00:03", "Speaker 3", 1, 0x34)
                .withNetwork("Home", "secret").withJoinResult("127.0.0.43");
        connect(speaker);
        LpBleServiceManager.getInstance().connectAp("Home", "wrong", "", "", listener());
        idle();
        assertEquals("error ble link error", events.get(1));

        LpBleServiceManager.getInstance().connectAp("Home", "secret", "", "", listener());
        idle();
        assertEquals(Arrays.asList(0, 0), speaker.getCommandCodes());
        JSONObject result = new JSONObject(events.get(2).substring("LP_CONNECT_AP_SUCCESS ".length()));
        assertEquals("127.0.0.43", result.getString("IP"));
        assertEquals(speaker.getSpeaker().getUdn(), "uuid:" + result.getString("UUID"));
    }

    /** Scans as the home screen does, then connects as the device list does on a tap. */
    private void connect(BleSpeakerStandIn speaker) {
        speaker.advertise();
        List<BleDevice> found = new ArrayList<>();
        LpBleServiceManager.getInstance().startScan(new ScanListener() {
            @Override
            public void onDeviceFound(BleDevice bleDevice) {
                found.add(bleDevice);
            }

            @Override
            public void onScanFinished() {
            }
        });
        idle();
        LpBleServiceManager.getInstance().stopScan();
        assertEquals(1, found.size());
        LpBleServiceManager.getInstance().init(found.get(0), new ConnectorListener() {
            @Override
            public void onConnectSuccess(BluetoothGatt gatt, int status) {
                events.add("connected");
            }

            @Override
            public void onConnectFail(Exception exception) {
                events.add("connect failed " + exception.getMessage());
            }

            @Override
            public void onFailed(int code, String message) {
                events.add("failed " + message);
            }

            @Override
            public void onDisconnected(boolean isActive, BluetoothGatt gatt, int status) {
            }

            @Override
            public void onReset() {
            }
        });
        idle();
        assertEquals(Arrays.asList("connected"), events);
        assertTrue(speaker.getCommandCodes().isEmpty());
    }

    private ApConnectListener listener() {
        return new ApConnectListener() {
            @Override
            public void onResult(BLEConnectApResult result, String data) {
                events.add(result == BLEConnectApResult.LP_CONNECT_AP_START ? result.name() : result.name() + " " + data);
            }

            @Override
            public void onError(Exception exception) {
                events.add("error " + exception.getMessage());
            }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
