package com.galsaza.view.pagesdevcenter.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.galsaza.action.AppFirstTimeSessions;
import com.galsaza.action.log.LogUtils2;
import com.galsaza.app.Phone;
import com.galsaza.app.TestWAApplication;
import com.galsaza.view.pagesmsccontent.ContainerActivity;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.google.gson.JsonObject;
import com.k.f.dialog.MessageDialog;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.cloud.StatisticsServer;

/**
 * Feedback sent from the home drawer's feedback page: the zipped logs reach the statistics
 * stand-in's store with the mail metadata, the page shows the confirmation ID that comes back,
 * and the upload's report reaches the event service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestWAApplication.class)
public class FeedbackPageTest {
    private static StatisticsServer server;

    /** Runs before the app starts, so that its settings name the stand-in. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new StatisticsServer("127.0.0.1", 0);
        server.start();
        System.setProperty("statistics.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("statistics.url");
        server.stop();
    }

    @After
    public void tearDown() {
        server.objects().clear();
        ((TestWAApplication) RuntimeEnvironment.getApplication()).destroyServices();
    }

    private static <T extends View> T view(View root, String id) {
        return root.findViewById(root.getResources().getIdentifier(id, "id", root.getContext().getPackageName()));
    }

    private static MessageDialog shownDialog() {
        return ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing()
                ? (MessageDialog) ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void feedbackFromTheDrawerUploadsTheLogs() throws Exception {
        Phone.onHomeWifi("127.0.1.1");
        Phone.bluetoothOn();
        AppFirstTimeSessions.saveAppRunFirstStatus(false);
        MusicContentPagersActivity home = Robolectric.buildActivity(MusicContentPagersActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().visible().get();
        // a log that an earlier run left in the folder the page uploads
        File crashLog = new File(LogUtils2.crashLogDir, "crash.log");
        crashLog.getParentFile().mkdirs();
        Files.writeString(crashLog.toPath(), "Thread: main\n");

        View root = home.getWindow().getDecorView();
        view(root, "vback").performClick();
        ListView menu = view(root, "menu_list");
        menu.performItemClick(menu.getChildAt(4), 4, 4);
        ContainerActivity page = Phone.openStarted(home, ContainerActivity.class);
        View form = page.getWindow().getDecorView();
        ((EditText) view(form, "et_subject")).setText("No sound");
        ((EditText) view(form, "et_email")).setText("user@mail.example");
        ((EditText) view(form, "et_desc")).setText("The kitchen speaker stays silent");
        view(form, "vmore").performClick();
        // the page asks before it sends, then uploads after its 5 s wait
        MessageDialog confirm = shownDialog();
        confirm.optionButton.performClick();
        assertTrue(Phone.waitFor(() -> shownDialog() != null && shownDialog() != confirm, 60000));
        // the page shows the confirmation ID that came back
        String shown = shownDialog().messageView.getText().toString();
        String confirmationID = shown.substring(shown.lastIndexOf(' ') + 1);
        assertTrue(shown, shown.endsWith("Your confirmation ID is " + confirmationID) && !confirmationID.isEmpty());

        assertEquals(1, server.objects().size());
        String objectPath = server.objects().keySet().iterator().next();
        assertTrue(objectPath, objectPath.startsWith("logs/unknow/custom_feedback/" + confirmationID));
        StatisticsServer.StoredObject zip = server.objects().get(objectPath);
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.data))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals("Thread: main\n", entries.get("Crash/crash.log"));
        assertTrue(decode(zip.metadata.get("subject")).startsWith("Debug log - "));
        assertEquals("logs@mail.example", decode(zip.metadata.get("recipients")));
        String mail = decode(zip.metadata.get("confirmation"));
        assertTrue(mail, mail.startsWith("ConfirmationID:" + confirmationID + "\n"));
        assertTrue(mail, mail.contains("Subject: No sound\nEmail: user@mail.example\nComment: The kitchen speaker stays silent\n"));

        // the upload's own report reaches the event service
        JsonObject[] report = new JsonObject[1];
        assertTrue(Phone.waitFor(() -> {
            for (JsonObject event : server.events()) {
                if (event.get("action").getAsString().equals("uploadLog")) {
                    report[0] = event.getAsJsonObject("data");
                }
            }
            return report[0] != null;
        }, 10000));
        assertEquals(confirmationID, report[0].get("confirmID").getAsString());
        assertEquals("1", report[0].get("result").getAsString());
    }

    @Test
    public void leavingThePageWhileTheUploadRunsKeepsTheAppUp() throws Exception {
        Phone.onHomeWifi("127.0.1.1");
        Phone.bluetoothOn();
        AppFirstTimeSessions.saveAppRunFirstStatus(false);
        MusicContentPagersActivity home = Robolectric.buildActivity(MusicContentPagersActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().visible().get();
        View root = home.getWindow().getDecorView();
        view(root, "vback").performClick();
        ListView menu = view(root, "menu_list");
        menu.performItemClick(menu.getChildAt(4), 4, 4);
        // the page as the system creates it, kept so that it can be taken down when the user leaves
        Intent started = shadowOf(home).getNextStartedActivity();
        while (started.getComponent() == null || !started.getComponent().getClassName().equals(ContainerActivity.class.getName())) {
            started = shadowOf(home).getNextStartedActivity();
        }
        ActivityController<ContainerActivity> page = Robolectric.buildActivity(ContainerActivity.class, started).setup().visible();
        View form = page.get().getWindow().getDecorView();
        ((EditText) view(form, "et_subject")).setText("No sound");
        ((EditText) view(form, "et_desc")).setText("The kitchen speaker stays silent");
        view(form, "vmore").performClick();
        // the statistics library takes one upload per 5 s of real time in a process, and the
        // class's other test may have just uploaded
        Phone.waitFor(() -> false, 5000);
        shownDialog().optionButton.performClick();
        // the upload starts after the page's 5 s wait; the system takes the page down once the
        // upload has reached the stand-in (leaving by back would keep the form for a later resend)
        int asked = server.uploadRequests().size();
        assertTrue(Phone.waitFor(() -> server.uploadRequests().size() > asked, 60000));
        page.pause().stop().destroy();
        // the page's callback posts the result, then logs it; the result then comes to a page that is gone
        assertTrue(Phone.waitFor(() -> ShadowLog.getLogsForTag("FEEDBACK").stream()
                .anyMatch(line -> line.msg.startsWith("uploadLogs onSuccess")), 10000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.objects().size());
    }

    private static String decode(String base64) {
        return new String(Base64.decode(base64, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
