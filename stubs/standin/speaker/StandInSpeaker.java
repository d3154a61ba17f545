// A stand-in for a networked speaker, for tests and runs on this machine: its state, start and stop.
package standin.speaker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One stand-in speaker on a loopback address (127.0.0.2, 127.0.0.3, ...). It answers SSDP on
 * port 1900, its UPnP description, SOAP actions and GENA events on 59152, the HTTP API on 80,
 * the MCU pass-through on 8899 and holds port 8819 open, all from the state below, which the
 * commands change. Speakers in one JVM find each other by address for grouping.
 */
public final class StandInSpeaker {
    /** Port of the HTTP API; the app calls plain http on 80. */
    static final int API_PORT = Integer.getInteger("standin.speaker.apiPort", 80);
    static final int UART_PORT = 8899;
    static final int SCAN_PORT = 8819;

    private static final Map<String, StandInSpeaker> SPEAKERS = new ConcurrentHashMap<>();
    /** Taken for every change that touches two speakers (group, mask, kick-out). */
    static final Object GROUP = new Object();

    /** One entry of the play queue. */
    static final class Track {
        final String title;
        final String artist;
        final String album;
        final String uri;
        final int seconds;

        Track(String title, String artist, String album, String uri, int seconds) {
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.uri = uri;
            this.seconds = seconds;
        }
    }

    private final String ip;
    private final String udn;
    private final String uuid;
    private final String mac;
    private final String apSsid;

    String name;
    String groupName;
    String apPsk = "";
    String routerSsid = "home-network";
    String routerPsk = "";
    int wifiChannel = 6;

    int volume = 30;
    boolean mute;
    int channel;
    int timeStamp;
    String transport = "STOPPED";
    int trackIndex;
    long positionMs;
    long playingSince;
    int loopMode;
    String mode = "wifi";
    /** What plays in Wi-Fi mode: "" its own queue, or the Spotify URI played (spotify:track:..., spotify:episode:...). */
    private String playSource;
    String playlistName = "Stand-in queue";
    final List<Track> queue = new ArrayList<>();

    StandInSpeaker master;
    final List<StandInSpeaker> slaves = new ArrayList<>();
    boolean masked;

    final int[] eq = {5, 5, 5, 5, 5};
    String eqMode = "FLAT";
    int light = 5;
    boolean usb = true;
    boolean mmc;
    String soundPrompt = "1";
    String pin;
    String token;
    String updateServer = System.getProperty("standin.speaker.updateServer", "");
    String firmware = "4.2.8020";
    String newVersion = System.getProperty("standin.speaker.newVersion", "");
    int otaStatus;
    int otaProgress;
    String release = "20240101";
    /** Whether the update's image was fetched and checked, and its release (null: it couldn't be). */
    private boolean otaFetched;
    private String otaRelease;
    String silenceUpdateTime = "";
    boolean alexaLoggedIn;
    String alexaAccessToken = "";
    String alexaRefreshToken = "";
    String alexaLanguage = "en-US";
    int handsFree = 1;
    int alexaPrompt = 1;

    private final Map<String, String> options = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** The start option key's value, or def when the speaker was started without it. */
    String option(String key, String def) {
        return options.getOrDefault(key, def);
    }

    private HttpLoop api;
    private HttpLoop upnpHttp;
    private SsdpResponder ssdp;
    private McuPassThrough mcu;
    UpnpDevice upnp;
    private ScheduledExecutorService ticker;

    private StandInSpeaker(String ip, String name, String idIp) {
        this.ip = ip;
        this.name = name;
        this.groupName = name;
        String[] o = idIp.split("\\.");
        long n = 0;
        for (String part : o) {
            n = n * 256 + Integer.parseInt(part);
        }
        this.udn = String.format("uuid:5354414e-4449-4e00-0000-%012x", n);
        this.uuid = String.format("5354414E44494E%010X", n);
        // the maker's MAC prefix and the AP name the setup pages tell the user to look for
        this.mac = String.format("00:22:6C:%02X:%02X:%02X", Integer.parseInt(o[1]), Integer.parseInt(o[2]),
                Integer.parseInt(o[3]));
        this.apSsid = String.format("Acme_Shelf_Speaker_%02X%02X", Integer.parseInt(o[2]), Integer.parseInt(o[3]));
        resetQueue();
    }

