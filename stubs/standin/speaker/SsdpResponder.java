// A stand-in for a networked speaker, for tests and runs on this machine: its SSDP answers.
package standin.speaker;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers M-SEARCH on the speaker's own address, port 1900, with a unicast 200 OK per matching
 * search target, while the speaker is on the network on its own (not a slave). Sends ssdp:byebye
 * and ssdp:alive to the control points that searched for it when it leaves and comes back.
 */
final class SsdpResponder {
    static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";

    private final StandInSpeaker speaker;
    private final DatagramSocket socket;
    private final Set<SocketAddress> searchers = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;

    SsdpResponder(StandInSpeaker speaker) throws IOException {
        this.speaker = speaker;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(speaker.getIp()), 1900));
        Thread t = new Thread(this::loop, "standin-ssdp-" + speaker.getIp());
        t.setDaemon(true);
        t.start();
    }

    private void loop() {
        byte[] buf = new byte[2048];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (!msg.startsWith("M-SEARCH")) {
                    continue;
                }
                String st = headerOf(msg, "ST");
                searchers.add(p.getSocketAddress());
                if (speaker.getMaster() != null) {
                    continue;
                }
                speaker.log("SSDP M-SEARCH ST=" + st + " from " + p.getAddress().getHostAddress() + ":" + p.getPort());
                for (String target : targetsFor(st)) {
                    byte[] out = reply(target).getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private List<String> targetsFor(String st) {
        List<String> list = new ArrayList<>();
        if (st == null) {
            return list;
        }
        if (st.equals("ssdp:all")) {
            list.add("upnp:rootdevice");
            list.add(RENDERER);
        } else if (st.equals("upnp:rootdevice") || st.equals(RENDERER) || st.equals(speaker.getUdn())) {
            list.add(st);
        }
        return list;
    }

    private String reply(String st) {
        String usn = st.equals(speaker.getUdn()) ? st : speaker.getUdn() + "::" + st;
        return "HTTP/1.1 200 OK\r\n"
                + "CACHE-CONTROL: max-age=1800\r\n"
                + "EXT:\r\n"
                + "LOCATION: http://" + speaker.getIp() + ":" + UpnpDevice.PORT + "/description.xml\r\n"
                + "SERVER: Linux/3.10 UPnP/1.0 StandIn/1.0\r\n"
                + "ST: " + st + "\r\n"
                + "USN: " + usn + "\r\n"
                + "\r\n";
    }

    /** Tells the control points that searched that the speaker came back (alive) or left. */
    void announce(boolean alive) {
        speaker.log("SSDP " + (alive ? "alive" : "byebye") + " to " + searchers.size() + " control points");
        for (String nt : new String[] {"upnp:rootdevice", RENDERER}) {
            byte[] out = ("NOTIFY * HTTP/1.1\r\n"
                    + "HOST: 239.255.255.250:1900\r\n"
                    + "CACHE-CONTROL: max-age=1800\r\n"
                    + "LOCATION: http://" + speaker.getIp() + ":" + UpnpDevice.PORT + "/description.xml\r\n"
                    + "NT: " + nt + "\r\n"
                    + "NTS: ssdp:" + (alive ? "alive" : "byebye") + "\r\n"
                    + "USN: " + speaker.getUdn() + "::" + nt + "\r\n"
                    + "\r\n").getBytes(StandardCharsets.UTF_8);
            for (SocketAddress to : searchers) {
                try {
                    socket.send(new DatagramPacket(out, out.length, to));
                } catch (IOException e) {
                    speaker.log("SSDP notify to " + to + " failed: " + e);
                }
            }
        }
    }

    static String headerOf(String msg, String name) {
        for (String line : msg.split("\r?\n")) {
            int c = line.indexOf(':');
            if (c > 0 && line.substring(0, c).trim().toUpperCase(Locale.ROOT).equals(name)) {
                return line.substring(c + 1).trim();
            }
        }
        return null;
    }

    void close() {
        running = false;
        announce(false);
        socket.close();
    }
}
