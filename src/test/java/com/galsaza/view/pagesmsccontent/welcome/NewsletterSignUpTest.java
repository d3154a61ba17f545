package com.galsaza.view.pagesmsccontent.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galsaza.action.AppFirstTimeSessions;
import com.galsaza.app.Phone;
import com.galsaza.app.TestWAApplication;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.menu.HomeLeftMenuActivity;
import com.galsaza.view.pagesmsccontent.menu.view.account.SettingsFragment;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.cloud.NewsletterServer;

/**
 * The newsletter sign-up of the first run's welcome pages, and the sign-up and withdrawal of the
 * menu's settings, against the newsletter stand-in on the address the settings give.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestWAApplication.class)
public class NewsletterSignUpTest {
    private static NewsletterServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new NewsletterServer("127.0.0.1", 0);
        server.start();
        // read by config.ConfigLoader when the app starts
        System.setProperty("newsletter.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("newsletter.url");
        server.stop();
    }

    @After
    public void tearDown() {
        WAApplication.shutdownServices();
        ((TestWAApplication) RuntimeEnvironment.getApplication()).destroyServices();
    }

    private static Fragment shown(FragmentActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    private static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    @Test
    public void firstRunSignUpGivesTheEmailPermission() throws Exception {
        Phone.onHomeWifi("127.0.1.1");
        Phone.bluetoothOn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        AppFirstTimeSessions.saveAppRunFirstStatus(true);
        MusicContentPagersActivity home = Robolectric.buildActivity(MusicContentPagersActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().visible().get();
        WelcomeStayUpdatedActivity welcome = Phone.openStarted(home, WelcomeStayUpdatedActivity.class);
        assertNotNull(welcome);
        Phone.wifiStateBroadcast(WifiManager.WIFI_STATE_ENABLED);
        assertTrue(Phone.waitFor(welcome::isWifiEnabled, 10000));
        // the terms box starts ticked
        click(welcome, res("btn_next", "id"));
        assertTrue(Phone.waitFor(() -> shown(welcome, res("activity_content", "id")) instanceof DirectIntroduceGroupFragment, 10000));
        click(welcome, res("btn_skip", "id"));
        assertTrue(Phone.waitFor(() -> shown(welcome, res("activity_content", "id")) instanceof StayUpdatedFragment, 10000));

        String email = "listener@home.test";
        ((EditText) welcome.findViewById(res("edit", "id"))).setText(email);
        assertTrue(Phone.waitFor(() -> welcome.findViewById(res("btn_next", "id")).isEnabled(), 10000));
        click(welcome, res("btn_next", "id"));
        assertTrue(Phone.waitFor(() -> shown(welcome, res("activity_content", "id")) instanceof ShareDataFragment, 10000));
        JsonObject account = server.account(email);
        assertNotNull(account);
        assertTrue(account.get("PermissionEmail__c").getAsBoolean());
        assertFalse(account.get("HasOptedOutOfEmail").getAsBoolean());
    }

    @Test
    public void settingsSignUpAndWithdrawal() throws Exception {
        // as the home screen's drawer opens the settings
        HomeLeftMenuActivity menu = Robolectric.buildActivity(HomeLeftMenuActivity.class,
                new Intent().putExtra("FRAGMENT_TARGET", "MENU_SETTINGS")).setup().visible().get();
        ListView list = menu.findViewById(res("setting_list", "id"));
        assertTrue(Phone.waitFor(() -> shown(menu, res("vlink_add_frame", "id")) instanceof SettingsFragment && list.getChildCount() > 0, 10000));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(Phone.waitFor(() -> menu.findViewById(res("edit", "id")) != null, 10000));
        String email = "reader@home.test";
        ((EditText) menu.findViewById(res("edit", "id"))).setText(email);
        click(menu, res("btn_next", "id"));
        assertTrue(Phone.waitFor(() -> server.account(email) != null
                && shown(menu, res("vlink_add_frame", "id")) instanceof SettingsFragment, 10000));
        assertTrue(server.account(email).get("PermissionEmail__c").getAsBoolean());

        // the first entry now opens the subscription, whose button asks to confirm the withdrawal
        assertEquals(menu.getString(res("marshall_content_Email_subscription", "string")), label(list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(Phone.waitFor(() -> menu.findViewById(res("txt_email_hint", "id")) != null, 10000));
        click(menu, res("btn_next", "id"));
        assertTrue(Phone.waitFor(() -> menu.findViewById(res("btn_cancel", "id")) != null, 10000));
        click(menu, res("btn_next", "id"));
        assertTrue(Phone.waitFor(() -> shown(menu, res("vlink_add_frame", "id")) instanceof SettingsFragment, 10000));
        JsonObject account = server.account(email);
        assertFalse(account.get("PermissionEmail__c").getAsBoolean());
        assertTrue(account.get("HasOptedOutOfEmail").getAsBoolean());
        assertEquals(menu.getString(res("marshall_content_Sign_up", "string")), label(list));
    }

    /** The title of the list's first row. */
    private static String label(ListView list) {
        return ((TextView) list.getChildAt(0).findViewById(res("vName", "id"))).getText().toString();
    }

    /** The app's resource of that name and type. */
    private static int res(String name, String type) {
        Context app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }
}
