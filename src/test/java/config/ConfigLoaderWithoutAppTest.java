package config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Outside an Android run (no Application yet) load() keeps the defaults instead of failing. */
public class ConfigLoaderWithoutAppTest {

    @Test
    public void keepsTheDefaultsWhenThereIsNoApplication() {
        String before = System.getProperty("device.ap.address");
        System.clearProperty("device.ap.address");
        try {
            ConfigLoader.load();
            assertEquals("10.10.10.254", AppConfig.deviceApAddress);
        } finally {
            if (before != null) {
                System.setProperty("device.ap.address", before);
            }
        }
    }
}
