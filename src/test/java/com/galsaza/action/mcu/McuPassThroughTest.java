package com.galsaza.action.mcu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.socket.UartSocketThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.speaker.StandInSpeaker;

/** The speaker's EQ and light values, read over its UART pass-through, reach the MCU event hub. */
@RunWith(RobolectricTestRunner.class)
public class McuPassThroughTest {
    private StandInSpeaker speaker;
    private MCUCmdThread link;
    private Observer observer;
    private final Map<String, Integer> seen = new ConcurrentHashMap<>();

    @Before
    public void startSpeaker() throws IOException {
        speaker = StandInSpeaker.start("127.0.0.2", "Kitchen");
    }

    @After
    public void stop() {
        McuEventHub.getInstance().deleteObserver(observer);
        if (link != null) {
            link.finish();
        }
        speaker.stop();
    }

    @Test
    public void eqBandsAndLightReachTheHub() throws InterruptedException {
        CountDownLatch values = new CountDownLatch(6);
        observer = (hub, data) -> {
            MCUMsgObject msg = (MCUMsgObject) data;
            seen.put(msg.getType(), ((McuCommand) msg.getMessage()).getValue());
            values.countDown();
        };
        McuEventHub.getInstance().addObserver(observer);
        CountDownLatch connected = new CountDownLatch(1);
        link = new MCUCmdThread("uuid:kitchen", "127.0.0.2", 8899) {
            @Override
            public void onConnected(UartSocketThread socketThread) {
                connected.countDown();
            }
        };
        link.start();
        assertTrue("pass-through link up", connected.await(5, TimeUnit.SECONDS));

        link.sendCommand("MCU+PAS+EQU-get&");
        link.sendCommand("MCU+PAS+light-x07&");
        assertTrue("values " + seen, values.await(5, TimeUnit.SECONDS));

        int[] bands = speaker.getEqBands();
        assertArrayEquals(bands, new int[]{seen.get("Key_Bass"), seen.get("Key_Low"), seen.get("Key_Mid"),
                seen.get("Key_Upper"), seen.get("Key_High")});
        assertEquals(7, speaker.getLight());
        assertEquals(Integer.valueOf(7), seen.get("Key_bright"));
    }
}
