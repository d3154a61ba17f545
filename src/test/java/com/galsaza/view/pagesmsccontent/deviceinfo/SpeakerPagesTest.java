package com.galsaza.view.pagesmsccontent.deviceinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galsaza.action.AppFirstTimeSessions;
import com.galsaza.app.Phone;
import com.galsaza.app.TestWAApplication;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.view.pagesmsccenter.marshallplaycotrol.PlayControlGroupActivity2;
import com.galsaza.view.pagesmsccenter.marshallplaycotrol.a.PlayControlPagerAdapter;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;

import standin.speaker.StandInSpeaker;

/**
 * A speaker's pages reached from the home list: the settings' equaliser and light (the speaker's
 * MCU), and the play page's sources and Spotify buttons, against stand-in speakers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestWAApplication.class)
public class SpeakerPagesTest {
    private StandInSpeaker kitchen;
    private StandInSpeaker hall;
    private MusicContentPagersActivity home;

    @Before
    public void setUp() throws Exception {
        System.setProperty("ssdp.target", "127.0.0.81:1900,127.0.0.82:1900");
        // Kitchen's web server breaks off its answer to a rename
        kitchen = StandInSpeaker.start("127.0.0.81", "Kitchen", "source=spotify:track:standin", "cut=setDeviceName");
        // Hall's web server drops the connection on a rename and on setting its sound prompt
        hall = StandInSpeaker.start("127.0.0.82", "Hall", "source=spotify:episode:standin", "drop=setDeviceName,setSoundPrompt");
    }

    @After
    public void tearDown() {
        try {
            WAApplication.shutdownServices();
            ((TestWAApplication) WAApplication.instance).destroyServices();
        } finally {
            kitchen.stop();
            hall.stop();
            System.clearProperty("ssdp.target");
        }
    }

    /** The launcher started as a phone on the home Wi-Fi does, until the list shows both speakers. */
    private void startHome() throws Exception {
        Phone.onHomeWifi("127.0.1.1");
        Phone.bluetoothOn();
        AppFirstTimeSessions.saveAppRunFirstStatus(false);
        home = Robolectric.buildActivity(MusicContentPagersActivity.class, new Intent(Intent.ACTION_MAIN)).setup().visible().get();
        Phone.wifiStateBroadcast(WifiManager.WIFI_STATE_ENABLED);
        assertTrue(Phone.waitFor(() -> row("Kitchen") != null && row("Hall") != null, 10000));
    }

    private static <T extends View> T view(View parent, String id) {
        return parent.findViewById(parent.getResources().getIdentifier(id, "id", parent.getContext().getPackageName()));
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private View row(String name) {
        ListView list = view(root(home), "vdslv");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = view(list.getChildAt(i), "drag_handle_title");
            if (title != null && name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The speaker's settings, opened by its row's gear, on the page of the menu row titled so. */
    private DeviceOptionMenuActivity openSetting(String speaker, String title) throws Exception {
        view(row(speaker), "vmenu_setting_device").performClick();
        DeviceOptionMenuActivity settings = Phone.openStarted(home, DeviceOptionMenuActivity.class);
        assertNotNull(settings);
        ListView menu = view(root(settings), "vlist");
        assertTrue(Phone.waitFor(() -> menu.getChildCount() > 3, 10000));
        for (int i = 0; i < menu.getCount(); i++) {
            // each row as the list would show it, those below the screen too
            View item = menu.getAdapter().getView(i, null, menu);
            TextView name = view(item, "vName");
            if (name != null && title.contentEquals(name.getText())) {
                menu.performItemClick(item, i, i);
            }
        }
        Phone.waitFor(() -> false, 300);
        return settings;
    }

    /** Drags the bar by a finger from where its thumb is to the share of its width given. */
    private static void drag(SeekBar bar, float to) {
        float left = bar.getPaddingLeft();
        float width = bar.getWidth() - left - bar.getPaddingRight();
        float from = left + width * bar.getProgress() / bar.getMax();
        long now = SystemClock.uptimeMillis();
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_UP, 1}}) {
            float x = step[1] == 0 ? from : left + width * to;
            MotionEvent event = MotionEvent.obtain(now, now, step[0], x, bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The preset's name that the closed spinner shows. */
    private static String shownPreset(Spinner presets) {
        View shown = presets.getSelectedView();
        return shown == null ? "" : ((TextView) view(shown, "txt_type")).getText().toString();
    }

    @Test
    public void mcuEqualiserReadsFlatAndKeepsDragAndPresets() throws Exception {
        startHome();
        View page = root(openSetting("Kitchen", "Equaliser"));
        Spinner presets = view(page, "spinner_type");
        assertTrue(Phone.waitFor(() -> shownPreset(presets).equals("Flat"), 10000));
        assertArrayEquals(new int[] {5, 5, 5, 5, 5}, kitchen.getEqBands());
        drag(view(page, "seeker_bass"), 0.9f);
        assertTrue(Phone.waitFor(() -> kitchen.getEqBands()[0] == 9 && shownPreset(presets).equals("Custom"), 10000));
        for (String preset : new String[] {"Rock", "Pop"}) {
            int at = -1;
            for (int i = 0; i < presets.getCount(); i++) {
                at = preset.equals(presets.getItemAtPosition(i)) ? i : at;
            }
            presets.setSelection(at);
            Phone.waitFor(() -> false, 1500);
            assertEquals(preset, shownPreset(presets));
        }
        // the app's POP, held by the speaker after the page has read it back
        assertArrayEquals(new int[] {6, 7, 8, 4, 5}, kitchen.getEqBands());
        assertTrue(kitchen.getRequests().stream().anyMatch(r -> r.endsWith("UART MCU+PAS+EQU-008006003005007&")));
    }

    @Test
    public void lightSliderSetsThreeLevels() throws Exception {
        startHome();
        View page = root(openSetting("Kitchen", "Light"));
        ViewGroup layout = view(page, "seekbarlayout");
        SeekBar bar = (SeekBar) layout.getChildAt(0);
        int[] levels = new int[3];
        float[] to = {0f, 0.5f, 1f};
        for (int i = 0; i < 3; i++) {
            int before = kitchen.getLight();
            drag(bar, to[i]);
            assertTrue(Phone.waitFor(() -> kitchen.getLight() != before, 10000));
            levels[i] = kitchen.getLight();
        }
        // the bar's ends and middle: the lowest levels, about the middle one (57) and the highest
        assertTrue(levels[0] < 40 && levels[1] > 50 && levels[1] < 65 && levels[2] == 80);
    }

    /** How many times the speaker was sent the HTTP command. */
    private static long sent(StandInSpeaker speaker, String command) {
        return speaker.getRequests().stream().filter(r -> r.contains(" command=" + command + ":")).count();
    }

    @Test
    public void renameThatNeverReachesTheSpeakerReturnsToEditing() throws Exception {
        renameFailsAndReturnsToEditing(hall);
    }

    @Test
    public void renameWhoseAnswerBreaksOffReturnsToEditing() throws Exception {
        renameFailsAndReturnsToEditing(kitchen);
    }

    private void renameFailsAndReturnsToEditing(StandInSpeaker speaker) throws Exception {
        String speakerName = speaker.getName();
        startHome();
        View page = root(openSetting(speakerName, "Rename"));
        EditText name = view(page, "edit_email");
        name.setText("Porch");
        view(page, "btn_function").performClick();
        // the app tries four times, then closes its loading dialog
        assertTrue(Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertTrue(sent(speaker, "setDeviceName") >= 4);
        // and offers the name again, not "Your speaker is now renamed!"
        assertEquals(View.VISIBLE, view(page, "layout_edit").getVisibility());
        assertEquals(speakerName, speaker.getName());
    }

    @Test
    public void soundToggleThatFailsGoesBackOnceAndAsksNoMore() throws Exception {
        startHome();
        View page = root(openSetting("Hall", "Sound"));
        CompoundButton prompt = view(page, "vonoff");
        assertTrue(Phone.waitFor(prompt::isChecked, 10000));
        prompt.performClick();
        // the request fails: the toggle goes back on, and the app asks no more
        assertTrue(Phone.waitFor(() -> prompt.isChecked() && sent(hall, "setSoundPrompt") > 0, 10000));
        long asked = sent(hall, "setSoundPrompt");
        Phone.waitFor(() -> false, 1500);
        assertEquals(asked, sent(hall, "setSoundPrompt"));
        assertTrue(prompt.isChecked());
    }

    @Test
    public void usbStateReachesTheAppAfterTwoResets() throws Exception {
        startHome();
        // Kitchen is the speaker the app works with; its MCU link is up once it asked for the state
        view(row("Kitchen"), "vmenu_setting_device").performClick();
        String uuid = WAApplication.instance.activeDevice.uuid;
        assertTrue(Phone.waitFor(() -> kitchen.getRequests().stream().anyMatch(r -> r.endsWith("UART MCU+PAS+GET&")), 10000));
        MasterDeviceRegistry registry = MasterDeviceRegistry.getInstance();
        kitchen.setUsb(true);
        assertTrue(Phone.waitFor(() -> registry.findDevice(uuid).usbMode, 10000));
        // another phone resets it twice within 15 s: each time its MCU says AXX+DEV+RST&
        for (int i = 0; i < 2; i++) {
            try (InputStream in = new URL("http://127.0.0.81/httpapi.asp?command=restoreToDefault").openStream()) {
                in.readAllBytes();
            }
        }
        // a USB stick taken out after that still reaches the app over the same link
        kitchen.setUsb(false);
        assertTrue(Phone.waitFor(() -> !registry.findDevice(uuid).usbMode, 10000));
        // the app drops it 15 s after the last reset (so no reset timer runs on into the next test)
        DeviceItem speaker = registry.findDevice(uuid);
        assertTrue(Phone.waitFor(() -> registry.findDevice(uuid) != speaker, 20000));
    }

    /** The play page of the speaker, opened by its row. */
    private PlayControlGroupActivity2 openPlay(String speaker) throws Exception {
        view(row(speaker), "drag_handle_title").performClick();
        PlayControlGroupActivity2 play = Phone.openStarted(home, PlayControlGroupActivity2.class);
        assertNotNull(play);
        Phone.waitFor(() -> false, 500);
        return play;
    }

    /** The source page shown (0 Wi-Fi, 1 Bluetooth, 2 AUX). */
    private static int page(PlayControlGroupActivity2 play) {
        return ((ViewPager) view(root(play), "playcontrol_viewpager")).getCurrentItem();
    }

    private static void tapSourceTab(PlayControlGroupActivity2 play, int page) throws InterruptedException {
        TabLayout tabs = view(root(play), "vTabLayout");
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(page + 4).performClick();
        Phone.waitFor(() -> false, 300);
    }

    /** The view of the source page shown. */
    private static View shown(PlayControlGroupActivity2 play, String id) {
        ViewPager pager = view(root(play), "playcontrol_viewpager");
        return view(((PlayControlPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView(), id);
    }

    @Test
    public void wifiSpeakerOpensOnWifiAfterAuxAndActivateShowsContent() throws Exception {
        startHome();
        PlayControlGroupActivity2 play = openPlay("Kitchen");
        tapSourceTab(play, 2);
        shown(play, "btn_active").performClick();
        assertTrue(Phone.waitFor(() -> kitchen.getMode().equals("line-in"), 10000));
        play.finish();
        assertEquals(0, page(openPlay("Hall")));
        play = openPlay("Kitchen");
        assertEquals(2, page(play));
        tapSourceTab(play, 0);
        assertEquals(View.VISIBLE, shown(play, "layout_active_source").getVisibility());
        shown(play, "btn_active").performClick();
        PlayControlGroupActivity2 wifi = play;
        assertTrue(Phone.waitFor(() -> kitchen.getMode().equals("wifi")
                && shown(wifi, "vcontent").getVisibility() == View.VISIBLE, 10000));
    }

    @Test
    public void spotifyButtonsReachTheSpeaker() throws Exception {
        startHome();
        // Hall plays a Spotify podcast: the buttons step 15 s forth and back
        PlayControlGroupActivity2 play = openPlay("Hall");
        shown(play, "vsong_more").performClick();
        assertTrue(Phone.waitFor(() -> hall.getPositionMs() >= 15000, 10000));
        shown(play, "vsong_mode").performClick();
        assertTrue(Phone.waitFor(() -> hall.getPositionMs() < 15000, 10000));
        play.finish();
        // Kitchen plays a Spotify track: shuffle, then repeat one
        play = openPlay("Kitchen");
        shown(play, "vsong_mode").performClick();
        assertTrue(Phone.waitFor(() -> kitchen.getLoopMode() == 2, 10000));
        shown(play, "vsong_more").performClick();
        assertTrue(Phone.waitFor(() -> kitchen.getLoopMode() == 5, 10000));
    }
}