    private void resetQueue() {
        queue.clear();
        queue.add(new Track("Morning Light", "Stand-in Band", "First Album", "http://" + ip + "/media/1.mp3", 200));
        queue.add(new Track("Long Road", "Stand-in Band", "First Album", "http://" + ip + "/media/2.mp3", 185));
        queue.add(new Track("Quiet Room", "Other Stand-in", "Second Album", "http://" + ip + "/media/3.mp3", 240));
        trackIndex = 0;
        positionMs = 0;
    }

    /**
     * Starts a speaker on ip with the given name (null: "Speaker <last octet>"), binding every
     * socket to ip only. Each option is key=value and sets the speaker's state at its start, as
     * the device's own settings would (see option(...)'s callers for the keys).
     */
    public static StandInSpeaker start(String ip, String name, String... options) throws IOException {
        StandInSpeaker s = new StandInSpeaker(ip, name != null ? name : "Speaker " + ip.substring(ip.lastIndexOf('.') + 1),
                homeOf(ip, options));
        for (String o : options) {
            int eq = o.indexOf('=');
            s.options.put(eq < 0 ? o : o.substring(0, eq), eq < 0 ? "" : o.substring(eq + 1));
        }
        // start option ssid: the network it is on
        s.routerSsid = s.option("ssid", s.routerSsid);
        try {
            s.upnp = new UpnpDevice(s);
            s.upnpHttp = new HttpLoop(ip, UpnpDevice.PORT, s.upnp);
            s.api = new HttpLoop(ip, API_PORT, new HttpApi(s));
            s.mcu = new McuPassThrough(s);
            s.ssdp = new SsdpResponder(s);
        } catch (IOException e) {
            s.stop();
            throw e;
        }
        s.ticker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-tick-" + ip);
            t.setDaemon(true);
            return t;
        });
        s.ticker.scheduleAtFixedRate(s::tick, 1, 1, TimeUnit.SECONDS);
        SPEAKERS.put(ip, s);
        s.log("started " + s.name + " " + s.udn);
        return s;
    }

    /** Closes every socket and leaves any group. */
    public void stop() {
        SPEAKERS.remove(ip, this);
        List<StandInSpeaker> freed;
        synchronized (GROUP) {
            if (master != null) {
                master.slaves.remove(this);
                master = null;
            }
            for (StandInSpeaker s : slaves) {
                s.master = null;
            }
            freed = new ArrayList<>(slaves);
            slaves.clear();
        }
        for (StandInSpeaker s : freed) {
            s.ssdp.announce(true);
        }
        if (ticker != null) {
            ticker.shutdownNow();
        }
        if (ssdp != null) {
            ssdp.close();
        }
        if (api != null) {
            api.close();
        }
        if (upnpHttp != null) {
            upnpHttp.close();
        }
        if (mcu != null) {
            mcu.close();
        }
        if (upnp != null) {
            upnp.close();
        }
    }

    /**
     * Starts one speaker per address given, each optionally followed by its name as the next
     * argument or after '=' (e.g. 127.0.0.2 Kitchen 127.0.0.3=Hall 127.0.0.4; none given: 127.0.0.2
     * and 127.0.0.3), prints one line per request and runs until killed.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            args = new String[] {"127.0.0.2", "127.0.0.3"};
        }
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            int eq = a.indexOf('=');
            String ip = eq < 0 ? a : a.substring(0, eq);
            String name = eq < 0 ? null : a.substring(eq + 1);
            if (name == null && i + 1 < args.length && !args[i + 1].matches("\\d+\\.\\d+\\.\\d+\\.\\d+(=.*)?")) {
                name = args[++i];
            }
            StandInSpeaker s = start(ip, name);
            s.echo = true;
            System.out.println("stand-in speaker " + s.name + " on " + s.ip + " (" + s.udn + ")");
        }
        new CountDownLatch(1).await();
    }

    private volatile boolean echo;

    void log(String line) {
        String entry = java.time.LocalTime.now().withNano(0) + " " + ip + " " + line;
        synchronized (requests) {
            requests.add(entry);
            if (requests.size() > 1000) {
                requests.remove(0);
            }
        }
        if (echo) {
            System.out.println(entry);
        }
    }

    /** Every speaker running in this JVM. */
    static List<StandInSpeaker> all() {
        return new ArrayList<>(SPEAKERS.values());
    }

    /** The speaker running on ip, or null. */
    public static StandInSpeaker at(String ip) {
        return ip == null ? null : SPEAKERS.get(ip.trim());
    }

    /** Finds a speaker by its status uuid, its UDN (with or without "uuid:"), or its AP SSID. */
    static StandInSpeaker find(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        for (StandInSpeaker s : SPEAKERS.values()) {
            if (key.equalsIgnoreCase(s.uuid) || key.equalsIgnoreCase(s.udn) || ("uuid:" + key).equalsIgnoreCase(s.udn)
                    || key.equals(s.apSsid) || key.equals(s.ip)) {
                return s;
            }
        }
        return null;
    }

    // ── Getters (tests read these) ─────────────────────────────

    public String getIp() {
        return ip;
    }

    public String getUdn() {
        return udn;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMac() {
        return mac;
    }

    public String getApSsid() {
        return apSsid;
    }

    public synchronized String getName() {
        return name;
    }

    /** The group's name: the master's for a slave. */
    public String getGroupName() {
        StandInSpeaker m = getMaster();
        if (m != null) {
            return m.getGroupName();
        }
        synchronized (this) {
            return groupName;
        }
    }

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized boolean isMuted() {
        return mute;
    }

    public synchronized int getChannel() {
        return channel;
    }

    public synchronized int getLoopMode() {
        return loopMode;
    }

    public synchronized String getMode() {
        return mode;
    }

    public synchronized String getPlaySource() {
        if (playSource == null) {
            // start option source=<Spotify URI>: Spotify plays on the speaker, as a user started it there
            playSource = option("source", "");
        }
        return playSource;
    }

    /** UPnP transport state (PLAYING, PAUSED_PLAYBACK, STOPPED), the master's for a slave. */
    public String getTransportState() {
        StandInSpeaker p = player();
        synchronized (p) {
            p.advance();
            return p.transport;
        }
    }

    /** "play", "pause" or "stop", as getPlayerStatus reports it. */
    public String getPlayState() {
        String t = getTransportState();
        return t.equals("PLAYING") ? "play" : t.startsWith("PAUSED") ? "pause" : "stop";
    }

    public int getTrackIndex() {
        StandInSpeaker p = player();
        synchronized (p) {
            p.advance();
            return p.trackIndex;
        }
    }

    public long getPositionMs() {
        StandInSpeaker p = player();
        synchronized (p) {
            p.advance();
            return p.positionMs;
        }
    }

    public StandInSpeaker getMaster() {
        synchronized (GROUP) {
            return master;
        }
    }

    public List<StandInSpeaker> getSlaves() {
        synchronized (GROUP) {
            return new ArrayList<>(slaves);
        }
    }

    public boolean isMasked() {
        synchronized (GROUP) {
            return masked;
        }
    }

    public synchronized int[] getEqBands() {
        return eq.clone();
    }

    public synchronized int getLight() {
        return light;
    }

    public synchronized boolean hasUsb() {
        return usb;
    }

    public synchronized boolean hasCard() {
        return mmc;
    }

    /** The requests this speaker got, one line each, oldest first. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    // ── Playback ───────────────────────────────────────────────

    /** The speaker whose queue plays here: the master for a slave. */
    StandInSpeaker player() {
        StandInSpeaker m = getMaster();
        return m != null ? m : this;
    }

    synchronized Track track() {
        return queue.get(trackIndex);
    }

    /** Moves the position on by the time played; returns true when the track changed. */
    synchronized boolean advance() {
        if (!transport.equals("PLAYING")) {
            return false;
        }
        long now = System.currentTimeMillis();
        positionMs += now - playingSince;
        playingSince = now;
        boolean changed = false;
        while (positionMs >= track().seconds * 1000L) {
            positionMs -= track().seconds * 1000L;
            changed = true;
            if (loopMode == 1) {
                continue;
            }
            if (trackIndex + 1 >= queue.size() && (loopMode == 4 || loopMode == -1 || loopMode == 3)) {
                transport = "STOPPED";
                positionMs = 0;
                break;
            }
            trackIndex = (trackIndex + 1) % queue.size();
        }
        return changed;
    }

    private void tick() {
        boolean changed;
        synchronized (this) {
            changed = advance();
        }
        if (changed) {
            trackChanged();
        }
        synchronized (this) {
            if (otaStatus != 0 && otaStatus != 8) {
                stepOta();
            }
        }
    }

    void transport(String command) {
        StandInSpeaker p = player();
        if (p != this) {
            p.transport(command);
            return;
        }
        if (command.equals("onepause")) {
            command = getTransportState().equals("PLAYING") ? "pause" : "play";
        }
        boolean trackChange = false;
        synchronized (this) {
            advance();
            long now = System.currentTimeMillis();
            switch (command) {
                case "play":
                case "resume":
                    if (!transport.equals("PLAYING")) {
                        transport = "PLAYING";
                        playingSince = now;
                    }
                    break;
                case "pause":
                    if (transport.equals("PLAYING")) {
                        transport = "PAUSED_PLAYBACK";
                    }
                    break;
                case "stop":
                    transport = "STOPPED";
                    positionMs = 0;
                    break;
                case "next":
                    trackIndex = (trackIndex + 1) % queue.size();
                    positionMs = 0;
                    playingSince = now;
                    trackChange = true;
                    break;
                case "prev":
                    trackIndex = (trackIndex + queue.size() - 1) % queue.size();
                    positionMs = 0;
                    playingSince = now;
                    trackChange = true;
                    break;
                default:
                    return;
            }
        }
        if (trackChange) {
            trackChanged();
        } else {
            eachPlayer(s -> s.upnp.avt("<TransportState val=\"" + getTransportState() + "\"/>"));
        }
    }

    /** Moves to seconds into the track (clamped to it). */
    void seek(long seconds) {
        StandInSpeaker p = player();
        if (p != this) {
            p.seek(seconds);
            return;
        }
        String target;
        synchronized (this) {
            advance();
            positionMs = Math.max(0, Math.min(seconds * 1000L, track().seconds * 1000L - 1000));
            playingSince = System.currentTimeMillis();
            target = UpnpDevice.time(positionMs / 1000);
        }
        eachPlayer(s -> s.upnp.avt("<TransportState val=\"" + getTransportState() + "\"/><A_ARG_TYPE_SeekTarget val=\""
                + target + "\"/>"));
    }

    /** Replaces the queue with one URL and plays it. */
    void playUrl(String url) {
        StandInSpeaker p = player();
        if (p != this) {
            p.playUrl(url);
            return;
        }
        synchronized (this) {
            String title = url.substring(url.lastIndexOf('/') + 1);
            queue.clear();
            queue.add(new Track(title.isEmpty() ? url : title, "", "", url, 180));
            trackIndex = 0;
            positionMs = 0;
            playingSince = System.currentTimeMillis();
            transport = "PLAYING";
            playlistName = url;
            playSource = url.startsWith("spotify:") ? url : "";
        }
        trackChanged();
    }

    void trackChanged() {
        eachPlayer(s -> {
            s.upnp.avt(s.upnp.avtFull());
            s.upnp.pq("<CurrentIndex val=\"" + (getTrackIndex() + 1) + "\"/>");
        });
    }

    /** Runs the action for this speaker's player and each of its slaves. */
    void eachPlayer(java.util.function.Consumer<StandInSpeaker> action) {
        StandInSpeaker p = player();
        action.accept(p);
        for (StandInSpeaker s : p.getSlaves()) {
            action.accept(s);
        }
    }

    void setLoopMode(int mode) {
        StandInSpeaker p = player();
        synchronized (p) {
            p.loopMode = mode;
        }
        p.eachPlayer(s -> s.upnp.pq("<LoopMpde val=\"" + mode + "\"/>"));
    }

    void setSourceMode(String m) {
        synchronized (this) {
            mode = m;
        }
        upnp.avt(upnp.avtFull());
    }

    // ── Volume, channel, names ─────────────────────────────────

    void setVolume(int v) {
        int ts;
        synchronized (this) {
            volume = Math.max(0, Math.min(100, v));
            ts = ++timeStamp;
        }
        upnp.rc("<Volume channel=\"Master\" val=\"" + getVolume() + "\"/><Mute channel=\"Master\" val=\"" + (isMuted() ? 1 : 0)
                + "\"/><TimeStamp val=\"" + ts + "\"/>");
        StandInSpeaker m = getMaster();
        if (m != null) {
            m.upnp.rc("<Slave action=\"volumechange\" val=\"\"" + udn + "\" SlaveVolume=\"" + getVolume() + "\" TimeStamp=\"" + ts
                    + "\"\"/>");
        }
    }

    void setMute(boolean m) {
        synchronized (this) {
            mute = m;
        }
        upnp.rc("<Volume channel=\"Master\" val=\"" + getVolume() + "\"/><Mute channel=\"Master\" val=\"" + (m ? 1 : 0) + "\"/>");
    }

    void setChannel(int c) {
        int ts;
        synchronized (this) {
            channel = Math.max(0, Math.min(2, c));
            ts = ++timeStamp;
        }
        upnp.rc("<Channel val=\"" + getChannel() + "\"/>");
        StandInSpeaker m = getMaster();
        if (m != null) {
            m.upnp.rc("<Slave action=\"channelchange\" val=\"\"" + udn + "\" SlaveChannel=\"" + getChannel() + "\" TimeStamp=\""
                    + ts + "\"\"/>");
        }
    }

    void setName(String n) {
        synchronized (this) {
            if (groupName.equals(name)) {
                groupName = n;
            }
            name = n;
        }
        namesChanged();
        for (StandInSpeaker s : getSlaves()) {
            s.namesChanged();
        }
    }

    void setGroupName(String g) {
        synchronized (this) {
            groupName = g;
        }
        namesChanged();
        for (StandInSpeaker s : getSlaves()) {
            s.namesChanged();
        }
    }

    void namesChanged() {
        upnp.rc("<DeviceName val=\"" + getName() + "\"/><GroupName val=\"" + getGroupName() + "\"/>");
    }

    // ── Groups ─────────────────────────────────────────────────

    /** Makes this speaker a slave of m (of m's master if m is a slave); false if it cannot. */
    boolean join(StandInSpeaker m) {
        if (m == null) {
            return false;
        }
        List<StandInSpeaker> freed = new ArrayList<>();
        StandInSpeaker old;
        synchronized (GROUP) {
            if (m.master != null) {
                m = m.master;
            }
            if (m == this || master == m) {
                return m != this;
            }
            old = master;
            if (old != null) {
                old.slaves.remove(this);
            }
            freed.addAll(slaves);
            for (StandInSpeaker s : slaves) {
                s.master = null;
                s.masked = false;
            }
            slaves.clear();
            master = m;
            masked = false;
            m.slaves.add(this);
        }
        log("joined group of " + m.ip);
        if (old != null) {
            old.upnp.rc("<Slave action=\"rm\" val=\"" + udn + "\"/>");
        }
        for (StandInSpeaker s : freed) {
            upnp.rc("<Slave action=\"rm\" val=\"" + s.udn + "\"/>");
            s.namesChanged();
            s.upnp.avt(s.upnp.avtFull());
            s.ssdp.announce(true);
        }
        if (old == null) {
            ssdp.announce(false);
        }
        m.upnp.rc("<Slave action=\"add\" val=\"" + udn + "\"/>");
        namesChanged();
        upnp.avt(upnp.avtFull());
        return true;
    }

    /** Takes slave s out of this speaker's group; false if s is not its slave. */
    boolean kick(StandInSpeaker s) {
        synchronized (GROUP) {
            if (s == null || s.master != this) {
                return false;
            }
            slaves.remove(s);
            s.master = null;
            s.masked = false;
        }
        log("slave " + s.ip + " left the group");
        upnp.rc("<Slave action=\"rm\" val=\"" + s.udn + "\"/>");
        s.namesChanged();
        s.upnp.avt(s.upnp.avtFull());
        s.ssdp.announce(true);
        return true;
    }

    /** Leaves the group (slave) or dissolves it (master). */
    void ungroup() {
        StandInSpeaker m = getMaster();
        if (m != null) {
            m.kick(this);
            return;
        }
        for (StandInSpeaker s : getSlaves()) {
            kick(s);
        }
    }

    boolean mask(StandInSpeaker s, boolean on) {
        synchronized (GROUP) {
            if (s == null || s.master != this) {
                return false;
            }
            s.masked = on;
        }
        s.upnp.rc("<SlaveMask val=\"" + (on ? 1 : 0) + "\"/>");
        return true;
    }

    // ── EQ, light, firmware update ─────────────────────────────

    void setEq(int[] bands, String modeName) {
        storeEq(bands, modeName);
        upnp.rc("<EQValueNotify val=\"" + HttpApi.eqJson(this) + "\"/>");
    }

    /** Sets the bands as the MCU does, with no UPnP event. */
    synchronized void storeEq(int[] bands, String modeName) {
        for (int i = 0; i < 5 && i < bands.length; i++) {
            eq[i] = Math.max(0, Math.min(10, bands[i]));
        }
        eqMode = modeName;
    }

    synchronized void setLight(int v) {
        light = Math.max(0, Math.min(99, v));
    }

    /** A USB stick put in (true) or taken out: its MCU reports it on every pass-through link. */
    public void setUsb(boolean in) {
        synchronized (this) {
            usb = in;
        }
        mcu.sendToAll("AXX+USB+" + (in ? "001" : "000") + "&");
    }

    /** Makes the speaker report that firmware version as available (empty: none). */
    public synchronized void offerFirmware(String version) {
        newVersion = version == null ? "" : version;
    }

    /** The assistant's access token the app set, "" when signed out. */
    public synchronized String getAlexaAccessToken() {
        return alexaAccessToken;
    }

    public synchronized String getAlexaLanguage() {
        return alexaLanguage;
    }

    public synchronized String getFirmware() {
        return firmware;
    }

    synchronized boolean updateAvailable() {
        return !newVersion.isEmpty();
    }

    /**
     * Starts a firmware update: fetches the image from the update server and checks it, then
     * steps through download, write and reboot, one step a second; status 2 when the image can't
     * be had.
     */
    void startOta() {
        String server;
        synchronized (this) {
            otaStatus = 1;
            otaProgress = 0;
            otaFetched = false;
            server = updateServer;
        }
        Thread fetch = new Thread(() -> {
            String r = OtaDownload.fetch(server, uuid.substring(0, 8), System.getProperty("standin.speaker.project", "Acton"));
            synchronized (this) {
                otaRelease = r;
                otaFetched = true;
            }
        }, "standin-ota-" + ip);
        fetch.setDaemon(true);
        fetch.start();
    }

    private void stepOta() {
        if (otaStatus == 1 && otaFetched && otaRelease == null) {
            otaStatus = 2;
            otaProgress = 0;
        } else if (otaStatus == 1 && otaFetched) {
            otaProgress += 25;
            if (otaProgress >= 100) {
                otaStatus = 3;
                otaProgress = 0;
            }
        } else if (otaStatus == 3) {
            otaProgress += 50;
            if (otaProgress >= 100) {
                otaStatus = 6;
                otaProgress = 0;
            }
        } else if (otaStatus == 6) {
            otaProgress += 50;
            if (otaProgress >= 100) {
                otaStatus = 8;
                otaProgress = 100;
                release = otaRelease;
                if (!newVersion.isEmpty()) {
                    firmware = newVersion;
                    newVersion = "";
                }
            }
        }
    }

    /** Back to the state the speaker started with (name and address kept). */
    void restoreDefaults() {
        ungroup();
        synchronized (this) {
            volume = 30;
            mute = false;
            channel = 0;
            transport = "STOPPED";
            loopMode = 0;
            mode = "wifi";
            playSource = "";
            Arrays.fill(eq, 5);
            eqMode = "FLAT";
            light = 5;
            soundPrompt = "1";
            pin = null;
            token = null;
            apPsk = "";
            alexaLoggedIn = false;
            alexaAccessToken = "";
            alexaRefreshToken = "";
            resetQueue();
        }
        upnp.rc(upnp.rcFull());
        upnp.avt(upnp.avtFull());
        mcu.sendToAll("AXX+DEV+RST&");
    }

    // ── Setup mode and networks ────────────────────────────────

    /**
     * The address of start option home=ip: a speaker started with it is in setup mode on its own
     * AP (at the address it was started on) and has the identity (UDN, MAC, AP name) of the
     * speaker it becomes on the home network at that address.
     */
    private static String homeOf(String ip, String[] options) {
        for (String o : options) {
            if (o.startsWith("home=")) {
                return o.substring("home=".length());
            }
        }
        return ip;
    }

    /** The network it is on (its router's SSID). */
    public synchronized String getNetwork() {
        return routerSsid;
    }

    /** True while in setup mode on its own AP, not on a network. */
    boolean inSetup() {
        return option("home", null) != null;
    }

    /** The networks it sees, SSID to password (start options network.SSID=password), else its own. */
    Map<String, String> networks() {
        Map<String, String> seen = new java.util.TreeMap<>();
        for (Map.Entry<String, String> e : options.entrySet()) {
            if (e.getKey().startsWith("network.")) {
                seen.put(e.getKey().substring("network.".length()), e.getValue());
            }
        }
        if (seen.isEmpty()) {
            synchronized (this) {
                seen.put(routerSsid, routerPsk);
            }
        }
        return seen;
    }

    /**
     * Joins a network it sees when the password is right; false otherwise. It is then online; in
     * setup mode it leaves its AP and comes up on the home network, with its name, firmware and
     * start options, half a second later.
     */
    boolean joinNetwork(String ssid, String psk) {
        if (!psk.equals(networks().get(ssid))) {
            log("join " + ssid + " failed: wrong password or no such network");
            return false;
        }
        synchronized (this) {
            routerSsid = ssid;
            routerPsk = psk;
        }
        options.put("internet", "1");
        if (inSetup()) {
            Thread t = new Thread(() -> {
                try {
                    Thread.sleep(500);
                    stop();
                    List<String> carried = new ArrayList<>();
                    for (Map.Entry<String, String> e : options.entrySet()) {
                        if (!e.getKey().equals("home")) {
                            carried.add(e.getKey() + "=" + e.getValue());
                        }
                    }
                    StandInSpeaker home = start(option("home", ip), getName(), carried.toArray(new String[0]));
                    synchronized (this) {
                        synchronized (home) {
                            home.routerSsid = routerSsid;
                            home.routerPsk = routerPsk;
                            home.firmware = firmware;
                            home.newVersion = newVersion;
                            home.updateServer = updateServer;
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    log("coming up on the home network failed: " + e);
                }
            }, "standin-join-" + ip);
            t.setDaemon(true);
            t.start();
        }
        return true;
    }
}
