// A stand-in for a networked speaker, for tests and runs on this machine: its HTTP API.
package standin.speaker;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers /httpapi.asp?command=... (GET or POST) and /data/sys.log from the speaker's state.
 * Commands it does not know get "unknown command", as the real API answers.
 */
final class HttpApi implements HttpLoop.Handler {
    private static final String UNKNOWN = "unknown command";
    private static final String[] BANDS = {"BandBASS", "BandLOW", "BandMID", "BandHIGH", "BandTREBLE"};
    private static final String[][] PRESETS = {
        {"FLAT", "5", "5", "5", "5", "5"}, {"ROCK", "8", "6", "4", "6", "8"}, {"METAL", "9", "7", "5", "7", "9"},
        {"POP", "4", "6", "8", "6", "4"}, {"HIP-HOP", "9", "7", "5", "5", "6"}, {"ELECTRONIC", "8", "6", "5", "7", "8"},
        {"JAZZ", "6", "6", "5", "6", "7"}, {"SPOKEN", "3", "4", "7", "6", "4"},
    };

    private final StandInSpeaker speaker;

    HttpApi(StandInSpeaker speaker) {
        this.speaker = speaker;
    }

    @Override
    public HttpLoop.Reply handle(HttpLoop.Req req) {
        if (req.path.equals("/data/sys.log")) {
            speaker.log(req.method + " " + req.path);
            return new HttpLoop.Reply(200, "text/plain", String.join("\n", speaker.getRequests()) + "\n");
        }
        if (req.path.startsWith("/media/cover")) {
            speaker.log(req.method + " " + req.path);
            return cover();
        }
        if (!req.path.equals("/httpapi.asp")) {
            speaker.log(req.method + " " + req.target);
            return new HttpLoop.Reply(404, "text/plain", "not found");
        }
        String raw = commandOf(req.query);
        if (raw == null) {
            raw = commandOf(req.bodyText());
        }
        String cmd = raw == null ? "" : percentDecode(raw);
        speaker.log("HTTP " + req.method + " command=" + cmd);
        // start option drop=<command>[,<command>...]: no answer to these, the connection is just closed
        String name = cmd.split(":", 2)[0];
        if (!name.isEmpty() && Arrays.asList(speaker.option("drop", "").split(",")).contains(name)) {
            return null;
        }
        // start option cut=<command>[,<command>...]: the answer breaks off halfway, and the command is not carried out
        if (!name.isEmpty() && Arrays.asList(speaker.option("cut", "").split(",")).contains(name)) {
            HttpLoop.Reply reply = HttpLoop.Reply.text("OK");
            reply.cut = true;
            return reply;
        }
        if (cmd.equals("checkAccessPIN")) {
            return checkPin(req);
        }
        return HttpLoop.Reply.text(command(cmd, raw == null ? "" : raw));
    }

    private static String commandOf(String query) {
        int i = query.indexOf("command=");
        return i < 0 ? null : query.substring(i + "command=".length());
    }

