package com.galsaza.view.pagesmsccontent.firmwareupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.galsaza.app.Phone;
import com.galsaza.app.TestWAApplication;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.firmware.FirmwareInfoFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import standin.speaker.StandInSpeaker;

/**
 * The setup flow's firmware upgrade: the step the setup shows when the new speaker reports an
 * update, against a stand-in speaker that offers one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestWAApplication.class)
public class SetupUpgradeTest {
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
        speaker.stop();
        System.clearProperty("ssdp.target");
    }

    @Test
    public void upgradeStepUpgradesTheSpeakerAndShowsSuccess() throws Exception {
        MasterDeviceRegistry registry = MasterDeviceRegistry.getInstance();
        assertTrue(Phone.waitFor(() -> registry.getDeviceByIp("127.0.0.6") != null, 10000));
        DeviceItem item = registry.getDeviceByIp("127.0.0.6");
        LinkDeviceAddActivity activity = Robolectric.buildActivity(LinkDeviceAddActivity.class,
                new Intent().putExtra("nowifi", true)).setup().visible().get();
        // as the setup's last steps do for a speaker that reports an update
        activity.setSelectedDevice(item);
        activity.setStepState(FirmwareInfoFactory.create(item));
        activity.showStep(LinkDeviceAddActivity.STEPLINK.LINK_UPGRADE_START);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(activity.getResources().getIdentifier("btn_next", "id", activity.getPackageName()))
                .performClick();
        // The speaker moves one step a second; each pass lets the app's 5 s poll come due.
        Fragment shown = null;
        for (int i = 0; i < 300 && !(shown instanceof UpdateCompleteFragment); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
            shown = activity.getSupportFragmentManager().findFragmentById(
                    activity.getResources().getIdentifier("vlink_add_frame", "id", activity.getPackageName()));
        }
        assertTrue(shown instanceof UpdateCompleteFragment && ((UpdateCompleteFragment) shown).isSuccess());
        assertEquals("4.2.9000", speaker.getFirmware());
    }
}
