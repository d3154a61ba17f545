package com.galsaza.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galsaza.app.Phone;
import com.galsaza.app.TestWAApplication;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceListHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.teleal.cling.model.meta.Device;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.speaker.StandInSpeaker;

/**
 * The speaker jobs from the app's start: discovery, the session's state and events,
 * losing a speaker, against stand-in speakers on 127.0.0.2 and 127.0.0.3.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestWAApplication.class)
public class SpeakerControlTest {

    private final List<StandInSpeaker> speakers = new ArrayList<>();

    @After
    public void tearDown() {
        for (StandInSpeaker s : speakers) {
            s.stop();
        }
        WAApplication.launchCount = 0;
        WAApplication.shutdownServices();
        MasterDeviceRegistry.uuidToIp.clear();
        DeviceDebugLogManager.pendingDevices.clear();
        // the next test has a new app: this one's UPnP search, ping and IP scan stop
        ((TestWAApplication) RuntimeEnvironment.getApplication()).destroyServices();
    }

    /**
     * Starts the speakers Kitchen (127.0.0.2, with the start options given) and Hall (127.0.0.3),
     * puts the phone on the home Wi-Fi and waits until the app holds both as masters.
     */
    private DeviceItem[] discoverTwo(String... kitchenOptions) throws Exception {
        System.setProperty("ssdp.target", "127.0.0.2:1900,127.0.0.3:1900");
        speakers.add(StandInSpeaker.start("127.0.0.2", "Kitchen", kitchenOptions));
        speakers.add(StandInSpeaker.start("127.0.0.3", "Hall"));
        Phone.onHomeWifi("127.0.1.1");
        MasterDeviceRegistry registry = MasterDeviceRegistry.getInstance();
        assertTrue("both speakers found", Phone.waitFor(() -> hasSession(registry.getDeviceByIp("127.0.0.2"))
                && hasSession(registry.getDeviceByIp("127.0.0.3")), 10000));
        // the first events come now, and volume updates within 300 ms of the last one are dropped
        Phone.waitFor(() -> false, 500);
        return new DeviceItem[] {registry.getDeviceByIp("127.0.0.2"), registry.getDeviceByIp("127.0.0.3")};
    }

    private static boolean hasSession(DeviceItem device) {
        return device != null && DeviceSessionPool.getInstance().getSession(device.uuid) != null;
    }

    /** Waits for the condition, at most 10 s (a status poll comes every 5 s). */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        assertTrue(what, Phone.waitFor(condition, 10000));
    }

    @Test
    public void discoversTwoSpeakersWithTheirStatus() throws Exception {
        DeviceItem[] found = discoverTwo();
        StandInSpeaker kitchen = speakers.get(0);
        assertEquals("Kitchen", found[0].Name);
        assertEquals("Hall", found[1].Name);
        assertEquals(kitchen.getUdn(), found[0].uuid);
        assertEquals(kitchen.getUuid(), found[0].devStatus.uuid);
        assertEquals(kitchen.getFirmware(), found[0].devStatus.firmware);
        assertEquals(System.getProperty("standin.speaker.project", "Acton"), found[0].project);
        Device device = DeviceListHolder.getInstance().findDevice(found[1].uuid);
        assertEquals(found[1].uuid, device.getIdentity().getUdn().toString());
    }

    @Test
    public void sessionReadsStateAndFollowsEvents() throws Exception {
        DeviceItem kitchen = discoverTwo()[0];
        StandInSpeaker speaker = speakers.get(0);
        // no status polling: what changes now comes by GENA events
        WAApplication.launchCount = 3;
        await("state read", () -> kitchen.devInfoExt.getDlnaCurrentVolume() == speaker.getVolume()
                && speaker.getTransportState().equals(kitchen.devInfoExt.getDlnaPlayStatus())
                && kitchen.devInfoExt.getDlnaTrackURI().endsWith("/media/1.mp3"));
        try (InputStream in = new URL("http://127.0.0.2/httpapi.asp?command=setPlayerCmd:vol:55").openStream()) {
            in.readAllBytes();
        }
        await("volume event", () -> kitchen.devInfoExt.getDlnaCurrentVolume() == 55);
    }

    @Test
    public void followsAVolumeEventThatAlsoReportsTheNetwork() throws Exception {
        // Kitchen's volume events also carry <network val="connect"/>
        DeviceItem kitchen = discoverTwo("netevent=1")[0];
        WAApplication.launchCount = 3;
        try (InputStream in = new URL("http://127.0.0.2/httpapi.asp?command=setPlayerCmd:vol:55").openStream()) {
            in.readAllBytes();
        }
        await("volume event", () -> kitchen.devInfoExt.getDlnaCurrentVolume() == 55);
    }

    @Test
    public void dropsASpeakerThatStops() throws Exception {
        DeviceItem[] found = discoverTwo();
        // switched off, the speaker says byebye
        speakers.get(1).stop();
        await("dropped", () -> MasterDeviceRegistry.getInstance().getMasterDevices().size() == 1);
        assertNotNull(MasterDeviceRegistry.getInstance().findDevice(found[0].uuid));
        assertNull(DeviceSessionPool.getInstance().getSession(found[1].uuid));
        assertNull(DeviceListHolder.getInstance().findDevice(found[1].uuid));
    }
}