    /** %xx escapes only: a '+' stays a '+' (the commands use it as text). */
    static String percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private String command(String cmd, String raw) {
        StandInSpeaker s = speaker;
        String arg = cmd.indexOf(':') < 0 ? "" : cmd.substring(cmd.indexOf(':') + 1);
        if (cmd.startsWith("setPlayerCmd:")) {
            return playerCommand(arg);
        }
        if (cmd.startsWith("multiroom:")) {
            return multiroom(arg, raw);
        }
        if (cmd.startsWith("ConnectMasterAp:")) {
            return connectMasterAp(arg);
        }
        if (cmd.startsWith("EQValueSet:app:")) {
            return eqSet(cmd.substring("EQValueSet:app:".length()));
        }
        String name = cmd.indexOf(':') < 0 ? cmd : cmd.substring(0, cmd.indexOf(':'));
        switch (name) {
            case "getStatusEx":
            case "getStatus":
                if (arg.startsWith("ip:")) {
                    StandInSpeaker slave = slaveAt(arg.substring(3));
                    return slave == null ? "failed" : statusEx(slave);
                }
                return statusEx(s);
            case "getDebugInfo":
                return debugInfo();
            case "getNetwork":
                synchronized (s) {
                    return Json.obj("ssid", s.getApSsid(), "securemode", s.apPsk.isEmpty() ? "0" : "1", "auth",
                        s.apPsk.isEmpty() ? "OPEN" : "WPA2PSK", "encry", s.apPsk.isEmpty() ? "NONE" : "AES", "psk", s.apPsk);
                }
            case "setNetwork":
                String[] p = arg.split(":", 2);
                synchronized (s) {
                    s.apPsk = p[0].equals("0") || p.length < 2 ? "" : p[1];
                }
                return "OK";
            case "getPlayerStatus":
                return playerStatus();
            case "wlanGetApListEx":
                return apList();
            case "wlanConnectApEx":
                String ssid = field(arg, "ssid");
                if (ssid == null) {
                    return "failed";
                }
                // the reply comes first; the speaker joins only with the network's password
                s.joinNetwork(Json.unhex(ssid), Json.unhex(nonNull(field(arg, "pwd"))));
                return "OK";
            case "wlanConnectHideApEx":
                String[] h = arg.split(":");
                if (h.length == 0 || h[0].isEmpty()) {
                    return "failed";
                }
                s.joinNetwork(Json.unhex(h[0]), h.length > 1 ? Json.unhex(h[1]) : "");
                return "OK";
            case "setDeviceName":
                s.setName(URLDecoder.decode(rawArg(raw), StandardCharsets.UTF_8));
                return "OK";
            case "setHexDeviceName":
                s.setName(Json.unhex(arg));
                return "OK";
            case "setGroupName":
                s.setGroupName(arg);
                return "OK";
            case "setAccessPIN":
                Matcher m = Pattern.compile("\"PIN\"\\s*:\\s*\"([^\"]*)\"").matcher(arg);
                if (!m.find()) {
                    return "failed";
                }
                synchronized (s) {
                    s.pin = m.group(1);
                    s.token = UUID.randomUUID().toString().replace("-", "");
                    return Json.obj("token", s.token);
                }
            case "getsyslog":
                if (arg.startsWith("ip:")) {
                    StandInSpeaker slave = slaveAt(arg.substring(3));
                    return slave == null ? "failed" : String.join("\n", slave.getRequests());
                }
                return "OK";
            case "GetUpdateServer":
                synchronized (s) {
                    return s.updateServer.isEmpty() ? UNKNOWN : s.updateServer;
                }
            case "SetUpdateServer":
                synchronized (s) {
                    s.updateServer = arg;
                }
                return "OK";
            case "setMvRemoteSilenceUpdateTime":
                synchronized (s) {
                    s.silenceUpdateTime = arg;
                }
                return "OK";
            case "getMvRemoteUpdateStart":
            case "getMvRemoteUpdateStartCheck":
                s.startOta();
                return "OK";
            case "getMvRemoteUpdateStatus":
            case "getMvRomDownloadStatus":
            case "getMvRomDownloadV2Status":
            case "getMvRomBurnPrecent":
                synchronized (s) {
                    return Json.obj("status", s.otaStatus, "progress", s.otaProgress);
                }
            case "restoreToDefault":
                s.restoreDefaults();
                return "OK";
            case "reboot":
                return "OK";
            case "getSoundPrompt":
                synchronized (s) {
                    return s.soundPrompt;
                }
            case "setSoundPrompt":
                synchronized (s) {
                    s.soundPrompt = arg;
                }
                return "OK";
            case "EQValueGet":
                return eqJson(s);
            case "EQGetList":
                List<String> names = new ArrayList<>();
                for (String[] preset : PRESETS) {
                    names.add(Json.quote(preset[0]));
                }
                return Json.array(names);
            case "EQLoad":
                return eqSet("{\"EQMode\":{\"Name\":\"" + arg + "\"}}");
            case "getAlexaProfile":
                return alexaProfile();
            case "getAvsDevInfo":
                return encrypt(alexaProfile(), s.getUuid().substring(0, 16));
            case "alexaLogOut":
                synchronized (s) {
                    s.alexaLoggedIn = false;
                    s.alexaAccessToken = "";
                    s.alexaRefreshToken = "";
                }
                return "OK";
            case "setAmazonAccessToken":
                synchronized (s) {
                    // access:refresh
                    s.alexaAccessToken = arg.contains(":") ? arg.substring(0, arg.indexOf(':')) : arg;
                    s.alexaRefreshToken = arg.contains(":") ? arg.substring(arg.indexOf(':') + 1) : "";
                    s.alexaLoggedIn = !s.alexaAccessToken.isEmpty();
                }
                return "OK";
            case "getAsrStatus":
                synchronized (s) {
                    return Json.obj("hands_free", s.handsFree, "have_prompt", s.alexaPrompt);
                }
            case "talksetPrompt":
                synchronized (s) {
                    s.alexaPrompt = arg.trim().equals("0") ? 0 : 1;
                }
                return "OK";
            case "alexaGetLanguage":
                synchronized (s) {
                    return s.alexaLanguage;
                }
            case "alexaSetLanguage":
                synchronized (s) {
                    s.alexaLanguage = arg;
                }
                return "OK";
            default:
                return UNKNOWN;
        }
    }

