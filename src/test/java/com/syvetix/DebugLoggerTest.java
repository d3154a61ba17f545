package com.syvetix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galsaza.action.log.AppLogger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import config.AppLogTagUtil;

/** The log file that feedback uploads: only the filtered tags, only while logging runs. */
@RunWith(RobolectricTestRunner.class)
public class DebugLoggerTest {

    @After
    public void stop() {
        DebugLogger.stop(RuntimeEnvironment.getApplication());
    }

    @Test
    public void writesFilteredTagsOnlyWhileStarted() throws Exception {
        DebugInfoItem info = DebugInfoItem.getmInstance();
        info.setbDebug(true);
        info.setbWriteUserFilterLog(true);
        info.setRootLogPath(RuntimeEnvironment.getApplication().getFilesDir() + "/Logs/");
        info.setmTags(AppLogTagUtil.getTagsList());
        DebugLogger.init(RuntimeEnvironment.getApplication(), info);
        DebugLogger.clearLog();

        AppLogger.logTagged(AppLogTagUtil.Firmware_TAG, "before start");
        DebugLogger.start(RuntimeEnvironment.getApplication());
        AppLogger.logTagged(AppLogTagUtil.Firmware_TAG, "check products");
        AppLogger.DebugLog.logUi("home shown");
        AppLogger.logTagged("OTHER", "not a filtered tag");
        DebugLogger.stop(RuntimeEnvironment.getApplication());
        AppLogger.e(AppLogTagUtil.BLE_TAG, "after stop");

        File file = DebugLogger.logFile();
        assertTrue(file.getPath().endsWith("Logs/App/app.log"));
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains(AppLogTagUtil.Firmware_TAG + ": check products"));
        assertTrue(text.contains(AppLogTagUtil.LogTag + ": home shown"));
        for (String absent : Arrays.asList("before start", "not a filtered tag", "after stop")) {
            assertFalse(absent, text.contains(absent));
        }

        DebugLogger.clearLog();
        assertFalse(file.exists());
    }
}
