package standin.speaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Two stand-in speakers, seen from outside through plain UDP and HTTP. */
public class StandInSpeakerTest {
    private StandInSpeaker first;
    private StandInSpeaker second;

    @Before
    public void startSpeakers() throws IOException {
        first = StandInSpeaker.start("127.0.0.2", "Kitchen");
        second = StandInSpeaker.start("127.0.0.3", "Hall");
    }

    @After
    public void stopSpeakers() {
        first.stop();
        second.stop();
    }

    @Test
    public void answersSearchVolumeAndGrouping() throws IOException {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            socket.setSoTimeout(3000);
            byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
                    + "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(search, search.length, InetAddress.getByName("127.0.0.2"), 1900));
            DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
            socket.receive(answer);
            String reply = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII);
            assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK"));
            assertTrue(reply, reply.contains("LOCATION: http://127.0.0.2:59152/description.xml"));
            assertTrue(reply, reply.contains("USN: " + first.getUdn() + "::urn:schemas-upnp-org:device:MediaRenderer:1"));
        }

        assertEquals("OK", command("127.0.0.2", "setPlayerCmd:vol:57"));
        assertTrue(command("127.0.0.2", "getPlayerStatus").contains("\"vol\":\"57\""));

        assertEquals("OK", command("127.0.0.3", "ConnectMasterAp:JoinGroupMaster:eth0.0.0.0:wifi127.0.0.2:uuid"
                + first.getUuid()));
        String slaves = command("127.0.0.2", "multiroom:getSlaveList");
        assertTrue(slaves, slaves.contains("\"slaves\":1") && slaves.contains("\"ip\":\"127.0.0.3\""));
        assertSame(first, second.getMaster());
    }

    private static String command(String ip, String command) throws IOException {
        URL url = new URL("http://" + ip + ":" + StandInSpeaker.API_PORT + "/httpapi.asp?command=" + command);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }
}