    /** The argument of the command as sent, before any decoding. */
    private static String rawArg(String raw) {
        String once = raw.replace("%3A", ":").replace("%3a", ":");
        return once.indexOf(':') < 0 ? "" : once.substring(once.indexOf(':') + 1);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /** Value of "name=value" among colon-separated fields, or null. */
    private static String field(String arg, String name) {
        for (String part : arg.split(":")) {
            if (part.startsWith(name + "=")) {
                return part.substring(name.length() + 1);
            }
        }
        return null;
    }

    private StandInSpeaker slaveAt(String ip) {
        StandInSpeaker slave = StandInSpeaker.at(ip);
        return slave != null && slave.getMaster() == speaker ? slave : null;
    }

    // ── Player ─────────────────────────────────────────────────

    private String playerCommand(String arg) {
        StandInSpeaker s = speaker;
        String name = arg.indexOf(':') < 0 ? arg : arg.substring(0, arg.indexOf(':'));
        String value = arg.indexOf(':') < 0 ? "" : arg.substring(arg.indexOf(':') + 1);
        try {
            switch (name) {
                case "play":
                    if (value.isEmpty()) {
                        s.transport("play");
                    } else {
                        s.playUrl(value);
                    }
                    return "OK";
                case "pause":
                case "resume":
                case "onepause":
                case "stop":
                case "next":
                case "prev":
                    s.transport(name);
                    return "OK";
                case "seek":
                    s.seek(Long.parseLong(value.trim()));
                    return "OK";
                case "vol":
                    int v = value.equals("++") ? s.getVolume() + 6 : value.equals("--") ? s.getVolume() - 6
                        : Integer.parseInt(value.trim());
                    s.setVolume(v);
                    return "OK";
                case "mute":
                    s.setMute(value.trim().equals("1"));
                    return "OK";
                case "loopmode":
                    s.setLoopMode(Integer.parseInt(value.trim()));
                    return "OK";
                case "slave_channel":
                case "channel":
                    s.setChannel(Integer.parseInt(value.trim()));
                    return "OK";
                case "switchmode":
                    String mode = value.trim();
                    if (mode.equalsIgnoreCase("wifi") || mode.equalsIgnoreCase("bluetooth") || mode.equalsIgnoreCase("line-in")
                        || mode.equalsIgnoreCase("RCA") || mode.equalsIgnoreCase("optical") || mode.equalsIgnoreCase("udisk")) {
                        s.setSourceMode(mode.equalsIgnoreCase("RCA") ? "RCA" : mode.toLowerCase());
                        return "OK";
                    }
                    return "failed";
                default:
                    return UNKNOWN;
            }
        } catch (NumberFormatException e) {
            return "failed";
        }
    }

    private String playerStatus() {
        StandInSpeaker s = speaker;
        StandInSpeaker p = s.player();
        StandInSpeaker.Track t = p.track();
        String medium = s.upnp.playMedium();
        String mode = medium.equals("BLUETOOTH") ? "41" : medium.equals("LINE-IN") ? "40" : medium.equals("RCA") ? "47"
            : medium.equals("OPTICAL") ? "43" : medium.equals("SPOTIFY") ? "31" : "10";
        return Json.obj("type", s.getMaster() != null ? "1" : "0", "ch", String.valueOf(s.getChannel()), "mode", mode,
            "loop", String.valueOf(p.getLoopMode()), "eq", "0", "status", s.getPlayState(),
            "curpos", String.valueOf(s.getPositionMs()), "offset_pts", String.valueOf(s.getPositionMs()),
            "totlen", String.valueOf(t.seconds * 1000L), "Title", Json.hex(t.title), "Artist", Json.hex(t.artist),
            "Album", Json.hex(t.album), "alarmflag", "0", "plicount", String.valueOf(p.queue.size()),
            "plicurr", String.valueOf(s.getTrackIndex() + 1), "vol", String.valueOf(s.getVolume()),
            "mute", s.isMuted() ? "1" : "0");
    }

    static String coverUrl(StandInSpeaker.Track t) {
        String u = t.uri;
        int slash = u.indexOf('/', "http://".length());
        return (slash < 0 ? u : u.substring(0, slash)) + "/media/cover.png";
    }

    private static volatile byte[] coverPng;

    private static HttpLoop.Reply cover() {
        if (coverPng == null) {
            try {
                java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64,
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < 64; y++) {
                    for (int x = 0; x < 64; x++) {
                        img.setRGB(x, y, ((x * 4) << 16) | ((y * 4) << 8) | 0x80);
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                javax.imageio.ImageIO.write(img, "png", out);
                coverPng = out.toByteArray();
            } catch (Exception | Error e) {
                return new HttpLoop.Reply(404, "text/plain", "no cover");
            }
        }
        return new HttpLoop.Reply(200, "image/png", coverPng);
    }

    // ── Status ─────────────────────────────────────────────────

    /** The getStatusEx JSON (also GetControlDeviceInfo's Status). */
    static String statusEx(StandInSpeaker s) {
        StandInSpeaker m = s.getMaster();
        synchronized (s) {
            // start options build (e.g. backup: its firmware failed) and internet (0: offline)
            return Json.obj("language", "en_us", "ssid", s.getApSsid(), "hideSSID", "0", "firmware", s.firmware,
                "build", s.option("build", "release"), "project", System.getProperty("standin.speaker.project", "Acton"), "priv_prj", "standin",
                "Release", s.release, "FW_Release_version", "", "group", m != null ? "1" : "0",
                "master_uuid", m != null ? m.getUuid() : "", "master_ip", m != null ? m.getIp() : "",
                "wmrm_version", "4.2", "expired", "0", "internet", Json.raw(s.option("internet", "1")), "uuid", s.getUuid(), "MAC", s.getMac(),
                "STA_MAC", s.getMac(), "BT_MAC", s.getMac(), "AP_MAC", s.getMac(), "date", "2024:01:01", "time", "12:00:00",
                "netstat", Json.raw(s.inSetup() ? "0" : "2"), "essid", Json.hex(s.inSetup() ? "" : s.routerSsid), "apcli0", s.getIp(), "eth0", "0.0.0.0",
                "eth2", "0.0.0.0", "ra0", config.AppConfig.deviceApAddress, "eth_dhcp", "1", "VersionUpdate", s.newVersion.isEmpty() ? "0" : "1",
                "NewVer", s.newVersion.isEmpty() ? "0" : s.newVersion, "mcu_ver", "1", "mcu_ver_new", "0", "hardware", "standin", "upnp_version", "1000",
                "upnp_uuid", s.getUdn(), "uart_pass_port", String.valueOf(StandInSpeaker.UART_PORT),
                "communication_port", String.valueOf(StandInSpeaker.SCAN_PORT), "capability", "0x20084000",
                "cap1", "0x0", "languages", "0x6", "streams_all", "0x7bff7ffe", "streams", "0x7bff7ffe", "external", "0x0",
                "plm_support", "0x40002", "preset_key", Json.raw("6"), "usb", s.usb ? "1" : "0", "ModuleColor", "2",
                "WifiChannel", String.valueOf(s.wifiChannel), "RSSI", "-45", "BSSID", "02:00:00:00:00:01",
                "securemode", s.apPsk.isEmpty() ? "0" : "1", "auth", s.apPsk.isEmpty() ? "OPEN" : "WPA2PSK",
                "encry", s.apPsk.isEmpty() ? "NONE" : "AES", "psk", s.apPsk, "security", "http",
                "DeviceName", s.name, "GroupName", m != null ? m.getGroupName() : s.groupName,
                "region", "unknown", "tz", Json.raw("0"), "device_status", Json.raw("1"),
                // start option alexa_ver: the assistant's version; empty for a speaker without it
                "alexa_ver", s.option("alexa_ver", "20180604"));
        }
    }

    private String debugInfo() {
        StandInSpeaker s = speaker;
        return Json.obj("uuid", s.getUuid(), "ip", s.getIp(), "DeviceName", s.getName(), "status", s.getPlayState(),
            "vol", String.valueOf(s.getVolume()), "slaves", Json.raw(String.valueOf(s.getSlaves().size())),
            "requests", Json.raw(String.valueOf(s.getRequests().size())));
    }

    private String apList() {
        StandInSpeaker s = speaker;
        List<String> items = new ArrayList<>();
        int n = 0;
        for (java.util.Map.Entry<String, String> e : s.networks().entrySet()) {
            items.add(Json.obj("ssid", Json.hex(e.getKey()), "bssid", "02:00:00:00:00:0" + (++n % 10), "rssi", Json.raw(String.valueOf(80 - n)),
                "channel", Json.raw(String.valueOf(s.wifiChannel)), "auth", e.getValue().isEmpty() ? "OPEN" : "WPA2PSK",
                "encry", e.getValue().isEmpty() ? "NONE" : "AES", "extch", Json.raw("0")));
        }
        for (StandInSpeaker other : StandInSpeaker.all()) {
            if (other != s) {
                items.add(Json.obj("ssid", Json.hex(other.getApSsid()), "bssid", other.getMac().toLowerCase(), "rssi", Json.raw("60"),
                    "channel", Json.raw("6"), "auth", "OPEN", "encry", "NONE", "extch", Json.raw("0")));
            }
        }
        return Json.obj("res", String.valueOf(items.size()), "aplist", Json.raw(Json.array(items)));
    }

    // ── Groups ─────────────────────────────────────────────────

    /** {"slaves":n,"slave_list":[...]} as multiroom:getSlaveList and GetInfoEx's SlaveList give it. */
    static String slaveListJson(StandInSpeaker s) {
        List<String> items = new ArrayList<>();
        for (StandInSpeaker slave : s.getSlaves()) {
            items.add(Json.obj("name", slave.getName(), "uuid", slave.getUdn(), "ip", slave.getIp(), "version", "4.2",
                "type", "standin", "channel", Json.raw(String.valueOf(slave.getChannel())),
                "volume", Json.raw(String.valueOf(slave.getVolume())), "mute", slave.isMuted() ? "1" : "0",
                "mask", slave.isMasked() ? "1" : "0", "ssid", slave.getApSsid(), "battery_percent", Json.raw("0"),
                "battery_charging", Json.raw("0")));
        }
        if (items.isEmpty()) {
            return Json.obj("slaves", Json.raw("0"));
        }
        return Json.obj("slaves", Json.raw(String.valueOf(items.size())), "wmrm_version", "4.2",
            "slave_list", Json.raw(Json.array(items)));
    }

    private String multiroom(String arg, String raw) {
        StandInSpeaker s = speaker;
        String[] p = arg.split(":");
        StandInSpeaker slave = p.length > 1 ? slaveAt(p[1]) : null;
        switch (p[0]) {
            case "getSlaveList":
                return slaveListJson(s);
            case "SlaveKickout":
                return s.kick(slave) ? "OK" : "failed";
            case "SlaveMask":
                return s.mask(slave, true) ? "OK" : "failed";
            case "SlaveUnMask":
                return s.mask(slave, false) ? "OK" : "failed";
            case "SlaveVolume":
                if (slave == null || p.length < 3) {
                    return "failed";
                }
                slave.setVolume(Integer.parseInt(p[2].trim()));
                return "OK";
            case "SlaveChannel":
                if (slave == null || p.length < 3) {
                    return "failed";
                }
                slave.setChannel(Integer.parseInt(p[2].trim()));
                return "OK";
            case "SlaveMute":
                if (slave == null || p.length < 3) {
                    return "failed";
                }
                slave.setMute(p[2].trim().equals("1"));
                return "OK";
            case "SlaveDeviceName":
                if (slave == null || p.length < 3) {
                    return "failed";
                }
                String enc = rawArg(raw);
                enc = enc.substring(enc.indexOf(':') + 1);
                enc = enc.substring(enc.indexOf(':') + 1);
                slave.setName(URLDecoder.decode(enc, StandardCharsets.UTF_8));
                return "OK";
            case "Ungroup":
                s.ungroup();
                return "OK";
            case "JoinGroup":
                Matcher m = Pattern.compile("IP=([0-9.]+)").matcher(arg);
                return m.find() && s.join(StandInSpeaker.at(m.group(1))) ? "OK" : "failed";
            case "ConnnectAP":
            case "ConnectAP":
                if (p.length < 2) {
                    return "failed";
                }
                return s.join(StandInSpeaker.at(p[1])) ? "OK" : "failed";
            default:
                return UNKNOWN;
        }
    }

    /**
     * ConnectMasterAp:ssid=<hex>:...:pwd=<hex>:chext=n[:JoinGroupMaster:eth<ip>:wifi<ip>:uuid<uuid>]: joins the
     * master named by JoinGroupMaster, else the speaker whose own network has that SSID and password.
     */
    private String connectMasterAp(String arg) {
        StandInSpeaker master = null;
        int j = arg.indexOf("JoinGroupMaster:");
        if (j >= 0) {
            for (String part : arg.substring(j + "JoinGroupMaster:".length()).split(":")) {
                if (master == null && part.startsWith("wifi")) {
                    master = StandInSpeaker.at(part.substring(4));
                } else if (master == null && part.startsWith("eth")) {
                    master = StandInSpeaker.at(part.substring(3));
                } else if (master == null && part.startsWith("uuid")) {
                    master = StandInSpeaker.find(part.substring(4));
                }
            }
        }
        if (master == null) {
            String ssid = field(arg, "ssid");
            StandInSpeaker byName = ssid == null ? null : StandInSpeaker.find(Json.unhex(ssid));
            if (byName != null) {
                String psk;
                synchronized (byName) {
                    psk = byName.apPsk;
                }
                if (psk.equals(Json.unhex(nonNull(field(arg, "pwd"))))) {
                    master = byName;
                }
            }
        }
        return speaker.join(master) ? "OK" : "failed";
    }

    // ── Access PIN ─────────────────────────────────────────────

    private HttpLoop.Reply checkPin(HttpLoop.Req req) {
        String token;
        synchronized (speaker) {
            token = speaker.token;
        }
        if (token == null || req.headers.containsValue(token) || req.query.contains(token)) {
            return HttpLoop.Reply.text("OK");
        }
        return new HttpLoop.Reply(401, "text/plain", "PIN required");
    }

    // ── EQ ─────────────────────────────────────────────────────

    /** {"Mode":...,"Version":1,"EQValue":[{"Name":"BandBASS","Value":-5..5},...]}. */
    static String eqJson(StandInSpeaker s) {
        List<String> items = new ArrayList<>();
        int[] eq = s.getEqBands();
        String mode;
        synchronized (s) {
            mode = s.eqMode;
        }
        for (int i = 0; i < BANDS.length; i++) {
            items.add(Json.obj("Name", BANDS[i], "Value", eq[i] - 5));
        }
        return Json.obj("Mode", mode, "Version", 1, "EQValue", Json.raw(Json.array(items)));
    }

    /** The name of the preset with these bands, or CUSTOM. */
    static String presetName(int[] bands) {
        for (String[] preset : PRESETS) {
            boolean same = true;
            for (int i = 0; i < 5; i++) {
                same &= bands[i] == Integer.parseInt(preset[i + 1]);
            }
            if (same) {
                return preset[0];
            }
        }
        return "CUSTOM";
    }

    private String eqSet(String json) {
        Matcher mode = Pattern.compile("\"EQMode\"\\s*:\\s*\\{\\s*\"Name\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (mode.find()) {
            for (String[] preset : PRESETS) {
                if (preset[0].equalsIgnoreCase(mode.group(1))) {
                    int[] bands = new int[5];
                    for (int i = 0; i < 5; i++) {
                        bands[i] = Integer.parseInt(preset[i + 1]);
                    }
                    speaker.setEq(bands, preset[0]);
                    return eqJson(speaker);
                }
            }
            return "failed";
        }
        int[] bands = speaker.getEqBands();
        boolean any = false;
        for (int i = 0; i < BANDS.length; i++) {
            Matcher m = Pattern.compile("\"Name\"\\s*:\\s*\"" + BANDS[i] + "\"\\s*,\\s*\"Value\"\\s*:\\s*(-?\\d+)").matcher(json);
            if (m.find()) {
                bands[i] = Integer.parseInt(m.group(1)) + 5;
                any = true;
            }
        }
        if (!any) {
            return "failed";
        }
        speaker.setEq(bands, "CUSTOM");
        return eqJson(speaker);
    }

    // ── Voice assistant ────────────────────────────────────────

    private String alexaProfile() {
        return Json.obj("name", "standin-product", "client_id", "standin-client-" + speaker.getUuid(),
            "client_secret", "standin-secret");
    }

    /** Answer to the PlayQueue string command (UserLogin). */
    static String userCommand(StandInSpeaker s, String command) {
        if (command.trim().equals("ALEXA")) {
            synchronized (s) {
                return Json.obj("msg", s.alexaLoggedIn ? "login" : "not login");
            }
        }
        return "OK";
    }

    /** AES/CBC, zero IV, key = the given text, blanks up to a whole block, Base64: what the app decrypts. */
    private static String encrypt(String text, String key) {
        try {
            byte[] plain = text.getBytes(StandardCharsets.UTF_8);
            byte[] padded = new byte[(plain.length + 15) / 16 * 16];
            java.util.Arrays.fill(padded, (byte) ' ');
            System.arraycopy(plain, 0, padded, 0, plain.length);
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(new byte[16]));
            return Base64.getEncoder().encodeToString(c.doFinal(padded));
        } catch (Exception e) {
            return "Failed";
        }
    }
}
