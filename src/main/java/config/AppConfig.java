package config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Static flags read across the app, and the server addresses it calls. The flags are fixed
 * here; the addresses are filled by {@link ConfigLoader#load()} from the settings file
 * (assets/app.properties) or a Java system property of the same key, so that a run or a test
 * points them at this machine. The values below are the defaults used before load() or when a
 * key is absent.
 */
public class AppConfig {

    // ---- logging and debugging ----
    /** Statistics and the debug log at start and exit. */
    public static boolean loggingEnabled = true;
    /** Lets the welcome flow start the debug log. */
    public static boolean DEBUG_LOG_ENABLED = true;
    /** Adds the inspecting interceptors to the device HTTPS client. */
    public static boolean HTTP_DEBUG = false;
    /** Adds the inspecting interceptors to the certificate HTTP client. */
    public static boolean debugNetwork = false;
    public static boolean beta = false;
    /** A beta build ignores taps on a device in the list. */
    public static boolean betaBuild = false;

    // ---- discovery ----
    public static boolean ipScanEnabled = true;
    public static boolean bleScanEnabled = true;
    public static boolean enableBleScan = true;
    /** Keeps only devices whose project is a brand product (UPnP discovery). */
    public static boolean filterByProject = true;
    /** Keeps only devices whose project is a brand product (IP scan). */
    public static boolean brandProductsOnly = true;
    public static boolean allowSpecialDevices = false;

    // ---- device HTTP ----
    /** Forces HTTPS to the speakers; the stand-in speakers answer plain HTTP. */
    public static boolean FORCE_HTTPS = false;
    public static boolean useHttps = false;

    // ---- access PIN (kept in force) ----
    public static boolean accessPinEnabled = true;
    public static boolean accessPinCheckEnabled = true;
    public static boolean accessPinRequired = true;

    // ---- firmware ----
    public static boolean firmwareUpdateEnabled = true;
    public static boolean firmwareDownloadEnabled = true;
    public static boolean appFirmwareUpdate = true;
    public static boolean localFirmwareUpdate = false;
    /** Folder of the downloaded firmware; load() puts it under the app's files folder. */
    public static String firmwareRootDir = new File(System.getProperty("java.io.tmpdir"), "firmware").getPath();

    // ---- voice assistant ----
    public static boolean alexaEnabled = true;
    public static boolean supportAlexaSplash = true;
    public static boolean alexaSplashEnabled = true;
    public static boolean showAlexaProfileSplash = true;
    public static boolean showAlexaLink = true;
    public static boolean multiRegion = true;
    public static boolean alwaysShowPromptToggle = false;

    // ---- sources and play view ----
    public static boolean almEnabled = false;
    public static boolean reducedSources = true;
    public static boolean allSourcesOpen = false;
    public static boolean allSourcesClosed = false;
    public static boolean sourcesFromDevice = false;
    public static boolean alwaysShowLineIn = true;
    public static boolean hideBluetoothSwitch = false;
    public static boolean showTitleIcon = false;
    public static boolean rotateCover = false;
    public static boolean blackUI = false;

    // ---- device list, groups and setup ----
    public static boolean batteryEnabled = false;
    public static boolean supportBattery = false;
    public static boolean endReleaseHidden = false;
    public static boolean needChangeSlaveVolume = true;
    public static boolean varoMode = false;
    public static boolean dragLocked = false;
    public static boolean joinGroupMaster = false;
    public static boolean useHexDeviceName = false;
    public static boolean deviceCacheEnabled = true;
    public static boolean useBleLink = true;
    public static boolean useDirectLink = true;
    public static boolean requireBluetooth = true;

    /** Last album title shown per device uuid. */
    public static Map<String, String> albumTitles = new HashMap<>();

    // ---- addresses (settings keys in brackets) ----
    /** Firmware server host:port, for "http://%s/wifi_audio_image_v2/products.xml" [firmware.server]. */
    public static String firmwareServer = "fwupdate.example:8020";
    /** Firmware release-note server base URL [firmware.ota.url]. */
    public static String firmwareOtaUrl = "http://ota.firmware.example";
    /** Voice-assistant splash service base URL [alexa.splash.url]. */
    public static String alexaSplashUrl = "https://api.vendor.example";
    /** Voice-assistant redirect page [alexa.redirect.url]. */
    public static String alexaRedirectUrl = "https://alexa-redirect.example/alexa.php";
    /** Voice-assistant sign-in token service [signin.token.url]. */
    public static String signInTokenUrl = "https://api.amazon.com/auth/o2/token";
    /** Voice-assistant sign-in page, for "?client_id=..." [signin.authorize.url]. */
    public static String signInAuthorizeUrl = "https://www.amazon.com/ap/oa";
    /** Voice-assistant setup splash page, for "?client_id=..." [signin.splash.url]. */
    public static String signInSplashUrl = "https://alexa-voice-service-setup.amazon.com/splash-screen";
    /** Shop page shown from the left menu [shop.url]. */
    public static String shopUrl = "http://www.shop.example";
    /** Statistics and log upload base URL [statistics.url]. */
    public static String statisticsUrl = "https://api.statistics.example";
    /** Newsletter service base URL [newsletter.url]. */
    public static String newsletterUrl = "https://newsletter.example";
    /** The speaker's own soft-AP address [device.ap.address]. */
    public static String deviceApAddress = "10.10.10.254";
    /** SSDP targets, comma-separated host:port; empty means standard multicast [ssdp.target]. */
    public static String ssdpTarget = "";
}
