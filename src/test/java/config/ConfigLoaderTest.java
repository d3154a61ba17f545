package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Properties;

/** The settings file shipped in the assets, and the system properties that override it. */
@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {
    private static final String[] KEYS = {"firmware.server", "statistics.url", "ssdp.target", "device.ap.address"};
    private final Properties saved = new Properties();

    @Before
    public void clearOverrides() {
        for (String key : KEYS) {
            if (System.getProperty(key) != null) {
                saved.setProperty(key, System.getProperty(key));
                System.clearProperty(key);
            }
        }
    }

    @After
    public void restoreOverrides() {
        for (String key : KEYS) {
            System.clearProperty(key);
            if (saved.getProperty(key) != null) {
                System.setProperty(key, saved.getProperty(key));
            }
        }
        // leave the shipped settings in place for the tests that follow
        ConfigLoader.load();
    }

    @Test
    public void readsTheSettingsFileThroughTheApplicationsAssets() {
        ConfigLoader.load();
        // the shipped settings point every server at this machine
        assertEquals("127.0.0.1:8020", AppConfig.firmwareServer);
        assertTrue(AppConfig.statisticsUrl.startsWith("http://127.0.0.1:"));
        assertTrue(AppConfig.signInTokenUrl.startsWith("http://127.0.0.1:"));
        assertTrue(AppConfig.deviceApAddress.startsWith("127."));
        // no SSDP target in the file: standard multicast, and no property set
        assertEquals("", AppConfig.ssdpTarget);
        assertNull(System.getProperty("ssdp.target"));
        // firmware goes under the app's own files folder
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "firmware").getPath(),
                AppConfig.firmwareRootDir);
    }

    @Test
    public void aSystemPropertyOverridesTheFileAndTheSsdpTargetIsPassedOn() {
        System.setProperty("firmware.server", "127.0.0.5:9000");
        Properties settings = new Properties();
        settings.setProperty("statistics.url", "http://127.0.0.1:7000");
        settings.setProperty("ssdp.target", "127.0.0.2:1900,127.0.0.3:1900");
        settings.setProperty("firmware.server", "127.0.0.1:1");

        ConfigLoader.apply(settings);

        assertEquals("127.0.0.5:9000", AppConfig.firmwareServer);
        assertEquals("http://127.0.0.1:7000", AppConfig.statisticsUrl);
        assertEquals("127.0.0.2:1900,127.0.0.3:1900", AppConfig.ssdpTarget);
        assertEquals("127.0.0.2:1900,127.0.0.3:1900", System.getProperty("ssdp.target"));

        // a target set by the start is kept
        System.setProperty("ssdp.target", "127.0.0.9:1900");
        ConfigLoader.apply(settings);
        assertEquals("127.0.0.9:1900", AppConfig.ssdpTarget);
        assertEquals("127.0.0.9:1900", System.getProperty("ssdp.target"));
    }
}
