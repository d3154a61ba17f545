package com.galsaza.utils.wificonfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Joining the speaker's own access point during setup. */
@RunWith(RobolectricTestRunner.class)
public class WifiConfigHelperTest {

    private static ScanResult scan(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "00:22:6c:01:02:03";
        result.capabilities = capabilities;
        return result;
    }

    @Test
    public void securityCodesFromCapabilities() {
        assertEquals("0", WifiConfigHelper.Security.getSecurity(scan("Speaker_1A2B", "[ESS]")));
        assertEquals("1", WifiConfigHelper.Security.getSecurity(scan("Old", "[WEP][ESS]")));
        assertEquals("2", WifiConfigHelper.Security.getSecurity(scan("Home", "[WPA2-PSK-CCMP][ESS]")));
        assertEquals("2", WifiConfigHelper.Security.getSecurity(scan("New", "[RSN-SAE-CCMP][ESS]")));
        assertEquals("3", WifiConfigHelper.Security.getSecurity(scan("Office", "[WPA2-EAP-CCMP][ESS]")));
    }

    @Test
    public void connectAddsAndEnablesTheNetworkWithItsPassword() {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ScanResult home = scan("Home", "[WPA2-PSK-CCMP][ESS]");

        assertTrue(WifiConfigHelper.connect(context, wifiManager, home, "secret123",
                Integer.parseInt(WifiConfigHelper.Security.getSecurity(home))));

        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        assertEquals(1, configs.size());
        assertEquals("\"Home\"", configs.get(0).SSID);
        assertEquals("\"secret123\"", configs.get(0).preSharedKey);
        assertTrue(configs.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
    }
}
