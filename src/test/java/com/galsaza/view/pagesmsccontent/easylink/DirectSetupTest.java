package com.galsaza.view.pagesmsccontent.easylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draverio.ui.adapter.WifiListAdapter;
import com.galsaza.action.AppFirstTimeSessions;
import com.galsaza.app.Phone;
import com.galsaza.app.TestWAApplication;
import com.galsaza.app.WAApplication;
import com.galsaza.model.ApScanItem;
import com.galsaza.utils.ByteUtils;
import com.galsaza.view.pagesdevconfig.DeviceConnectAPActivity;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.amazon.AlexaReadyInfoFragment;
import com.galsaza.view.pagesmsccontent.easylink.directlink.DirectSwitchNetworkFragment;
import com.galsaza.view.pagesmsccontent.easylink.directlink.RenameFragment;
import com.galsaza.view.pagesmsccontent.firmwareupgrade.UpdateCompleteFragment;
import com.galsaza.view.pagesmsccontent.firmwareupgrade.UpdateStartFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.URL;
import java.util.List;

import standin.cloud.FirmwareServer;
import standin.speaker.StandInSpeaker;

/**
 * Setting up a speaker over its own Wi-Fi (direct): from the setup screen as the home screen's add
 * button opens it, through the app's pages, to a stand-in speaker in setup mode on its soft AP
 * (device.ap.address), which joins the network it is given and comes up on the home network; and
 * the AP re-join of an offline speaker from its home row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestWAApplication.class)
public class DirectSetupTest {
    private static final String AP = "127.10.10.254";
    private static final String HOME = "127.0.0.47";
    private static final String OFFLINE = "127.0.0.48";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInSpeaker speaker;
    private ActivityController<LinkDeviceAddActivity> controller;
    private LinkDeviceAddActivity activity;

    @Before
    public void setUp() throws Exception {
        System.setProperty("ssdp.target", AP + ":1900," + HOME + ":1900," + OFFLINE + ":1900");
        speaker = StandInSpeaker.start(AP, "Kitchen", "home=" + HOME, "network.Home=secret pw", "network.Office=other pw",
                "network.Home 100%=secret pw");
        Phone.onHomeWifi("127.0.1.1");
    }

    @After
    public void tearDown() {
        WAApplication.shutdownServices();
        ((TestWAApplication) RuntimeEnvironment.getApplication()).destroyServices();
        speaker.stop();
        for (String ip : new String[] {HOME, OFFLINE}) {
            if (StandInSpeaker.at(ip) != null) {
                StandInSpeaker.at(ip).stop();
            }
        }
        System.clearProperty("ssdp.target");
    }

    /** The phone joins a Wi-Fi network, as its system does when the user picks one in settings. */
    private static void joinWifi(String ssid, String bssid, String ip) throws Exception {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi).setConnectionInfo(info);
    }

    private <T extends View> T view(String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(
                activity.getResources().getIdentifier("vlink_add_frame", "id", activity.getPackageName()));
    }

    /**
     * Opens setup with the home screen's add button, picks the speaker model, joins the
     * speaker's AP in the phone's settings and comes back: the app finds the speaker and shows
     * the networks it sees.
     */
    private ListView openNetworkList() throws Exception {
        MusicContentPagersActivity home = openHome();
        home.findViewById(home.getResources().getIdentifier("btn_add_speaker_direct", "id", home.getPackageName())).performClick();
        controller = Robolectric.buildActivity(LinkDeviceAddActivity.class, shadowOf(home).getNextStartedActivity());
        activity = controller.setup().visible().get();
        view("rb_device_1").performClick();
        view("btn_dev_wifi_setting").performClick();
        Phone.waitFor(() -> view("txt_lable3") != null, 10000);
        view("btn_dev_wifi_setting").performClick();
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        joinWifi(speaker.getApSsid(), speaker.getMac().toLowerCase(), "127.10.10.100");
        controller.pause().resume();
        assertTrue(Phone.waitFor(() -> view("join_other_wifi") != null && ((ListView) view("vlist")).getAdapter() != null
                && ((ListView) view("vlist")).getAdapter().getCount() > 0, 40000));
        return view("vlist");
    }

    /** When the speaker has left its AP, the phone goes back to the home Wi-Fi as its system does. */
    private void waitForRename() throws Exception {
        assertTrue(Phone.waitFor(() -> StandInSpeaker.at(AP) == null, 10000));
        Phone.onHomeWifi("127.0.1.1");
        assertTrue(Phone.waitFor(() -> shown() instanceof RenameFragment || shown() instanceof UpdateStartFragment, 60000));
    }

    /** Taps the network's entry in a list of networks. */
    private static void tapNetwork(ListView list, String ssid) {
        List<?> items = ((WifiListAdapter) list.getAdapter()).getWifiList();
        for (int i = 0; i < items.size(); i++) {
            if (ssid.equals(ByteUtils.hexToText(((ApScanItem) items.get(i)).ssid))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(ssid + " not listed");
    }

    private void pickFromList(String ssid, String password) throws Exception {
        tapNetwork(openNetworkList(), ssid);
        Phone.waitFor(() -> view("btn_connect") != null, 10000);
        ((EditText) view("edit_password")).setText(password);
        view("btn_connect").performClick();
        waitForRename();
    }

    @Test
    public void speakerJoinsNetworkPickedFromItsList() throws Exception {
        pickFromList("Home", "secret pw");
        assertTrue(shown() instanceof RenameFragment);
        assertEquals(speaker.getUdn(), StandInSpeaker.at(HOME).getUdn());
        // the speaker has the voice assistant: the end of the setup offers its sign-in
        view("btn_skip").performClick();
        assertTrue(Phone.waitFor(() -> shown() instanceof AlexaReadyInfoFragment, 10000));
        int signIn = activity.getResources().getIdentifier("marshall_devicelist_SIGN_IN_WITH_ALEXA", "string", activity.getPackageName());
        assertEquals(activity.getString(signIn), ((TextView) view("vbtn_next")).getText().toString());
    }

    @Test
    public void speakerJoinsOtherNetworkTypedIn() throws Exception {
        openNetworkList();
        view("join_other_wifi").performClick();
        Phone.waitFor(() -> view("btn_add_network") != null, 10000);
        ((EditText) view("edit_network_name")).setText("Home");
        ((EditText) view("edit_password")).setText("secret pw");
        view("btn_add_network").performClick();
        waitForRename();
        assertTrue(shown() instanceof RenameFragment);
        assertNotNull(StandInSpeaker.at(HOME));
    }

    @Test
    public void speakerWithUpdateIsUpgradedDuringSetup() throws Exception {
        FirmwareServer server = new FirmwareServer();
        server.start("127.0.0.1", 0);
        try {
            // the speaker's update server, set through its own API while it is on its AP
            new URL("http://" + AP + "/httpapi.asp?command=SetUpdateServer:http://" + server.getAddress() + FirmwareServer.BASE)
                    .openStream().close();
            server.addProduct(speaker.getUuid().substring(0, 8), System.getProperty("standin.speaker.project", "Acton"),
                    "20240501", FirmwareServer.makeImage(tmp.newFile("image.bin"), 64 * 1024));
            speaker.offerFirmware("4.2.9000");
            pickFromList("Home", "secret pw");
            assertTrue(shown() instanceof UpdateStartFragment);
            view("btn_next").performClick();
            assertTrue(Phone.waitFor(() -> shown() instanceof UpdateCompleteFragment, 60000));
            assertTrue(((UpdateCompleteFragment) shown()).isSuccess());
            assertEquals("4.2.9000", StandInSpeaker.at(HOME).getFirmware());
        } finally {
            server.stop();
        }
    }

    @Test
    public void switchNetworkPageNamesAHomeNetworkWithAPercentSign() throws Exception {
        tapNetwork(openNetworkList(), "Home 100%");
        Phone.waitFor(() -> view("btn_connect") != null, 10000);
        ((EditText) view("edit_password")).setText("secret pw");
        view("btn_connect").performClick();
        assertTrue(Phone.waitFor(() -> StandInSpeaker.at(AP) == null, 10000));
        joinWifi("Home 100%", "02:00:00:00:00:01", "127.0.1.1");
        assertTrue(Phone.waitFor(() -> shown() instanceof RenameFragment, 60000));
        // Next on the rename step with the phone on the speaker's AP: the app asks to switch back
        joinWifi(speaker.getApSsid(), speaker.getMac().toLowerCase(), "127.10.10.100");
        view("btn_skip").performClick();
        assertTrue(Phone.waitFor(() -> shown() instanceof DirectSwitchNetworkFragment, 10000));
        assertEquals("The speaker is connecting to network Home 100%. Please go to your phone's Wi-Fi Settings and connect to Home 100%.",
                ((TextView) view("vtxt1")).getText().toString());
    }

    /** The home list's row that shows the text, or null. */
    private static View row(ListView list, String text) {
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

    private static View dialogView(String id) {
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        return root.findViewById(root.getResources().getIdentifier(id, "id", root.getContext().getPackageName()));
    }

    /** A later start of the app: the home screen, once the device search it opens has ended. */
    private static MusicContentPagersActivity openHome() throws Exception {
        Phone.bluetoothOn();
        AppFirstTimeSessions.saveAppRunFirstStatus(false);
        MusicContentPagersActivity home = Robolectric.buildActivity(MusicContentPagersActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().visible().get();
        Activity search = Phone.openStarted(home, LinkDeviceAddActivity.class);
        assertTrue(Phone.waitFor(search::isFinishing, 30000));
        return home;
    }

    @Test
    public void offlineSpeakerRejoinsTheNetworkFromItsRow() throws Exception {
        StandInSpeaker offline = StandInSpeaker.start(OFFLINE, "Attic", "build=backup", "internet=0", "network.Home=secret pw");
        MusicContentPagersActivity home = openHome();
        ListView list = home.findViewById(home.getResources().getIdentifier("vdslv", "id", home.getPackageName()));
        assertTrue(Phone.waitFor(() -> row(list, "Attic") != null, 10000));
        View icon = row(list, "Attic").findViewById(home.getResources().getIdentifier("vdev_update_new", "id", home.getPackageName()));
        icon.performClick();
        dialogView("vconfirm").performClick();
        DeviceConnectAPActivity[] opened = new DeviceConnectAPActivity[1];
        assertTrue(Phone.waitFor(() -> (opened[0] = Phone.openStarted(home, DeviceConnectAPActivity.class)) != null, 10000));
        DeviceConnectAPActivity rejoin = opened[0];
        ListView networks = rejoin.findViewById(rejoin.getResources().getIdentifier("vlist", "id", rejoin.getPackageName()));
        assertTrue(Phone.waitFor(() -> networks.getAdapter() != null && networks.getAdapter().getCount() > 0, 10000));
        tapNetwork(networks, "Home");
        assertEquals("", ((EditText) dialogView("upnp_psd_inputer")).getText().toString());
        ((EditText) dialogView("upnp_psd_inputer")).setText("secret pw");
        dialogView("upnp_confirm").performClick();
        assertTrue(Phone.waitFor(() -> "Home".equals(offline.getNetwork()), 10000));
        // the second round offers the password saved in the first
        tapNetwork(networks, "Home");
        assertEquals("secret pw", ((EditText) dialogView("upnp_psd_inputer")).getText().toString());
    }
}
