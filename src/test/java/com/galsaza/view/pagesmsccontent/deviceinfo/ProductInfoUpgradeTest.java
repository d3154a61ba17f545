package com.galsaza.view.pagesmsccontent.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.galsaza.action.AppFirstTimeSessions;
import com.galsaza.app.Phone;
import com.galsaza.app.TestWAApplication;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.upgradestatus.UpdateStatusFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import standin.cloud.FirmwareServer;
import standin.speaker.StandInSpeaker;

/**
 * A firmware upgrade from the speaker's About page, reached from the home list's gear, against a
 * stand-in speaker that offers one and fetches it from the stand-in firmware server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestWAApplication.class)
public class ProductInfoUpgradeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FirmwareServer server;
    private StandInSpeaker speaker;

    @Before
    public void setUp() throws Exception {
        server = new FirmwareServer();
        server.start("127.0.0.1", 0);
        System.setProperty("standin.speaker.updateServer", "http://" + server.getAddress() + FirmwareServer.BASE);
        System.setProperty("ssdp.target", "127.0.0.6:1900");
        speaker = StandInSpeaker.start("127.0.0.6", "Kitchen");
        speaker.offerFirmware("4.2.9000");
    }

    @After
    public void tearDown() {
        try {
            WAApplication.shutdownServices();
            ((TestWAApplication) WAApplication.instance).destroyServices();
        } finally {
            speaker.stop();
            server.stop();
            System.clearProperty("ssdp.target");
            System.clearProperty("standin.speaker.updateServer");
        }
    }

    /** Opens About from the speaker row's gear, taps the update button and returns the status page shown. */
    private UpdateStatusFragment upgrade() throws Exception {
        Phone.onHomeWifi("127.0.1.1");
        AppFirstTimeSessions.saveAppRunFirstStatus(false);
        MusicContentPagersActivity home = Robolectric.buildActivity(MusicContentPagersActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().visible().get();
        Phone.wifiStateBroadcast(WifiManager.WIFI_STATE_ENABLED);
        ListView list = home.findViewById(id(home, "vdslv"));
        assertTrue(Phone.waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(id(home, "vmenu_setting_device")) != null, 10000));
        list.getChildAt(0).findViewById(id(home, "vmenu_setting_device")).performClick();
        DeviceOptionMenuActivity activity = Phone.openStarted(home, DeviceOptionMenuActivity.class);
        ListView menu = activity.findViewById(id(activity, "vlist"));
        assertTrue(Phone.waitFor(() -> menu.getChildCount() > 1, 10000));
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        assertTrue(Phone.waitFor(() -> {
            View update = activity.findViewById(id(activity, "btn_function"));
            return update != null && update.isShown();
        }, 10000));
        activity.findViewById(id(activity, "btn_function")).performClick();
        // The speaker moves one step a second; each pass lets the page's 5 s poll come due.
        Fragment shown = null;
        for (int i = 0; i < 300 && !(shown instanceof UpdateStatusFragment); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
            shown = activity.getSupportFragmentManager().findFragmentById(id(activity, "vlink_add_frame"));
        }
        assertTrue(shown instanceof UpdateStatusFragment);
        return (UpdateStatusFragment) shown;
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    @Test
    public void updateButtonUpgradesTheSpeakerAndShowsSuccess() throws Exception {
        String project = System.getProperty("standin.speaker.project", "Acton");
        server.addProduct(speaker.getUuid().substring(0, 8), project, "20240501",
                FirmwareServer.makeImage(tmp.newFile("image.bin"), 64 * 1024));
        assertTrue(upgrade().isSuccess());
        assertEquals("4.2.9000", speaker.getFirmware());
    }

    @Test
    public void imageTheServerLacksShowsFailure() throws Exception {
        assertFalse(upgrade().isSuccess());
        assertEquals("4.2.8020", speaker.getFirmware());
    }
}
