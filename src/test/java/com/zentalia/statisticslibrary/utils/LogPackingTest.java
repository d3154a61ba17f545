package com.zentalia.statisticslibrary.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The rules a log upload rests on: the logs are copied, encrypted in place and zipped with their
 * folder layout, and the request signature's hashes.
 */
public class LogPackingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(File dir, String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void encryptionRoundTripsAndNeedsAKey() throws Exception {
        File dir = tmp.newFolder("encrypt");
        File appLog = write(dir, "App/app.log", "line one\nline two\n");
        File crashLog = write(dir, "Crash/crash.log", "java.lang.IllegalStateException");

        new StatisticsAESHelper().encrypt(dir.getPath());
        assertEquals("line one\nline two\n", new String(Files.readAllBytes(appLog.toPath()), StandardCharsets.UTF_8));

        StatisticsAESHelper helper = new StatisticsAESHelper("log key");
        helper.encrypt(dir.getPath());
        byte[] sealed = Files.readAllBytes(appLog.toPath());
        assertEquals(16 + 32, sealed.length);
        assertArrayEquals("line one\nline two\n".getBytes(StandardCharsets.UTF_8), helper.decrypt(sealed));
        assertEquals("java.lang.IllegalStateException",
                new String(helper.decrypt(Files.readAllBytes(crashLog.toPath())), StandardCharsets.UTF_8));
    }

    @Test
    public void copyAndZipKeepTheFolderLayout() throws Exception {
        File logs = tmp.newFolder("Logs");
        write(logs, "App/app.log", "app");
        write(logs, "Firmware/master-Kitchen.log", "syslog");
        File staging = new File(tmp.getRoot(), "S3Logs/encrypt");
        File zip = new File(tmp.getRoot(), "S3Logs/zip/log.zip");

        assertFalse(ToolUtils.copy(new File(logs, "missing").getPath(), staging.getPath()));
        assertTrue(ToolUtils.copy(logs.getPath() + File.separator, staging.getPath() + File.separator));
        assertTrue(ToolUtils.makeZIP(staging.getPath() + File.separator, zip.getPath()));
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(2, entries.size());
        assertEquals("app", entries.get("App/app.log"));
        assertEquals("syslog", entries.get("Firmware/master-Kitchen.log"));
        assertFalse(ToolUtils.makeZIP(tmp.newFolder("empty").getPath(), new File(tmp.getRoot(), "e.zip").getPath()));
    }

    @Test
    public void signatureHashesMatchTheStandardVectors() throws Exception {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", ToolUtils.getSHA256("abc"));
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                ToolUtils.bytesToHex(ToolUtils.HmacSHA256("what do ya want for nothing?",
                        "Jefe".getBytes(StandardCharsets.UTF_8))));
    }
}
