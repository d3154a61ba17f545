package com.zentalia.statisticslibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.zentalia.statisticslibrary.model.OnUpLoadLogListener;
import com.zentalia.statisticslibrary.utils.ToolUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import config.AppConfig;
import standin.cloud.StatisticsServer;

/**
 * A feedback upload as the feedback sender starts it: the log folder is zipped and reaches the
 * statistics stand-in's S3 store with the mail metadata, and the confirmation ID comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackUploadTest {
    private StatisticsServer server;
    private String savedUrl;

    @Before
    public void startServer() throws Exception {
        server = new StatisticsServer("127.0.0.1", 0);
        server.start();
        savedUrl = AppConfig.statisticsUrl;
        AppConfig.statisticsUrl = server.baseUrl();
    }

    @After
    public void stopServer() {
        AppConfig.statisticsUrl = savedUrl;
        server.stop();
    }

    @Test
    public void feedbackLogsReachTheServiceZipped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File logsDir = new File(app.getExternalFilesDir("AppLog"), "Logs");
        File appLog = new File(logsDir, "App/app.log");
        appLog.getParentFile().mkdirs();
        try (Writer out = new FileWriter(appLog)) {
            out.write("12:00:00 SPEAKER-UI: play pressed\n");
        }
        StatisticManager.getInstance().init(app, "", true);
        // the install registration answers the levels to report
        long registered = System.currentTimeMillis() + 30000;
        while (ToolUtils.getNeedLoadLevel(app).isEmpty() && System.currentTimeMillis() < registered) {
            Thread.sleep(20);
        }
        assertTrue(ToolUtils.getNeedLoadLevel(app).contains("INFO"));

        // the parameters FeedbackSender.uploadLog hands over
        Map<String, String> heaps = new HashMap<>();
        heaps.put("osType", "android");
        heaps.put("logType", "custom_feedback");
        heaps.put("uuid", "unknow");
        heaps.put("project", "App");
        heaps.put("formatVersion", "1");
        heaps.put("EMAIL_MSG", "json={\"parameter\":[{\"name\":\"recipients\",\"value\":\"logs@mail.example\"},"
                + "{\"name\":\"subject\",\"value\":\"Debug log - App\"},{\"name\":\"content\",\"value\":\"Type: FeedbackDebug\"}]}");
        heaps.put("FILE_PATH", logsDir.getAbsolutePath() + File.separator);
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Object> outcome = new AtomicReference<>();
        StatisticManager.getInstance().beginUpload(heaps, new OnUpLoadLogListener() {
            @Override
            public void onInfo(String info) {
            }

            @Override
            public void onFaile(Exception e) {
                outcome.set(e);
                done.countDown();
            }

            @Override
            public void onSuccess(Map<String, Object> result) {
                outcome.set(result);
                done.countDown();
            }
        });
        long end = System.currentTimeMillis() + 60000;
        while (!done.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue("upload result: " + outcome.get(), outcome.get() instanceof Map);
        String confirmationID = (String) ((Map<?, ?>) outcome.get()).get("confirmationID");
        assertEquals(heaps.get("confirmationID"), confirmationID);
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
        assertEquals("12:00:00 SPEAKER-UI: play pressed\n", entries.get("App/app.log"));
        assertEquals("Debug log - App", decode(zip.metadata.get("subject")));
        assertEquals("logs@mail.example", decode(zip.metadata.get("recipients")));
        assertTrue(decode(zip.metadata.get("confirmation")).startsWith("ConfirmationID:" + confirmationID));

        // the upload's own report reaches the event service
        JsonObject report = null;
        long reported = System.currentTimeMillis() + 30000;
        while (report == null && System.currentTimeMillis() < reported) {
            for (JsonObject event : server.events()) {
                if (event.get("action").getAsString().equals("uploadLog")) {
                    report = event.getAsJsonObject("data");
                }
            }
            Thread.sleep(20);
        }
        assertNotNull(report);
        assertEquals(confirmationID, report.get("confirmID").getAsString());
        assertEquals("1", report.get("result").getAsString());
    }

    private static String decode(String base64) {
        return new String(Base64.decode(base64, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
