package com.galsaza.view.pagesmsccontent.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.galsaza.app.Phone;
import com.galsaza.app.TestWAApplication;
import com.galsaza.app.WAApplication;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.view.pagesmsccontent.upgradestatus.UpdateStatusFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import standin.speaker.StandInSpeaker;

/** A firmware upgrade from the speaker's About page, against a stand-in speaker that offers one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestWAApplication.class)
public class ProductInfoUpgradeTest {
    private StandInSpeaker speaker;

    @Before
    public void setUp() throws Exception {
        System.setProperty("ssdp.target", "127.0.0.6:1900");
        speaker = StandInSpeaker.start("127.0.0.6", "Kitchen");
        speaker.offerFirmware("4.2.9000");
        Phone.onHomeWifi("127.0.1.1");
    }

    @After
    public void tearDown() {
        WAApplication.shutdownServices();
        WAApplication.instance.activeDevice = null;
        speaker.stop();
        System.clearProperty("ssdp.target");
    }

    @Test
    public void updateButtonUpgradesTheSpeakerAndShowsSuccess() throws Exception {
        MasterDeviceRegistry registry = MasterDeviceRegistry.getInstance();
        assertTrue(Phone.waitFor(() -> registry.getDeviceByMac(speaker.getMac()) != null, 10000));
        WAApplication.instance.activeDevice = registry.getDeviceByMac(speaker.getMac());
        DeviceOptionMenuActivity activity = Robolectric.buildActivity(DeviceOptionMenuActivity.class,
                new Intent().putExtra("goto", "product_info")).setup().visible().get();
        activity.navigateTo(DeviceOptionMenuActivity.PAGETYPE.OPTION_PRODUCT_INFO);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(activity.getResources().getIdentifier("btn_function", "id", activity.getPackageName()))
                .performClick();
        // The speaker moves one step a second; each pass lets the page's 5 s poll come due.
        Fragment shown = null;
        for (int i = 0; i < 300 && !(shown instanceof UpdateStatusFragment); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
            shown = activity.getSupportFragmentManager().findFragmentById(
                    activity.getResources().getIdentifier("vlink_add_frame", "id", activity.getPackageName()));
        }
        assertTrue(shown instanceof UpdateStatusFragment && ((UpdateStatusFragment) shown).isSuccess());
        assertEquals("4.2.9000", speaker.getFirmware());
    }
}
