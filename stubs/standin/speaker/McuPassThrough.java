// A stand-in for a networked speaker, for tests and runs on this machine: its MCU pass-through.
package standin.speaker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The UART pass-through on port 8899: frames of a 20-byte header (LE 0x20189618, LE payload
 * length, zeros) and ASCII commands ending in '&'. Each answer goes out as its own frame. Port
 * 8819 is only accepted and held open, as the IP scan probes it.
 */
final class McuPassThrough {
    static final int MAGIC = 0x20189618;

    private final StandInSpeaker speaker;
    private final ServerSocket uart;
    private final ServerSocket scan;
    private final List<Socket> open = new CopyOnWriteArrayList<>();
    private final List<OutputStream> links = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;

    McuPassThrough(StandInSpeaker speaker) throws IOException {
        this.speaker = speaker;
        uart = bind(speaker.getIp(), StandInSpeaker.UART_PORT);
        try {
            scan = bind(speaker.getIp(), StandInSpeaker.SCAN_PORT);
        } catch (IOException e) {
            uart.close();
            throw e;
        }
        thread("standin-uart-" + speaker.getIp(), () -> accept(uart, true));
        thread("standin-8819-" + speaker.getIp(), () -> accept(scan, false));
    }

    private static ServerSocket bind(String ip, int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName(ip), port));
        return s;
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void accept(ServerSocket server, boolean frames) {
        while (running) {
            try {
                Socket s = server.accept();
                open.add(s);
                speaker.log("TCP connect :" + server.getLocalPort() + " from " + s.getInetAddress().getHostAddress());
                if (frames) {
                    thread("standin-uart-conn-" + speaker.getIp(), () -> serve(s));
                }
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void serve(Socket s) {
        OutputStream out = null;
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            out = socket.getOutputStream();
            links.add(out);
            while (running) {
                byte[] head = in.readNBytes(20);
                if (head.length < 20) {
                    return;
                }
                int length = readIntLE(head, 4);
                if (readIntLE(head, 0) != MAGIC || length < 0 || length > 4096) {
                    speaker.log("UART bad frame header");
                    return;
                }
                String payload = new String(in.readNBytes(length), StandardCharsets.US_ASCII);
                for (String cmd : payload.split("&")) {
                    if (cmd.trim().isEmpty()) {
                        continue;
                    }
                    speaker.log("UART " + cmd + "&");
                    for (String reply : answer(cmd.trim())) {
                        write(out, reply);
                    }
                }
            }
        } catch (IOException ignored) {
            // the app closed the link
        } finally {
            open.remove(s);
            links.remove(out);
        }
    }

    /** The app reads each frame with one read, so answers are spaced apart. */
    private static void pause() {
        try {
            Thread.sleep(80);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        synchronized (out) {
            out.write(frame(text));
            out.flush();
            pause();
        }
    }

    /** Sends text as a frame on every open pass-through link (e.g. AXX+DEV+RST& on a reset). */
    void sendToAll(String text) {
        for (OutputStream out : links) {
            try {
                write(out, text);
            } catch (IOException e) {
                links.remove(out);
            }
        }
    }

    private List<String> answer(String cmd) {
        List<String> replies = new ArrayList<>();
        if (cmd.equals("MCU+USB+GET")) {
            replies.add("AXX+USB+" + (speaker.hasUsb() ? "001" : "000") + "&");
        } else if (cmd.equals("MCU+MMC+GET")) {
            replies.add("AXX+MMC+" + (speaker.hasCard() ? "001" : "000") + "&");
        } else if (cmd.equals("MCU+PAS+GET")) {
            replies.add(eqReply());
            replies.add(lightReply());
        } else if (cmd.startsWith("MCU+PAS+EQU-")) {
            String v = cmd.substring("MCU+PAS+EQU-".length());
            if (!v.equals("get")) {
                if (v.length() < 15) {
                    return replies;
                }
                int[] bands = new int[5];
                try {
                    for (int i = 0; i < 5; i++) {
                        bands[i] = Integer.parseInt(v.substring(3 * i + 1, 3 * i + 3));
                    }
                } catch (NumberFormatException e) {
                    return replies;
                }
                speaker.storeEq(bands, HttpApi.presetName(bands));
                // the MCU answers only the query that the app sends after a write
                return replies;
            }
            replies.add(eqReply());
        } else if (cmd.startsWith("MCU+PAS+light-")) {
            String v = cmd.substring("MCU+PAS+light-".length());
            if (!v.equals("get")) {
                try {
                    speaker.setLight(Integer.parseInt(v.length() > 1 ? v.substring(1) : v));
                } catch (NumberFormatException e) {
                    return replies;
                }
            }
            replies.add(lightReply());
        }
        return replies;
    }

    private String eqReply() {
        StringBuilder sb = new StringBuilder("MCU+PAS+EQU-");
        for (int b : speaker.getEqBands()) {
            sb.append(String.format("x%02d", b));
        }
        return sb.append('&').toString();
    }

    private String lightReply() {
        return String.format("MCU+PAS+light-x%02d&", speaker.getLight());
    }

    static byte[] frame(String text) {
        byte[] data = text.getBytes(StandardCharsets.US_ASCII);
        byte[] buf = new byte[20 + data.length];
        writeIntLE(buf, 0, MAGIC);
        writeIntLE(buf, 4, data.length);
        System.arraycopy(data, 0, buf, 20, data.length);
        return buf;
    }

    static int readIntLE(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    private static void writeIntLE(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    void close() {
        running = false;
        try {
            uart.close();
            scan.close();
        } catch (IOException ignored) {
            // already closed
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
