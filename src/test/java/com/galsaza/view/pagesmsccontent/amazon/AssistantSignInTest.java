package com.galsaza.view.pagesmsccontent.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galsaza.action.AppFirstTimeSessions;
import com.galsaza.app.Phone;
import com.galsaza.app.TestWAApplication;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.deviceinfo.AlexaSettingFragment;
import com.galsaza.view.pagesmsccontent.deviceinfo.DeviceOptionMenuActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.k.f.dialog.LoadingDialog;

import config.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.cloud.SignInServer;
import standin.speaker.StandInSpeaker;

/**
 * The voice-assistant sign-in from a speaker's settings against a stand-in speaker and the
 * sign-in stand-in on the settings' address: sign-in to the success page, a refused sign-in,
 * the settings page's state and request sound, sign-out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestWAApplication.class)
public class AssistantSignInTest {
    private StandInSpeaker speaker;
    private SignInServer signIn;
    private DeviceOptionMenuActivity settings;

    @Before
    public void setUp() throws Exception {
        System.setProperty("ssdp.target", "127.0.0.60:1900");
        speaker = StandInSpeaker.start("127.0.0.60", "Kitchen");
        URI address = URI.create(AppConfig.alexaSplashUrl);
        signIn = new SignInServer(address.getHost(), address.getPort(),
                RuntimeEnvironment.getApplication().getString(res("access_key", "string")),
                RuntimeEnvironment.getApplication().getString(res("security_key", "string")));
        signIn.start();
    }

    @After
    public void tearDown() {
        speaker.stop();
        signIn.stop();
        WAApplication.shutdownServices();
        ((TestWAApplication) RuntimeEnvironment.getApplication()).destroyServices();
        WAApplication.instance.activeDevice = null;
        System.clearProperty("ssdp.target");
    }

    /** The app from its start, the speaker's gear, then the assistant row of its settings. */
    private void openAssistantSettings() throws Exception {
        Phone.onHomeWifi("127.0.1.1");
        Phone.bluetoothOn();
        AppFirstTimeSessions.saveAppRunFirstStatus(false);
        MusicContentPagersActivity home = Robolectric.buildActivity(MusicContentPagersActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().visible().get();
        Phone.wifiStateBroadcast(WifiManager.WIFI_STATE_ENABLED);
        LinkDeviceAddActivity search = Phone.openStarted(home, LinkDeviceAddActivity.class);
        assertTrue(Phone.waitFor(search::isFinishing, 15000));
        ListView list = home.findViewById(res("vdslv", "id"));
        View[] gear = new View[1];
        assertTrue(Phone.waitFor(() -> (gear[0] = gear(list)) != null, 10000));
        gear[0].performClick();
        settings = Phone.openStarted(home, DeviceOptionMenuActivity.class);
        ListView rows = settings.findViewById(res("vlist", "id"));
        assertTrue(Phone.waitFor(() -> rows.getCount() > 0, 10000));
        int last = rows.getCount() - 1;
        rows.performItemClick(rows.getChildAt(last), last, last);
        assertTrue(Phone.waitFor(() -> shown(settings) instanceof AlexaSettingFragment
                && text(settings, res("txt_alexa", "id")).length() > 0, 10000));
    }

    private static View gear(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(res("drag_handle_title", "id"));
            if (title != null && "Kitchen".contentEquals(title.getText())) {
                return list.getChildAt(i).findViewById(res("vmenu_setting_device", "id"));
            }
        }
        return null;
    }

    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(res("vlink_add_frame", "id"));
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /** Clicks the view of that id on the page shown, once the page is of the class given. */
    private static void click(FragmentActivity activity, Class<? extends Fragment> page, int id) throws Exception {
        assertTrue(page.getSimpleName(), Phone.waitFor(() -> page.isInstance(shown(activity)), 10000));
        shown(activity).getView().findViewById(id).performClick();
    }

    /** The setup activity the settings started last, as the system creates and shows it; null if none. */
    private LinkDeviceAddActivity started() {
        Intent intent;
        while ((intent = shadowOf(settings).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(LinkDeviceAddActivity.class.getName())) {
                return Robolectric.buildActivity(LinkDeviceAddActivity.class, intent).setup().visible().get();
            }
        }
        return null;
    }

    /** The sign-in row of the assistant settings, and the sign-in page it starts. */
    private LinkDeviceAddActivity signInRow() throws Exception {
        settings.findViewById(res("layout_sign_out", "id")).performClick();
        LinkDeviceAddActivity[] flow = new LinkDeviceAddActivity[1];
        assertTrue(Phone.waitFor(() -> (flow[0] = started()) != null, 10000));
        return flow[0];
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The web view of the page shown, once it has loaded a page. */
    private static WebView webView(FragmentActivity activity, Class<? extends Fragment> page) throws Exception {
        assertTrue(page.getSimpleName(), Phone.waitFor(() -> page.isInstance(shown(activity))
                && shadowOf((WebView) shown(activity).getView().findViewById(res("id_webView", "id"))).getLastLoadedUrl() != null, 10000));
        return shown(activity).getView().findViewById(res("id_webView", "id"));
    }

    /**
     * Clicks the splash page's button of that id. Robolectric's web view runs no script: the
     * page is fetched from the stand-in and its button's onclick call (object.method('arg')) is
     * made on the object the app registered under that name, as the page's script would.
     */
    private static void clickSplashButton(WebView web, String id) throws Exception {
        String page = get(shadowOf(web).getLastLoadedUrl());
        Matcher call = Pattern.compile("id=\"" + id + "\" onclick=\"(\\w+)\\.(\\w+)\\('([^']*)'\\)").matcher(page);
        assertTrue(call.find());
        Object bridge = shadowOf(web).getJavascriptInterface(call.group(1));
        Method method = bridge.getClass().getMethod(call.group(2), String.class);
        method.invoke(bridge, call.group(3));
    }

    /**
     * Presses the authorize page's form button of that id. Robolectric's web view loads no page:
     * the page is fetched from the stand-in, its form sent as the browser would, and the redirect
     * the stand-in answers is handed to the app's WebViewClient, as the web view does with a
     * redirect.
     */
    private static void pressAuthorizeButton(WebView web, String id) throws Exception {
        String page = get(shadowOf(web).getLastLoadedUrl());
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
        Matcher button = Pattern.compile("id=\"" + id + "\" type=\"submit\" name=\"(\\w+)\" value=\"(\\w+)\"").matcher(page);
        assertTrue(action.find() && hidden.find() && button.find());
        URL form = new URL(new URL(shadowOf(web).getLastLoadedUrl()), action.group(1) + "?" + hidden.group(1) + "="
                + hidden.group(2) + "&" + button.group(1) + "=" + button.group(2));
        HttpURLConnection connection = (HttpURLConnection) form.openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String redirect = connection.getHeaderField("Location");
        connection.disconnect();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
    }

    private String speakerApi(String command) throws Exception {
        return get("http://" + speaker.getIp() + "/httpapi.asp?command=" + command);
    }

    /** Picks the language row with that code on the language page shown. */
    private static void pickLanguage(FragmentActivity activity, String code) throws Exception {
        assertTrue(Phone.waitFor(() -> shown(activity) instanceof AlexaLanguageFragment, 10000));
        ListView list = shown(activity).getView().findViewById(res("vlist_lan", "id"));
        java.util.List<com.galsaza.model.alexa.AlexaAuthInfo> languages = AlexaLanguages.getLanguages();
        for (int i = 0; i < languages.size(); i++) {
            if (languages.get(i).clientId.equals(code)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError(code);
    }

    /** The code of the row that shows the tick on the language page shown, or null. */
    private static String tickedLanguage(FragmentActivity activity) {
        ListView list = shown(activity).getView().findViewById(res("vlist_lan", "id"));
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getAdapter().getView(i, null, list).findViewById(res("img_checked", "id")).getVisibility() == View.VISIBLE) {
                return AlexaLanguages.getLanguages().get(i).clientId;
            }
        }
        return null;
    }

    @Test
    public void signInFromSettingsEndsOnSuccessWithTokensAndLanguage() throws Exception {
        signIn.useSplash(RuntimeEnvironment.getApplication().getString(res("app_name", "string")), "100");
        openAssistantSettings();
        assertEquals(settings.getString(res("marshall_setting_Sign_In", "string")), text(settings, res("txt_alexa", "id")));
        assertTrue(settings.findViewById(res("txt_alexa", "id")).isShown());
        LinkDeviceAddActivity flow = signInRow();
        clickSplashButton(webView(flow, AmazonSplashFragment.class), "setup");
        pressAuthorizeButton(webView(flow, AmazonLoginFragment.class), "signin");
        click(flow, AlexaSignedFragment.class, res("vbtn_next", "id"));
        assertTrue(Phone.waitFor(() -> "en-US".equals(tickedLanguage(flow)), 10000));
        pickLanguage(flow, "de-DE");
        click(flow, AlexaLanguageFragment.class, res("btn_next", "id"));
        click(flow, OpenAlexaAppFragment.class, res("vmore", "id"));
        click(flow, AlexaLoginSuccessFarFieldFragment.class, res("btn_next", "id"));
        click(flow, AlexaOptionFarFieldFragment.class, res("btn_next", "id"));
        assertTrue(Phone.waitFor(() -> shown(flow) instanceof AmazonLoginSuccessFragment, 10000));
        assertTrue(signIn.issued(speaker.getAlexaAccessToken()));
        assertEquals("de-DE", speakerApi("alexaGetLanguage"));

        // the second language, from the settings' language row
        settings.findViewById(res("layout_language", "id")).performClick();
        LinkDeviceAddActivity language = started();
        assertNotNull(language);
        assertTrue(Phone.waitFor(() -> shown(language) instanceof AlexaLanguageFragment
                && "de-DE".equals(tickedLanguage(language)), 10000));
        pickLanguage(language, "en-GB");
        click(language, AlexaLanguageFragment.class, res("btn_next", "id"));
        assertTrue(Phone.waitFor(() -> {
            try {
                return "en-GB".equals(speakerApi("alexaGetLanguage"));
            } catch (Exception e) {
                return false;
            }
        }, 5000));
    }

    @Test
    public void nextWithAnUnknownSpeakerLanguageAndNoRowChosenStaysOnThePage() throws Exception {
        speakerApi("setAmazonAccessToken:Atza|on-speaker:Atzr|on-speaker");
        speakerApi("alexaSetLanguage:pt-BR");
        openAssistantSettings();
        settings.findViewById(res("layout_language", "id")).performClick();
        LinkDeviceAddActivity language = started();
        assertNotNull(language);
        // the page has read the speaker's language once its loading dialog is gone; no row matches
        assertTrue(Phone.waitFor(() -> shown(language) instanceof AlexaLanguageFragment
                && ShadowDialog.getLatestDialog() instanceof LoadingDialog && !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertNull(tickedLanguage(language));
        click(language, AlexaLanguageFragment.class, res("btn_next", "id"));
        assertTrue(shown(language) instanceof AlexaLanguageFragment);
        assertEquals("pt-BR", speakerApi("alexaGetLanguage"));
    }

    @Test
    public void refusedSignInGoesBackToTheSignInStart() throws Exception {
        openAssistantSettings();
        LinkDeviceAddActivity flow = signInRow();
        click(flow, AlexaReadyInfoFragment.class, res("vbtn_next", "id"));
        pressAuthorizeButton(webView(flow, AmazonLoginFragment.class), "refuse");
        assertTrue(Phone.waitFor(() -> shown(flow) instanceof AlexaReadyInfoFragment, 10000));
        assertEquals("", speaker.getAlexaAccessToken());
    }

    @Test
    public void settingsShowSignedInStateAndToggleRequestSound() throws Exception {
        speakerApi("setAmazonAccessToken:Atza|on-speaker:Atzr|on-speaker");
        openAssistantSettings();
        assertEquals(settings.getString(res("marshall_setting_Sign_Out", "string")), text(settings, res("txt_alexa", "id")));
        assertEquals(View.VISIBLE, settings.findViewById(res("layout_language", "id")).getVisibility());
        ToggleButton sound = settings.findViewById(res("vonoff", "id"));
        assertTrue(Phone.waitFor(() -> settings.findViewById(res("layout_request_sound", "id")).getVisibility() == View.VISIBLE
                && sound.isChecked(), 10000));
        sound.performClick();
        assertTrue(Phone.waitFor(() -> {
            try {
                return speakerApi("getAsrStatus").contains("\"have_prompt\":0");
            } catch (Exception e) {
                return false;
            }
        }, 5000));
    }

    @Test
    public void signOutClearsTheSpeakersSignIn() throws Exception {
        speakerApi("setAmazonAccessToken:Atza|on-speaker:Atzr|on-speaker");
        openAssistantSettings();
        LinkDeviceAddActivity flow = signInRow();
        click(flow, AlexaLogoutFragment.class, res("vbtn_next", "id"));
        assertTrue(Phone.waitFor(() -> shown(flow) instanceof AmazonSignOutFragment, 10000));
        assertEquals("", speaker.getAlexaAccessToken());
    }

    /** The app's resource of that name and type. */
    private static int res(String name, String type) {
        Context app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }
}
