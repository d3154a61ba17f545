package com.galsaza.utils.FirmwareUpdateWithApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galsaza.action.log.LogFileUtils;
import com.galsaza.app.Phone;
import com.galsaza.app.TestWAApplication;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.MasterDeviceRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import config.AppConfig;
import standin.cloud.FirmwareServer;
import standin.speaker.StandInSpeaker;

/**
 * The firmware check that the UPnP session queues for a speaker that reports an update
 * (VerUpdateFlag 1), with the download service running as the home screen starts it, against the
 * stand-in firmware server at the address of the app's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareCheckTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    @Config(application = TestWAApplication.class)
    public void speakerReportingAnUpdateGetsVerifiedImageAndFlag() throws Exception {
        FirmwareServer server = new FirmwareServer();
        String[] address = AppConfig.firmwareServer.split(":");
        server.start(address[0], Integer.parseInt(address[1]));
        // FirmwarePaths took the settings of the JVM's first test that used it
        FirmwarePaths.productsUrlFormat = String.format("http://%s/wifi_audio_image_v2/products.xml", AppConfig.firmwareServer);
        File image = FirmwareServer.makeImage(tmp.newFile("speaker_image.bin"), 256 * 1024);
        System.setProperty("ssdp.target", "127.0.0.7:1900");
        StandInSpeaker speaker = StandInSpeaker.start("127.0.0.7", "Kitchen");
        String project = System.getProperty("standin.speaker.project", "Acton");
        server.addProduct(speaker.getUuid().substring(0, 8), project, "20240501", image);
        File folder = new File(FirmwarePaths.rootDir, speaker.getUuid().substring(0, 8) + project);
        // the checker and the files of an earlier test's app are not this app's
        Field checker = FirmwareChecker.class.getDeclaredField("instance");
        checker.setAccessible(true);
        checker.set(null, null);
        FirmwareChecker.pendingDevices.clear();
        LogFileUtils.FileUtils.deleteFile(folder);
        try {
            speaker.offerFirmware("4.2.9000");
            Phone.onHomeWifi("127.0.1.1");
            FirmwareDownloadService service = Robolectric.buildService(FirmwareDownloadService.class).create().get();
            MasterDeviceRegistry registry = MasterDeviceRegistry.getInstance();
            assertTrue(Phone.waitFor(() -> registry.getDeviceByIp("127.0.0.7") != null, 10000));
            DeviceItem device = registry.getDeviceByIp("127.0.0.7");
            File productInfo = new File(folder, "productinfo.txt");
            // the check and the download run at once rather than after their threads' pauses
            assertTrue(Phone.waitFor(() -> {
                wake(FirmwareChecker.updateThread);
                wake(service.workerThread);
                return read(productInfo).contains("\"finish\":\"YES\"") && read(productInfo).contains("20240501");
            }, 20000));
            assertTrue(server.requests().contains("GET " + FirmwareServer.BASE + "/products.xml"));
            assertEquals(FileHashUtils.getFileMd5(image), FileHashUtils.getFileMd5(new File(folder, image.getName())));

            // the next report of the speaker finds the verified image and flags the update
            FirmwareChecker.addToQueue(device);
            assertTrue(Phone.waitFor(() -> {
                wake(FirmwareChecker.updateThread);
                return device.devInfoExt.getVerUpdateFlag() == 1;
            }, 15000));
        } finally {
            WAApplication.shutdownServices();
            FirmwareChecker.pendingDevices.clear();
            speaker.stop();
            System.clearProperty("ssdp.target");
            server.stop();
            LogFileUtils.FileUtils.deleteFile(folder);
        }
    }

    /** Ends the pause of a thread that sleeps between its rounds. */
    private static void wake(Thread thread) {
        if (thread != null && thread.getState() == Thread.State.TIMED_WAITING) {
            thread.interrupt();
        }
    }

    @Test
    public void downloadIsKeptOnlyWithMatchingMd5() throws Exception {
        File folder = new File(FirmwarePaths.rootDir, "0000TEST");
        folder.mkdirs();
        try {
            checkMd5Rule(folder);
        } finally {
            // a folder without a download record would hold up the download service
            LogFileUtils.FileUtils.deleteFile(folder);
        }
    }

    private void checkMd5Rule(File folder) throws Exception {
        File image = FirmwareServer.makeImage(new File(folder, "image.bin"), 4096);
        FirmwareFileUtils.writeText(FileHashUtils.getFileMd5(image) + "  image.bin\n", folder + "/md5.txt");
        assertTrue(FirmwareDownloadService.verifyFirmware("http://host/dir/image.bin", folder.getName()));
        assertTrue(FirmwareDownloadService.verifyFirmware("http://host/dir/md5.txt", folder.getName()));
        // a file md5.txt does not list stays, unverified
        FirmwareServer.makeImage(new File(folder, "other.bin"), 16);
        assertFalse(FirmwareDownloadService.verifyFirmware("http://host/dir/other.bin", folder.getName()));
        assertTrue(new File(folder, "other.bin").exists());
        // a listed file with another digest is deleted
        FirmwareFileUtils.writeText("00000000000000000000000000000000  image.bin\n", folder + "/md5.txt");
        assertFalse(FirmwareDownloadService.verifyFirmware("http://host/dir/image.bin", folder.getName()));
        assertFalse(image.exists());
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
