package com.galsaza.view.pagesmsccenter.marshallplaycotrol;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galsaza.action.AppFirstTimeSessions;
import com.galsaza.app.Phone;
import com.galsaza.app.TestWAApplication;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccenter.marshallplaycotrol.a.PlayControlPagerAdapter;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.speaker.StandInSpeaker;

/**
 * The play screen's buttons and bars on a speaker's Wi-Fi queue, opened from the home list, against
 * a stand-in speaker on 127.0.0.8.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestWAApplication.class)
public class PlayControlTest {
    private StandInSpeaker den;
    private MusicContentPagersActivity home;
    private PlayControlGroupActivity2 play;

    @Before
    public void setUp() throws Exception {
        System.setProperty("ssdp.target", "127.0.0.8:1900");
        den = StandInSpeaker.start("127.0.0.8", "Den");
    }

    @After
    public void tearDown() {
        try {
            WAApplication.shutdownServices();
            ((TestWAApplication) WAApplication.instance).destroyServices();
        } finally {
            den.stop();
            System.clearProperty("ssdp.target");
        }
    }

    private static <T extends View> T view(View parent, String id) {
        return parent.findViewById(parent.getResources().getIdentifier(id, "id", parent.getContext().getPackageName()));
    }

    /** The list row that shows the speaker's name, or null. */
    private View row(String name) {
        ListView list = view(home.getWindow().getDecorView(), "vdslv");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = view(list.getChildAt(i), "drag_handle_title");
            if (title != null && name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The app started later than its first run on the home Wi-Fi: the device search page hands
     * over to the list, whose row of the speaker opens its play screen.
     */
    private void openPlay() throws Exception {
        Phone.onHomeWifi("127.0.1.1");
        Phone.bluetoothOn();
        AppFirstTimeSessions.saveAppRunFirstStatus(false);
        home = Robolectric.buildActivity(MusicContentPagersActivity.class, new Intent(Intent.ACTION_MAIN)).setup().visible().get();
        Phone.wifiStateBroadcast(WifiManager.WIFI_STATE_ENABLED);
        LinkDeviceAddActivity search = Phone.openStarted(home, LinkDeviceAddActivity.class);
        assertNotNull(search);
        assertTrue(Phone.waitFor(search::isFinishing, 15000));
        assertTrue(Phone.waitFor(() -> row("Den") != null, 10000));
        view(row("Den"), "drag_handle_title").performClick();
        play = Phone.openStarted(home, PlayControlGroupActivity2.class);
        assertNotNull(play);
        assertTrue(Phone.waitFor(() -> "Morning Light".contentEquals(this.<TextView>shown("vsong_name").getText()), 10000));
    }

    /** The view of the source page shown. */
    private <T extends View> T shown(String id) {
        ViewPager pager = view(play.getWindow().getDecorView(), "playcontrol_viewpager");
        return view(((PlayControlPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView(), id);
    }

    /** Drags the bar by a finger from where its thumb is to the share of its width given. */
    private static void drag(SeekBar bar, float to) throws InterruptedException {
        float left = bar.getPaddingLeft();
        float width = bar.getWidth() - left - bar.getPaddingRight();
        float from = left + width * bar.getProgress() / bar.getMax();
        float[][] steps = {{MotionEvent.ACTION_DOWN, from}, {MotionEvent.ACTION_MOVE, left + width * to},
                {MotionEvent.ACTION_UP, left + width * to}};
        for (float[] step : steps) {
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, (int) step[0], step[1], bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
            Phone.waitFor(() -> false, 100);
        }
    }

    private String text(String id) {
        return this.<TextView>shown(id).getText().toString();
    }

    @Test
    public void buttonsAndBarsReachTheSpeakerAndComeBack() throws Exception {
        openPlay();
        shown("vsong_play").performClick();
        assertTrue(Phone.waitFor(() -> den.getTransportState().equals("PLAYING"), 10000));
        shown("vsong_next").performClick();
        assertTrue(Phone.waitFor(() -> den.getTrackIndex() == 1 && text("vsong_name").equals("Long Road"), 10000));
        shown("vsong_prev").performClick();
        assertTrue(Phone.waitFor(() -> den.getTrackIndex() == 0 && text("vsong_name").equals("Morning Light"), 10000));
        // the first track is 200 s long: a third of the bar is about 66 s
        SeekBar time = shown("vseek_time");
        // the bar follows the track as it plays, then a finger moves it
        assertTrue(Phone.waitFor(() -> time.isEnabled() && time.getProgress() >= 1, 10000));
        drag(time, 1 / 3f);
        int at = time.getProgress();
        assertTrue(at > 60 && at < 70);
        assertTrue(Phone.waitFor(() -> den.getPositionMs() / 1000 >= at && den.getPositionMs() / 1000 <= at + 2, 10000));
        // the speaker plays on from there, and its time shows
        assertTrue(Phone.waitFor(() -> {
            long played = den.getPositionMs() / 1000;
            return played > at && text("vsong_timetick").equals(String.format("0:01:%02d", played - 60));
        }, 5000));
        // the next track (185 s) shows from its start as the speaker plays it, not from where the last one was
        shown("vsong_next").performClick();
        assertTrue(Phone.waitFor(() -> time.getMax() == 185, 10000));
        assertTrue(time.getProgress() <= den.getPositionMs() / 1000 + 1
                && text("vsong_timetick").equals(String.format("0:00:%02d", time.getProgress())));
        shown("vsong_play").performClick();
        assertTrue(Phone.waitFor(() -> den.getTransportState().equals("PAUSED_PLAYBACK"), 10000));
        SeekBar volume = shown("vseek_vol");
        drag(volume, 0.45f);
        int set = volume.getProgress();
        assertTrue(set > 40);
        assertTrue(Phone.waitFor(() -> den.getVolume() == set, 10000));
    }
}
