package com.galsaza.view.pagesmsccontent.easylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galsaza.action.AppFirstTimeSessions;
import com.galsaza.app.Phone;
import com.galsaza.app.TestWAApplication;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.easylink.ble.ui.BleConnectFailedFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ble.BleSpeakerStandIn;

/**
 * Setting up speakers over BLE from their rows on the home screen, against stand-in BLE
 * speakers. A run ends at the broadcast that hands the new speaker's address to the IP scan: the
 * scan's probe of an address it doesn't know goes over HTTPS, which can't run here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestWAApplication.class)
public class BleSetupTest {
    private final List<BleSpeakerStandIn> speakers = new ArrayList<>();
    private MusicContentPagersActivity home;
    private ActivityController<LinkDeviceAddActivity> setupController;
    private Activity setup;

    @Before
    public void setUp() {
        System.setProperty("ssdp.target", "127.0.0.44:1900,127.0.0.45:1900");
    }

    @After
    public void tearDown() {
        // the setup screen closes as the user leaves it, which ends its BLE link
        if (setupController != null) {
            setupController.pause().stop().destroy();
        }
        WAApplication.shutdownServices();
        ((TestWAApplication) RuntimeEnvironment.getApplication()).destroyServices();
        for (BleSpeakerStandIn speaker : speakers) {
            speaker.stop();
        }
        System.clearProperty("ssdp.target");
    }

    /** The phone on the home Wi-Fi with Bluetooth, location and the app's permissions on; the app starts. */
    private void startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.onHomeWifi("127.0.1.1");
        Phone.bluetoothOn();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        for (BleSpeakerStandIn speaker : speakers) {
            speaker.advertise();
        }
        AppFirstTimeSessions.saveAppRunFirstStatus(false);
        home = Robolectric.buildActivity(MusicContentPagersActivity.class, new Intent(Intent.ACTION_MAIN)).setup().visible().get();
        // the device search the home screen opens at its start, which ends once it sees a speaker
        Activity search = Phone.openStarted(home, LinkDeviceAddActivity.class);
        assertTrue(Phone.waitFor(search::isFinishing, 15000));
        for (BleSpeakerStandIn speaker : speakers) {
            assertTrue(Phone.waitFor(() -> row(speaker.getDevice().getName()) != null, 10000));
        }
    }

    private BleSpeakerStandIn speaker(String address, String name, int protocol, String ip) {
        BleSpeakerStandIn speaker = new BleSpeakerStandIn(address, name, protocol, 0x34)
                .withNetwork("Home", "secret pw").withJoinResult(ip);
        speakers.add(speaker);
        return speaker;
    }

    /** The home list's row that shows the text, or null. */
    private View row(String text) {
        ListView list = home.findViewById(id(home, "vdslv"));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private Fragment shown() {
        return ((LinkDeviceAddActivity) setup).getSupportFragmentManager().findFragmentById(id(setup, "vlink_add_frame"));
    }

    /** Taps the speaker's row: the app connects over BLE and opens the setup, which asks for the password. */
    private void tapRow(BleSpeakerStandIn speaker) throws Exception {
        row(speaker.getDevice().getName()).performClick();
        Intent[] started = new Intent[1];
        assertTrue(Phone.waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null
                && started[0].getComponent() != null
                && LinkDeviceAddActivity.class.getName().equals(started[0].getComponent().getClassName()), 5000));
        setupController = Robolectric.buildActivity(LinkDeviceAddActivity.class, started[0]);
        setup = setupController.setup().visible().get();
    }

    private void connectWith(String password) {
        ((EditText) setup.findViewById(id(setup, "edit_password"))).setText(password);
        setup.findViewById(id(setup, "btn_connect")).performClick();
    }

    /**
     * Runs the main thread's tasks one by one until the app has sent the address broadcast and
     * returns its address, before the IP scan's receiver gets it (its probe needs the hidden
     * HTTPS library); null when none came within the time.
     */
    private static String runUntilAddressBroadcast(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        int before = notified().size();
        while (notified().size() == before && System.currentTimeMillis() < end) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                Thread.sleep(20);
            }
        }
        return notified().size() == before ? null : notified().get(before);
    }

    /** The addresses the app handed to the IP scan, in order. */
    private static List<String> notified() {
        List<String> ips = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("IPSCAN_NOTIFY_DEVICE".equals(intent.getAction())) {
                ips.add(intent.getStringExtra("ip"));
            }
        }
        return ips;
    }

    @Test
    public void speakerFromTheListIsGivenTheHomeNetwork() throws Exception {
        BleSpeakerStandIn speaker = speaker("00:22:6C:00:00:44", "Speaker 44", 2, "127.0.0.44");
        BleSpeakerStandIn other = speaker("00:22:6C:00:00:45", "Speaker 45", 1, "127.0.0.45");
        startApp();
        tapRow(speaker);
        connectWith("secret pw");
        assertEquals("127.0.0.44", runUntilAddressBroadcast(20000));
        assertEquals("Home", speaker.getJoinedSsid());
        assertEquals("secret pw", speaker.getJoinedPassword());
        assertEquals(Arrays.asList(4097, 4099, 4103, 4098), speaker.getCommandCodes());
        assertTrue(other.getCommandCodes().isEmpty());
    }

    @Test
    public void wrongPasswordFailsAndRetryConnectsAgain() throws Exception {
        BleSpeakerStandIn speaker = speaker("00:22:6C:00:00:46", "Speaker 46", 1, "127.0.0.46");
        startApp();
        tapRow(speaker);
        connectWith("wrong pw");
        assertTrue(Phone.waitFor(() -> shown() instanceof BleConnectFailedFragment, 10000));
        setup.findViewById(id(setup, "tv_retry")).performClick();
        assertTrue(Phone.waitFor(() -> setup.findViewById(id(setup, "btn_connect")) != null, 10000));
        connectWith("secret pw");
        assertEquals("127.0.0.46", runUntilAddressBroadcast(20000));
        assertEquals(Arrays.asList(0, 0), speaker.getCommandCodes());
        assertNotNull(speaker.getJoinedSsid());
    }

    @Test
    public void joinReplyWithoutAddressOpensTheFailurePage() throws Exception {
        BleSpeakerStandIn speaker = speaker("00:22:6C:00:00:44", "Speaker 44", 2, "127.0.0.44").withJoinReplyWithoutAddress();
        startApp();
        tapRow(speaker);
        connectWith("secret pw");
        assertTrue(Phone.waitFor(() -> shown() instanceof BleConnectFailedFragment, 10000));
        assertEquals("Home", speaker.getJoinedSsid());
        assertTrue(notified().isEmpty());
    }

    /** The phone's Wi-Fi goes off: no Wi-Fi network, and the system's state broadcast. */
    private static void wifiOff() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo none = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, none);
        Phone.wifiStateBroadcast(WifiManager.WIFI_STATE_DISABLED);
    }

    @Test
    public void noWifiAndBluetoothPagesGoOnWhenTheyCome() throws Exception {
        Phone.onHomeWifi("127.0.1.1");
        AppFirstTimeSessions.saveAppRunFirstStatus(false);
        home = Robolectric.buildActivity(MusicContentPagersActivity.class, new Intent(Intent.ACTION_MAIN)).setup().visible().get();
        setup = Phone.openStarted(home, LinkDeviceAddActivity.class);
        wifiOff();
        assertTrue(Phone.waitFor(() -> shown() instanceof EasyLinkNoWifiFragment, 10000));
        assertNotNull(setup.findViewById(id(setup, "tv_go_to_wifi")));
        Phone.onHomeWifi("127.0.1.1");
        Phone.wifiStateBroadcast(WifiManager.WIFI_STATE_ENABLED);
        assertTrue(Phone.waitFor(() -> shown() instanceof EasyLinkOpenBleFragment, 10000));
        Phone.bluetoothOn();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(Phone.waitFor(() -> shown() instanceof EasyLinkSearchFragment, 10000));
    }
}
