package com.galsaza.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.galsaza.action.DeviceConnector;
import com.galsaza.action.DeviceGroupActions;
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
import org.teleal.cling.model.meta.RemoteDevice;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.speaker.StandInSpeaker;

/**
 * The speaker jobs from the app's start: discovery, the session's state and events, play control,
 * grouping, losing a speaker and the IP scan, against stand-in speakers on 127.0.0.2 and 127.0.0.3.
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
     * Starts the speakers Kitchen (127.0.0.2) and Hall (127.0.0.3), puts the phone on the home
     * Wi-Fi and waits until the app holds both as masters.
     */
    private DeviceItem[] discoverTwo() throws Exception {
        System.setProperty("ssdp.target", "127.0.0.2:1900,127.0.0.3:1900");
        speakers.add(StandInSpeaker.start("127.0.0.2", "Kitchen"));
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

    /** Waits for the condition, at most a status poll's interval and a second. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        assertTrue(what, Phone.waitFor(condition, 6000));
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
        assertEquals(found[1].uuid, device.n().c().toString());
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
    public void sessionCommandsReachTheSpeakerAndComeBack() throws Exception {
        DeviceItem kitchen = discoverTwo()[0];
        StandInSpeaker speaker = speakers.get(0);
        WAApplication.launchCount = 3;
        WAApplication.instance.setActiveSession(DeviceSessionPool.getInstance().getSession(kitchen.uuid));
        DlnaDeviceSession session = WAApplication.instance.getActiveSession();
        session.play();
        await("play", () -> "PLAYING".equals(kitchen.devInfoExt.getDlnaPlayStatus()));
        session.pause();
        await("pause", () -> "PAUSED_PLAYBACK".equals(kitchen.devInfoExt.getDlnaPlayStatus()));
        session.resetTickTime();
        await("next", () -> speaker.getTrackIndex() == 1 && kitchen.devInfoExt.getDlnaTrackURI().endsWith("/media/2.mp3"));
        session.previous();
        await("previous", () -> speaker.getTrackIndex() == 0 && kitchen.devInfoExt.getDlnaTrackURI().endsWith("/media/1.mp3"));
        session.seekTo(65);
        await("seek", () -> speaker.getPositionMs() / 1000 == 65 && kitchen.devInfoExt.getDlnaTickTime() == 65);
        session.setVolume(42);
        await("volume", () -> speaker.getVolume() == 42 && kitchen.devInfoExt.getDlnaCurrentVolume() == 42);
        session.setRemoteVolume(1);
        await("channel", () -> speaker.getChannel() == 1 && kitchen.devInfoExt.getDlnaChannel() == 1);
        session.setPlayMode(2);
        await("loop mode", () -> speaker.getLoopMode() == 2 && kitchen.devInfoExt.getDlnaPlayMode() == 2);
    }

    @Test
    public void groupsTwoSpeakersAndKicksTheSlaveOut() throws Exception {
        DeviceItem[] found = discoverTwo();
        DeviceItem kitchen = found[0];
        DeviceItem hall = found[1];
        // Hall dropped on Kitchen: Kitchen's Wi-Fi key, then Hall joins it
        DeviceGroupActions.getWifiSecurity(kitchen, new DeviceGroupActions.WifiSecurityCallback() {
            @Override
            public void onSecurityInfo(String passwd, String securemode) {
                kitchen.devStatus.psk = passwd;
                DeviceConnector.connectMasterAp(hall, kitchen);
            }

            @Override
            public void onError(Throwable throwable) {
            }
        });
        await("joined", () -> speakers.get(1).getMaster() == speakers.get(0));
        List<DeviceItem> slaves = new ArrayList<>();
        DeviceGroupActions.getSlaveList(kitchen, new DeviceGroupActions.SlaveListCallback() {
            @Override
            public void onSuccess(List<DeviceItem> list) {
                for (DeviceItem slave : list) {
                    SlaveDeviceRegistry.getInstance().addDevice(slave.uuid, slave);
                    WAApplication.serviceManager.updateDevice(slave);
                    slaves.add(slave);
                }
            }

            @Override
            public void onError(Throwable error) {
            }
        });
        await("slave listed", () -> SlaveDeviceRegistry.getInstance().getDevicesByRouter(kitchen.uuid).size() == 1
                && kitchen.devInfoExt.getDlnaSlaveList().contains("127.0.0.3"));
        assertEquals(hall.uuid, slaves.get(0).uuid);

        DeviceGroupActions.exitGroup(kitchen, hall.IP, null);
        await("kicked out", () -> speakers.get(0).getSlaves().isEmpty()
                && !kitchen.devInfoExt.getDlnaSlaveList().contains("127.0.0.3"));
    }

    @Test
    public void dropsASpeakerThatStops() throws Exception {
        DeviceItem[] found = discoverTwo();
        speakers.get(1).stop();
        // the loopback address still answers, so the ping can't tell: the registry's expiry
        // (max-age) removes the device as here
        RemoteDevice gone = null;
        for (RemoteDevice d : WAApplication.instance.upnpService.b().m()) {
            if (d.n().c().toString().equals(found[1].uuid)) {
                gone = d;
            }
        }
        WAApplication.instance.upnpService.b().x(gone);
        await("dropped", () -> MasterDeviceRegistry.getInstance().getMasterDevices().size() == 1);
        assertNotNull(MasterDeviceRegistry.getInstance().findDevice(found[0].uuid));
        assertNull(DeviceSessionPool.getInstance().getSession(found[1].uuid));
        assertNull(DeviceListHolder.getInstance().findDevice(found[1].uuid));
    }

    @Test
    public void ipScanAnnouncesASpeaker() throws Exception {
        // not found by SSDP: nothing answers there
        System.setProperty("ssdp.target", "127.0.0.3:1900");
        speakers.add(StandInSpeaker.start("127.0.0.2", "Kitchen"));
        Phone.onHomeWifi("127.0.0.1");
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 6000;
        Intent sent = null;
        // the main looper doesn't run: the receiver's HTTPS probe needs the hidden native library
        while (sent == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            for (Intent i : shadowOf(app).getBroadcastIntents()) {
                if ("IPSCAN_NOTIFY_DEVICE".equals(i.getAction())) {
                    sent = i;
                }
            }
        }
        assertNotNull("announced", sent);
        assertEquals("127.0.0.2", sent.getStringExtra("ip"));
    }
}
