package config;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the app's settings (plain key=value lines in assets/app.properties) into
 * {@link AppConfig}. A Java system property of the same key overrides the file's value.
 * Safe to call when no Application exists yet (tests): the defaults in AppConfig stay then.
 */
public class ConfigLoader {
    public static final String SETTINGS_FILE = "app.properties";

    /** Loads the settings through the current Application's assets, if there is one. */
    public static void load() {
        Context context = currentApplication();
        Properties settings = new Properties();
        if (context != null) {
            try (InputStream in = context.getAssets().open(SETTINGS_FILE)) {
                settings.load(in);
            } catch (Exception e) {
                // no settings file: the defaults stay
            }
        }
        apply(settings);
        if (context != null && context.getFilesDir() != null && get(settings, "firmware.root.dir") == null) {
            AppConfig.firmwareRootDir = new File(context.getFilesDir(), "firmware").getPath();
        }
    }

    /** Copies the addresses in settings (or their system-property overrides) into AppConfig. */
    public static void apply(Properties settings) {
        AppConfig.firmwareServer = get(settings, "firmware.server", AppConfig.firmwareServer);
        AppConfig.firmwareOtaUrl = get(settings, "firmware.ota.url", AppConfig.firmwareOtaUrl);
        AppConfig.firmwareRootDir = get(settings, "firmware.root.dir", AppConfig.firmwareRootDir);
        AppConfig.alexaSplashUrl = get(settings, "alexa.splash.url", AppConfig.alexaSplashUrl);
        AppConfig.alexaRedirectUrl = get(settings, "alexa.redirect.url", AppConfig.alexaRedirectUrl);
        AppConfig.signInTokenUrl = get(settings, "signin.token.url", AppConfig.signInTokenUrl);
        AppConfig.signInAuthorizeUrl = get(settings, "signin.authorize.url", AppConfig.signInAuthorizeUrl);
        AppConfig.signInSplashUrl = get(settings, "signin.splash.url", AppConfig.signInSplashUrl);
        AppConfig.shopUrl = get(settings, "shop.url", AppConfig.shopUrl);
        AppConfig.statisticsUrl = get(settings, "statistics.url", AppConfig.statisticsUrl);
        AppConfig.newsletterUrl = get(settings, "newsletter.url", AppConfig.newsletterUrl);
        AppConfig.deviceApAddress = get(settings, "device.ap.address", AppConfig.deviceApAddress);
        AppConfig.ssdpTarget = get(settings, "ssdp.target", AppConfig.ssdpTarget);
        // the UPnP library reads the SSDP targets from this system property
        if (!AppConfig.ssdpTarget.isEmpty() && System.getProperty("ssdp.target") == null) {
            System.setProperty("ssdp.target", AppConfig.ssdpTarget);
        }
    }

    private static String get(Properties settings, String key, String defaultValue) {
        String value = get(settings, key);
        return value == null ? defaultValue : value;
    }

    /** The system property of that key, else the file's value, else null. */
    private static String get(Properties settings, String key) {
        String value = System.getProperty(key);
        if (value == null) {
            value = settings.getProperty(key);
        }
        return value == null ? null : value.trim();
    }

    /** The running Application, or null before there is one. */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Throwable e) {
            return null;
        }
    }
}
