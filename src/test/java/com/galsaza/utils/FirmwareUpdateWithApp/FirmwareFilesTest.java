package com.galsaza.utils.FirmwareUpdateWithApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.galsaza.utils.FirmwareUpdateWithApp.download.DownloadListener;
import com.galsaza.utils.FirmwareUpdateWithApp.download.FirmwareTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.cloud.FirmwareServer;

/**
 * The firmware files as the app's downloaders fetch them from the stand-in server, and the
 * md5 rule they are checked by.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FirmwareServer server;
    private File image;

    @Before
    public void startServer() throws Exception {
        server = new FirmwareServer();
        server.start("127.0.0.1", 0);
        image = FirmwareServer.makeImage(tmp.newFile("speaker_image.bin"), 64 * 1024);
        server.addProduct("FF31F09E", "Speaker_Two", "20240501", image);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void downloaderFetchesProductsAndRefusesBadUrl() throws Exception {
        File products = new File(tmp.getRoot(), "products.xml");
        assertEquals(0, FirmwareDownloader.downloadFile(products.getPath(), server.productsUrl(), null));
        String xml = new String(Files.readAllBytes(products.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<UUID>FF31F09E</UUID>") && xml.contains("FF31F09ESpeaker_Two/product.xml</major-url>"));

        // an unformatted address is refused, not answered with the previous URL's file
        File other = new File(tmp.getRoot(), "other.xml");
        assertNotEquals(0, FirmwareDownloader.downloadFile(other.getPath(), "http://%s/wifi_audio_image_v2/products.xml", null));
        assertFalse(other.exists());
        // a missing file is no success
        assertNotEquals(0, FirmwareDownloader.downloadFile(other.getPath(), server.productsUrl().replace("products", "none"), null));
    }

    @Test
    public void taskWritesImageWhoseMd5MatchesMd5Txt() throws Exception {
        File folder = tmp.newFolder("FF31F09ESpeaker_Two");
        String dir = server.productsUrl().replace("products.xml", "FF31F09ESpeaker_Two/");
        final String[] completed = new String[2];
        DownloadListener listener = new DownloadListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onComplete(String key, String UUIDFolder) {
                completed[0] = key;
                completed[1] = UUIDFolder;
            }
        };
        FirmwareTask task = new FirmwareTask(null, dir + image.getName(), folder, 1);
        assertEquals(image.length(), task.getFileSize());
        task.download(dir + image.getName(), folder.getName(), listener);
        assertEquals(dir + image.getName(), completed[0]);
        assertEquals(folder.getName(), completed[1]);
        new FirmwareTask(null, dir + "md5.txt", folder, 1).download(dir + "md5.txt", folder.getName(), listener);

        File copy = new File(folder, image.getName());
        String md5Txt = new String(Files.readAllBytes(new File(folder, "md5.txt").toPath()), StandardCharsets.US_ASCII);
        assertTrue(md5Txt, md5Txt.contains(FileHashUtils.getFileMd5(copy) + "  " + image.getName() + "\n"));
        assertEquals(FileHashUtils.getFileMd5(image), FileHashUtils.getFileMd5(copy));
        // a changed byte changes the digest
        byte[] bytes = Files.readAllBytes(copy.toPath());
        bytes[bytes.length - 1] ^= 1;
        Files.write(copy.toPath(), bytes);
        assertNotEquals(FileHashUtils.getFileMd5(image), FileHashUtils.getFileMd5(copy));
    }
}
