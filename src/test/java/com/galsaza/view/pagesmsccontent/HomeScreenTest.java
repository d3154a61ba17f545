package com.galsaza.view.pagesmsccontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galsaza.action.AppFirstTimeSessions;
import com.galsaza.app.Phone;
import com.galsaza.app.TestWAApplication;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccenter.marshallplaycotrol.PlayControlGroupActivity2;
import com.galsaza.view.pagesmsccontent.deviceinfo.DeviceOptionMenuActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.menu.HomeLeftMenuActivity;
import com.galsaza.view.pagesmsccontent.welcome.WelcomeStayUpdatedActivity;
import com.pulltorefresh.library.view.PTRListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;


import standin.speaker.StandInSpeaker;

/**
 * The home screen's jobs: the speaker list and what its rows, pull, drawer, broadcasts and the
 * volume keys do, against two stand-in speakers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestWAApplication.class)
public class HomeScreenTest {
    private StandInSpeaker kitchen;
    private StandInSpeaker hall;
    private MusicContentPagersActivity activity;

    @Before
    public void setUp() throws Exception {
        System.setProperty("ssdp.target", "127.0.0.4:1900,127.0.0.5:1900");
        kitchen = StandInSpeaker.start("127.0.0.4", "Kitchen");
        hall = StandInSpeaker.start("127.0.0.5", "Hall");
    }

    @After
    public void tearDown() {
        WAApplication.shutdownServices();
        ((TestWAApplication) WAApplication.instance).destroyServices();
        WAApplication.instance.activeDevice = null;
        MenuContentRightFragment.groupOperating = false;
        MenuContentRightFragment.slaveExited = false;
        MenuContentRightFragment.pendingSlaveFound = false;
        kitchen.stop();
        hall.stop();
    }

    /** The launcher started as a phone on the home Wi-Fi does, on the first run or a later one. */
    private void start(boolean firstRun) throws Exception {
        Phone.onHomeWifi("127.0.1.1");
        Phone.bluetoothOn();
        // A fresh install has no "first_start" and reads as a first run; written through the
        // class that reads it, whose preferences are those of the first app in this JVM.
        AppFirstTimeSessions.saveAppRunFirstStatus(firstRun);
        activity = Robolectric.buildActivity(MusicContentPagersActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().visible().get();
        Phone.wifiStateBroadcast(WifiManager.WIFI_STATE_ENABLED);
    }

    /**
     * Starts the app on a later run: the device search page shows, hands over to the home screen
     * once it has found speakers, and the list shows both.
     */
    private void startWithList() throws Exception {
        start(false);
        LinkDeviceAddActivity search = Phone.openStarted(activity, LinkDeviceAddActivity.class);
        assertNotNull(search);
        assertTrue(Phone.waitFor(search::isFinishing, 15000));
        assertTrue(MusicContentPagersActivity.pageSwitching);
        assertTrue(Phone.waitFor(() -> row("Kitchen") != null && row("Hall") != null, 10000));
    }

    private <T extends View> T view(View parent, String id) {
        return parent.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    private ListView list() {
        return view(activity.getWindow().getDecorView(), "vdslv");
    }

    /** The list rows that show the speaker's name. */
    private List<View> rows(String name) {
        ListView list = list();
        List<View> found = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = view(list.getChildAt(i), "drag_handle_title");
            if (title != null && name.contentEquals(title.getText())) {
                found.add(list.getChildAt(i));
            }
        }
        return found;
    }

    /** The first list row that shows the speaker's name, or null. */
    private View row(String name) {
        List<View> found = rows(name);
        return found.isEmpty() ? null : found.get(0);
    }

    private Intent nextStarted(Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void firstRunOpensWelcomePages() throws Exception {
        start(true);
        Intent welcome = nextStarted(WelcomeStayUpdatedActivity.class);
        assertNotNull(welcome);
        assertEquals("welcome", welcome.getStringExtra("FRAGMENT_TAG"));
    }

    @Test
    public void listsBothSpeakersWithTrackAndVolume() throws Exception {
        startWithList();
        for (String name : new String[] {"Kitchen", "Hall"}) {
            View row = row(name);
            assertEquals("Stand-in Band", ((TextView) view(row, "vsong_singer")).getText().toString());
            assertEquals(30, ((SeekBar) view(row, "vdevice_select_volseeker")).getProgress());
        }
    }

    @Test
    public void pullToRefreshScansAgain() throws Exception {
        startWithList();
        PTRListView pull = view(activity.getWindow().getDecorView(), "list_dev");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<ScanCallback> before = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        touch(pull, MotionEvent.ACTION_DOWN, 100, 20);
        touch(pull, MotionEvent.ACTION_MOVE, 100, 80);
        touch(pull, MotionEvent.ACTION_MOVE, 100, 600);
        touch(pull, MotionEvent.ACTION_UP, 100, 600);
        assertTrue(pull.isRefreshing());
        shadowOf(Looper.getMainLooper()).idle();
        List<ScanCallback> after = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        assertEquals(1, after.size());
        assertNotEquals(before, after);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(!pull.isRefreshing() && row("Kitchen") != null && row("Hall") != null);
    }

    @Test
    public void sliderAndChannelButtonChangeTheSpeaker() throws Exception {
        startWithList();
        SeekBar slider = view(row("Kitchen"), "vdevice_select_volseeker");
        float left = slider.getPaddingLeft();
        float width = slider.getWidth() - left - slider.getPaddingRight();
        touch(slider, MotionEvent.ACTION_DOWN, left + width * 0.30f, 5);
        touch(slider, MotionEvent.ACTION_MOVE, left + width * 0.45f, 5);
        Phone.waitFor(() -> false, 300);
        touch(slider, MotionEvent.ACTION_UP, left + width * 0.45f, 5);
        int set = slider.getProgress();
        assertTrue(set > 40);
        assertTrue(Phone.waitFor(() -> kitchen.getVolume() == set, 10000));
        view(row("Hall"), "vdevice_select_channel_bar").performClick();
        assertTrue(Phone.waitFor(() -> hall.getChannel() == 1, 10000));
        assertEquals(30, hall.getVolume());
        assertEquals(0, kitchen.getChannel());
    }

    @Test
    public void rowOpensPlayControlAndGearOpensSettings() throws Exception {
        startWithList();
        view(row("Hall"), "drag_handle_title").performClick();
        assertNotNull(nextStarted(PlayControlGroupActivity2.class));
        assertEquals("Hall", WAApplication.instance.activeDevice.Name);
        view(row("Kitchen"), "vmenu_setting_device").performClick();
        assertNotNull(nextStarted(DeviceOptionMenuActivity.class));
        assertEquals("Kitchen", WAApplication.instance.activeDevice.Name);
    }

    @Test
    public void drawerEntriesOpenMenuPagesAndFeedback() throws Exception {
        startWithList();
        View root = activity.getWindow().getDecorView();
        view(root, "vback").performClick();
        ListView menu = view(root, "menu_list");
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        Intent help = nextStarted(HomeLeftMenuActivity.class);
        assertEquals("MENU_HELP", help.getStringExtra("FRAGMENT_TARGET"));
        menu.performItemClick(menu.getChildAt(4), 4, 4);
        Intent feedback = nextStarted(ContainerActivity.class);
        assertEquals("feedback_debug", feedback.getStringExtra("FRAGMENT_TAG"));
    }

    @Test
    public void wifiAndSpeakerLossUpdateTheList() throws Exception {
        startWithList();
        // the speaker is switched off and says byebye
        hall.stop();
        assertTrue(Phone.waitFor(() -> row("Hall") == null && row("Kitchen") != null, 10000));
        Phone.wifiStateBroadcast(WifiManager.WIFI_STATE_DISABLED);
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        assertEquals(View.INVISIBLE, view(root, "list_dev").getVisibility());
        assertEquals(View.VISIBLE, view(root, "layout_no_device").getVisibility());
        Phone.wifiStateBroadcast(WifiManager.WIFI_STATE_ENABLED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(root, "list_dev").getVisibility());
        assertEquals(View.GONE, view(root, "layout_no_device").getVisibility());
        assertNotNull(row("Kitchen"));
    }

    @Test
    public void bluetoothOffOpensAddSpeakerPage() throws Exception {
        startWithList();
        Phone.bluetoothOff();
        Intent[] add = new Intent[1];
        assertTrue(Phone.waitFor(() -> (add[0] = nextStarted(LinkDeviceAddActivity.class)) != null, 10000));
        assertEquals("home", add[0].getStringExtra("nobt"));
    }

    @Test
    public void volumeKeysChangeSelectedSpeaker() throws Exception {
        startWithList();
        // the user picks the speaker (play control opens) and comes back to the list
        view(row("Hall"), "drag_handle_title").performClick();
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(Phone.waitFor(() -> hall.getVolume() == 35, 10000));
        assertEquals(30, kitchen.getVolume());
    }

    @Test
    public void backLeavesTheHomeScreen() throws Exception {
        startWithList();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue("back closes the home screen", activity.isFinishing());
    }

    /** Drags the speaker's row by its handle, as a finger does, and drops it on the row given. */
    private void drag(String name, Supplier<View> onto) {
        ListView list = list();
        View handle = view(row(name), "drag_handle");
        int[] at = new int[2];
        int[] base = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(base);
        float x = at[0] - base[0] + handle.getWidth() / 2f;
        float y = at[1] - base[1] + handle.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View target = onto.get();
        float toY = target.getTop() + target.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_MOVE, x, toY);
        touch(list, MotionEvent.ACTION_UP, x, toY);
    }

    /** The list's first drop-out row, or null. */
    private View releaseRow() {
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (view(list.getChildAt(i), "vendrelease_first_hinter") != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void dragGroupsAndUngroupsSpeakers() throws Exception {
        startWithList();
        MenuContentRightFragment home = (MenuContentRightFragment) activity.getSupportFragmentManager().getFragments().get(0);
        drag("Kitchen", () -> row("Hall"));
        assertTrue(Phone.waitFor(() -> kitchen.getMaster() == hall && !home.operating, 15000));
        // Kitchen shows once, in Hall's group (a slave row has no track line)
        assertTrue(Phone.waitFor(() -> rows("Kitchen").size() == 1 && view(row("Kitchen"), "vsong_singer") == null, 10000));
        drag("Kitchen", this::releaseRow);
        assertTrue(Phone.waitFor(() -> kitchen.getMaster() == null && hall.getSlaves().isEmpty(), 10000));
        // the speaker comes back on the home network with its own row
        assertTrue(Phone.waitFor(() -> !MenuContentRightFragment.groupOperating, 10000));
        assertTrue(Phone.waitFor(() -> rows("Kitchen").size() == 1 && view(row("Kitchen"), "vsong_singer") != null, 10000));
    }
}
