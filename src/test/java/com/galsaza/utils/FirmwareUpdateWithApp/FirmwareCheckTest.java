package com.galsaza.utils.FirmwareUpdateWithApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.galsaza.action.AppFirstTimeSessions;
import com.galsaza.action.log.LogFileUtils;
import com.galsaza.app.Phone;
import com.galsaza.app.TestWAApplication;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.MasterDeviceRegistry;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import config.AppConfig;
import standin.cloud.FirmwareServer;
import standin.speaker.StandInSpeaker;

/**
 * The firmware check that the UPnP session queues for a speaker that reports an update
 * (VerUpdateFlag 1), with the download service that the launcher starts, against the stand-in
 * firmware server at the address of the app's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareCheckTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private static FirmwareServer server;

    /** The firmware server the settings point at, before the app reads them. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new FirmwareServer();
        server.start("127.0.0.1", 0);
        System.setProperty("firmware.server", server.getAddress());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("firmware.server");
        server.stop();
    }

    @Test
    @Config(application = TestWAApplication.class)
    public void speakerReportingAnUpdateGetsVerifiedImageAndFlag() throws Exception {
        // as a new process sets it from this app's settings (an earlier test's app set it here)
        checkUpdate("", String.format("http://%s/wifi_audio_image_v2/products.xml", AppConfig.firmwareServer));
    }

    @Test
    @Config(application = TestWAApplication.class)
    public void firstCheckTakesTheListFromTheSpeakersUpdateServer() throws Exception {
        FirmwareServer other = new FirmwareServer();
        other.start("127.0.0.1", 0);
        try {
            // the list that an earlier check of another speaker left set
            checkUpdate("http://" + server.getAddress() + FirmwareServer.BASE,
                    "http://" + other.getAddress() + FirmwareServer.BASE + "/products.xml");
            assertTrue(other.requests().isEmpty());
        } finally {
            other.stop();
        }
    }

    /** A speaker with the given update server ("" for none) offers an update; productsUrl is the list URL set before. */
    private void checkUpdate(String updateServer, String productsUrl) throws Exception {
        File image = FirmwareServer.makeImage(tmp.newFile("speaker_image.bin"), 256 * 1024);
        System.setProperty("ssdp.target", "127.0.0.7:1900");
        System.setProperty("standin.speaker.newVersion", "4.2.9000");
        System.setProperty("standin.speaker.updateServer", updateServer);
        StandInSpeaker speaker = StandInSpeaker.start("127.0.0.7", "Kitchen");
        System.clearProperty("standin.speaker.newVersion");
        System.clearProperty("standin.speaker.updateServer");
        String project = System.getProperty("standin.speaker.project", "Acton");
        server.addProduct(speaker.getUuid().substring(0, 8), project, "20240501", image);
        File folder = new File(FirmwarePaths.rootDir, speaker.getUuid().substring(0, 8) + project);
        // a fresh install: no devices queued and no files of an earlier test's app
        FirmwareChecker.pendingDevices.clear();
        LogFileUtils.FileUtils.deleteFile(folder);
        FirmwarePaths.productsUrlFormat = productsUrl;
        try {
            // a later start, as HomeScreenTest's: the launcher opens the device search page
            Phone.onHomeWifi("127.0.1.1");
            Phone.bluetoothOn();
            AppFirstTimeSessions.saveAppRunFirstStatus(false);
            MusicContentPagersActivity home = Robolectric.buildActivity(MusicContentPagersActivity.class,
                    new Intent(Intent.ACTION_MAIN)).setup().visible().get();
            Phone.wifiStateBroadcast(WifiManager.WIFI_STATE_ENABLED);
            runStartedServices();
            Phone.openStarted(home, LinkDeviceAddActivity.class);
            MasterDeviceRegistry registry = MasterDeviceRegistry.getInstance();
            assertTrue(Phone.waitFor(() -> registry.getDeviceByIp("127.0.0.7") != null, 15000));
            DeviceItem device = registry.getDeviceByIp("127.0.0.7");
            File productInfo = new File(folder, "productinfo.txt");
            // the check writes the download record, the service downloads and verifies it
            assertTrue(Phone.waitFor(() -> read(productInfo).contains("\"finish\":\"YES\"")
                    && read(productInfo).contains("20240501"), 60000));
            assertTrue(server.requests().contains("GET " + FirmwareServer.BASE + "/products.xml"));
            assertEquals(FileHashUtils.getFileMd5(image), FileHashUtils.getFileMd5(new File(folder, image.getName())));
            // the speaker's next report finds the verified image and flags the update
            assertTrue(Phone.waitFor(() -> device.devInfoExt.getVerUpdateFlag() == 1, 30000));
        } finally {
            WAApplication.shutdownServices();
            ((TestWAApplication) WAApplication.instance).destroyServices();
            FirmwareChecker.pendingDevices.clear();
            speaker.stop();
            System.clearProperty("ssdp.target");
            LogFileUtils.FileUtils.deleteFile(folder);
        }
    }

    /**
     * Creates and starts the services the app started, as the phone's system does; Robolectric
     * only records them.
     */
    private static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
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
