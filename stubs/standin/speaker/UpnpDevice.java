// A stand-in for a networked speaker, for tests and runs on this machine: its UPnP side.
package standin.speaker;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves the description, the three SCPDs, the SOAP control URLs and GENA event subscriptions
 * on port 59152, and sends NOTIFY to each subscriber on every state change.
 */
final class UpnpDevice implements HttpLoop.Handler {
    static final int PORT = 59152;
    static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";
    static final String PQ = "urn:schemas-wiimu-com:service:PlayQueue:1";

    /** Per service: type, id, SCPD, control and event paths, and the LastChange namespace. */
    private static final String[][] SERVICES = {
        {AVT, "urn:upnp-org:serviceId:AVTransport", "/upnp/rendertransportSCPD.xml", "/upnp/control/rendertransport1",
            "/upnp/event/rendertransport1", "urn:schemas-upnp-org:metadata-1-0/AVT/"},
        {RC, "urn:upnp-org:serviceId:RenderingControl", "/upnp/rendercontrolSCPD.xml", "/upnp/control/rendercontrol1",
            "/upnp/event/rendercontrol1", "urn:schemas-upnp-org:metadata-1-0/RCS/"},
        {PQ, "urn:wiimu-com:serviceId:PlayQueue", "/upnp/PlayQueueSCPD.xml", "/upnp/control/PlayQueue1",
            "/upnp/event/PlayQueue1", "urn:schemas-wiimu-com:metadata-1-0/PlayQueue/"},
    };

    /** Actions per service: name, then "in:Arg" and "out:Arg" entries. */
    private static final String[][][] ACTIONS = {
        {
            {"Play", "in:InstanceID", "in:Speed"}, {"Pause", "in:InstanceID"}, {"Stop", "in:InstanceID"},
            {"Next", "in:InstanceID"}, {"Previous", "in:InstanceID"},
            {"Seek", "in:InstanceID", "in:Unit", "in:Target"}, {"SeekForward", "in:InstanceID"},
            {"SeekBackward", "in:InstanceID"},
            {"GetInfoEx", "in:InstanceID", "out:CurrentTransportState", "out:CurrentTransportStatus", "out:CurrentSpeed",
                "out:Track", "out:TrackDuration", "out:TrackMetaData", "out:TrackURI", "out:RelTime", "out:AbsTime",
                "out:LoopMode", "out:PlayType", "out:CurrentVolume", "out:CurrentChannel", "out:SlaveFlag",
                "out:MasterUUID", "out:SlaveList", "out:PlayMedium", "out:TrackSource", "out:InternetAccess",
                "out:VerUpdateFlag", "out:VerUpdateStatus", "out:BatteryFlag", "out:BatteryPercent", "out:SubNum",
                "out:TimeStamp"},
            {"GetMediaInfo", "in:InstanceID", "out:NrTracks", "out:MediaDuration", "out:CurrentURI",
                "out:CurrentURIMetaData", "out:NextURI", "out:NextURIMetaData", "out:PlayMedium", "out:RecordMedium",
                "out:WriteStatus", "out:TrackSource"},
            {"GetTransportInfo", "in:InstanceID", "out:CurrentTransportState", "out:CurrentTransportStatus",
                "out:CurrentSpeed"},
            {"GetPositionInfo", "in:InstanceID", "out:Track", "out:TrackDuration", "out:TrackMetaData", "out:TrackURI",
                "out:RelTime", "out:AbsTime", "out:RelCount", "out:AbsCount"},
        },
        {
            {"GetVolume", "in:InstanceID", "in:Channel", "out:CurrentVolume"},
            {"SetVolume", "in:InstanceID", "in:Channel", "in:DesiredVolume"},
            {"GetMute", "in:InstanceID", "in:Channel", "out:CurrentMute"},
            {"SetMute", "in:InstanceID", "in:Channel", "in:DesiredMute"},
            {"GetChannel", "in:InstanceID", "out:CurrentChannel"},
            {"SetChannel", "in:InstanceID", "in:Channel"},
            {"GetControlDeviceInfo", "in:InstanceID", "out:MultiType", "out:Router", "out:Ssid", "out:SlaveMask",
                "out:CurrentVolume", "out:CurrentMute", "out:CurrentChannel", "out:SlaveList", "out:Status"},
        },
        {
            {"SetQueueLoopMode", "in:LoopMode"}, {"GetQueueLoopMode", "out:LoopMode"},
            {"UserLogin", "in:Command", "out:Result"},
        },
    };

    /** One GENA subscriber. */
    private static final class Sub {
        final String sid = "uuid:" + UUID.randomUUID();
        final int service;
        final String callback;
        long expires;
        int seq;
        int failures;

        Sub(int service, String callback) {
            this.service = service;
            this.callback = callback;
        }
    }

    private final StandInSpeaker speaker;
    private final List<Sub> subs = new CopyOnWriteArrayList<>();
    private final ExecutorService notifier;

    UpnpDevice(StandInSpeaker speaker) {
        this.speaker = speaker;
        notifier = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "standin-gena-" + speaker.getIp());
            t.setDaemon(true);
            return t;
        });
    }

    void close() {
        notifier.shutdownNow();
        subs.clear();
    }

    @Override
    public HttpLoop.Reply handle(HttpLoop.Req req) throws Exception {
        if (!req.method.equals("POST")) {
            speaker.log(req.method + " " + req.target + (req.header("SID") != null ? " SID " + req.header("SID") : ""));
        }
        if (req.path.equals("/description.xml") || req.path.equals("/")) {
            return new HttpLoop.Reply(200, "text/xml; charset=\"utf-8\"", description());
        }
        for (int i = 0; i < SERVICES.length; i++) {
            if (req.path.equals(SERVICES[i][2])) {
                return new HttpLoop.Reply(200, "text/xml; charset=\"utf-8\"", scpd(i));
            }
            if (req.path.equals(SERVICES[i][3]) && req.method.equals("POST")) {
                return soap(i, req);
            }
            if (req.path.equals(SERVICES[i][4])) {
                if (req.method.equals("SUBSCRIBE")) {
                    return subscribe(i, req);
                }
                if (req.method.equals("UNSUBSCRIBE")) {
                    return unsubscribe(req);
                }
            }
        }
        return new HttpLoop.Reply(404, "text/plain", "not found");
    }

    // ── Description and SCPD ───────────────────────────────────

    private String description() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n")
            .append("<specVersion><major>1</major><minor>0</minor></specVersion>\n<device>\n")
            .append("<deviceType>").append(SsdpResponder.RENDERER).append("</deviceType>\n")
            .append("<friendlyName>").append(Json.xml(speaker.getName())).append("</friendlyName>\n")
            .append("<manufacturer>Stand-in</manufacturer>\n<manufacturerURL>http://").append(speaker.getIp())
            .append("/</manufacturerURL>\n<modelDescription>Stand-in networked speaker</modelDescription>\n")
            .append("<modelName>Stand-in speaker</modelName>\n<modelNumber>1</modelNumber>\n")
            .append("<serialNumber>").append(speaker.getUuid()).append("</serialNumber>\n")
            .append("<UDN>").append(speaker.getUdn()).append("</UDN>\n<serviceList>\n");
        for (String[] s : SERVICES) {
            sb.append("<service><serviceType>").append(s[0]).append("</serviceType><serviceId>").append(s[1])
                .append("</serviceId><SCPDURL>").append(s[2]).append("</SCPDURL><controlURL>").append(s[3])
                .append("</controlURL><eventSubURL>").append(s[4]).append("</eventSubURL></service>\n");
        }
        return sb.append("</serviceList>\n</device>\n</root>\n").toString();
    }

    private static String scpd(int service) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">\n")
            .append("<specVersion><major>1</major><minor>0</minor></specVersion>\n<actionList>\n");
        List<String> vars = new ArrayList<>();
        for (String[] a : ACTIONS[service]) {
            sb.append("<action><name>").append(a[0]).append("</name><argumentList>");
            for (int i = 1; i < a.length; i++) {
                String arg = a[i].substring(a[i].indexOf(':') + 1);
                String var = "A_ARG_TYPE_" + arg;
                if (!vars.contains(var)) {
                    vars.add(var);
                }
                sb.append("<argument><name>").append(arg).append("</name><direction>")
                    .append(a[i].startsWith("in:") ? "in" : "out").append("</direction><relatedStateVariable>")
                    .append(var).append("</relatedStateVariable></argument>");
            }
            sb.append("</argumentList></action>\n");
        }
        sb.append("</actionList>\n<serviceStateTable>\n")
            .append("<stateVariable sendEvents=\"yes\"><name>LastChange</name><dataType>string</dataType></stateVariable>\n");
        for (String v : vars) {
            String type = v.endsWith("InstanceID") ? "ui4" : v.endsWith("Volume") ? "ui2" : "string";
            sb.append("<stateVariable sendEvents=\"no\"><name>").append(v).append("</name><dataType>").append(type)
                .append("</dataType></stateVariable>\n");
        }
        return sb.append("</serviceStateTable>\n</scpd>\n").toString();
    }

    // ── SOAP ───────────────────────────────────────────────────

    private HttpLoop.Reply soap(int service, HttpLoop.Req req) {
        String action;
        Map<String, String> in = new LinkedHashMap<>();
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(req.body));
            Element body = (Element) doc.getElementsByTagNameNS("*", "Body").item(0);
            Element call = firstElement(body);
            action = call.getLocalName();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    in.put(n.getLocalName(), n.getTextContent());
                }
            }
        } catch (Exception e) {
            return fault(402, "Invalid Args");
        }
        speaker.log("SOAP " + SERVICES[service][1].substring(SERVICES[service][1].lastIndexOf(':') + 1) + "#" + action + " " + in);
        Map<String, String> out;
        try {
            out = service == 0 ? avTransport(action, in) : service == 1 ? renderingControl(action, in) : playQueue(action, in);
        } catch (RuntimeException e) {
            return fault(402, "Invalid Args");
        }
        if (out == null) {
            return fault(401, "Invalid Action");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"")
            .append(" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:").append(action)
            .append("Response xmlns:u=\"").append(SERVICES[service][0]).append("\">");
        for (Map.Entry<String, String> e : out.entrySet()) {
            sb.append('<').append(e.getKey()).append('>').append(Json.xml(e.getValue())).append("</").append(e.getKey()).append('>');
        }
        sb.append("</u:").append(action).append("Response></s:Body></s:Envelope>");
        return new HttpLoop.Reply(200, "text/xml; charset=\"utf-8\"", sb.toString()).header("EXT", "");
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("no action");
    }

    private static HttpLoop.Reply fault(int code, String text) {
        return new HttpLoop.Reply(500, "text/xml; charset=\"utf-8\"",
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + text + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
    }

    private Map<String, String> avTransport(String action, Map<String, String> in) {
        Map<String, String> out = new LinkedHashMap<>();
        StandInSpeaker p = speaker.player();
        switch (action) {
            case "Play":
                speaker.transport("play");
                return out;
            case "Pause":
                speaker.transport("pause");
                return out;
            case "Stop":
                speaker.transport("stop");
                return out;
            case "Next":
                speaker.transport("next");
                return out;
            case "Previous":
                speaker.transport("prev");
                return out;
            case "Seek":
                speaker.seek(seconds(in.getOrDefault("Target", "0")));
                return out;
            case "SeekForward":
                speaker.seek(speaker.getPositionMs() / 1000 + 15);
                return out;
            case "SeekBackward":
                speaker.seek(Math.max(0, speaker.getPositionMs() / 1000 - 15));
                return out;
            case "GetTransportInfo":
                out.put("CurrentTransportState", speaker.getTransportState());
                out.put("CurrentTransportStatus", "OK");
                out.put("CurrentSpeed", "1");
                return out;
            case "GetPositionInfo":
                out.put("Track", String.valueOf(speaker.getTrackIndex() + 1));
                out.put("TrackDuration", time(p.track().seconds));
                out.put("TrackMetaData", didl(p.track()));
                out.put("TrackURI", p.track().uri);
                out.put("RelTime", time(speaker.getPositionMs() / 1000));
                out.put("AbsTime", time(speaker.getPositionMs() / 1000));
                out.put("RelCount", "2147483647");
                out.put("AbsCount", "2147483647");
                return out;
            case "GetMediaInfo":
                out.put("NrTracks", String.valueOf(p.queue.size()));
                out.put("MediaDuration", time(p.track().seconds));
                out.put("CurrentURI", p.track().uri);
                out.put("CurrentURIMetaData", didl(p.track()));
                out.put("NextURI", "");
                out.put("NextURIMetaData", "");
                out.put("PlayMedium", playMedium());
                out.put("RecordMedium", "NOT_IMPLEMENTED");
                out.put("WriteStatus", "NOT_IMPLEMENTED");
                out.put("TrackSource", trackSource());
                return out;
            case "GetInfoEx":
                StandInSpeaker m = speaker.getMaster();
                out.put("CurrentTransportState", speaker.getTransportState());
                out.put("CurrentTransportStatus", "OK");
                out.put("CurrentSpeed", "1");
                out.put("Track", String.valueOf(speaker.getTrackIndex() + 1));
                out.put("TrackDuration", time(p.track().seconds));
                out.put("TrackMetaData", didl(p.track()));
                out.put("TrackURI", p.track().uri);
                out.put("RelTime", time(speaker.getPositionMs() / 1000));
                out.put("AbsTime", time(speaker.getPositionMs() / 1000));
                out.put("LoopMode", String.valueOf(p.getLoopMode()));
                out.put("PlayType", "0");
                out.put("CurrentVolume", String.valueOf(speaker.getVolume()));
                out.put("CurrentChannel", String.valueOf(speaker.getChannel()));
                out.put("SlaveFlag", m != null ? "1" : "0");
                out.put("MasterUUID", m != null ? m.getUdn() : "");
                out.put("SlaveList", HttpApi.slaveListJson(speaker));
                out.put("PlayMedium", playMedium());
                out.put("TrackSource", trackSource());
                out.put("InternetAccess", speaker.option("internet", "1")); // start option internet (0: offline)
                out.put("VerUpdateFlag", speaker.updateAvailable() ? "1" : "0");
                out.put("VerUpdateStatus", "0");
                out.put("BatteryFlag", "0");
                out.put("BatteryPercent", "0");
                out.put("SubNum", String.valueOf(subs.size()));
                synchronized (speaker) {
                    out.put("TimeStamp", String.valueOf(speaker.timeStamp));
                }
                return out;
            default:
                return null;
        }
    }

    private Map<String, String> renderingControl(String action, Map<String, String> in) {
        Map<String, String> out = new LinkedHashMap<>();
        switch (action) {
            case "GetVolume":
                out.put("CurrentVolume", String.valueOf(speaker.getVolume()));
                return out;
            case "SetVolume":
                speaker.setVolume(Integer.parseInt(in.getOrDefault("DesiredVolume", "").trim()));
                return out;
            case "GetMute":
                out.put("CurrentMute", speaker.isMuted() ? "1" : "0");
                return out;
            case "SetMute":
                String m = in.getOrDefault("DesiredMute", "0").trim();
                speaker.setMute(m.equals("1") || m.equalsIgnoreCase("true"));
                return out;
            case "GetChannel":
                out.put("CurrentChannel", String.valueOf(speaker.getChannel()));
                return out;
            case "SetChannel":
                speaker.setChannel(Integer.parseInt(in.getOrDefault("Channel", "").trim()));
                return out;
            case "GetControlDeviceInfo":
                StandInSpeaker master = speaker.getMaster();
                out.put("MultiType", master == null ? "1" : "0");
                out.put("Router", master == null ? "" : master.getUdn());
                out.put("Ssid", speaker.getApSsid());
                out.put("SlaveMask", speaker.isMasked() ? "1" : "0");
                out.put("CurrentVolume", String.valueOf(speaker.getVolume()));
                out.put("CurrentMute", speaker.isMuted() ? "1" : "0");
                out.put("CurrentChannel", String.valueOf(speaker.getChannel()));
                out.put("SlaveList", HttpApi.slaveListJson(speaker));
                out.put("Status", HttpApi.statusEx(speaker));
                return out;
            default:
                return null;
        }
    }

    private Map<String, String> playQueue(String action, Map<String, String> in) {
        Map<String, String> out = new LinkedHashMap<>();
        switch (action) {
            case "SetQueueLoopMode":
                speaker.setLoopMode(Integer.parseInt(in.getOrDefault("LoopMode", "").trim()));
                return out;
            case "GetQueueLoopMode":
                out.put("LoopMode", String.valueOf(speaker.player().getLoopMode()));
                return out;
            case "UserLogin":
                out.put("Result", HttpApi.userCommand(speaker, in.getOrDefault("Command", "")));
                return out;
            default:
                return null;
        }
    }

    String playMedium() {
        switch (speaker.getMode()) {
            case "bluetooth":
                return "BLUETOOTH";
            case "line-in":
                return "LINE-IN";
            case "RCA":
                return "RCA";
            case "optical":
                return "OPTICAL";
            default:
                return speaker.getPlaySource().startsWith("spotify:") ? "SPOTIFY" : "SONGLIST-NETWORK";
        }
    }

    String trackSource() {
        String source = speaker.getPlaySource();
        return !speaker.getMode().equals("wifi") ? "" : source.isEmpty() ? "UPnPServer" : source;
    }

    static String didl(StandInSpeaker.Track t) {
        return "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
            + " xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"0\"><dc:title>" + Json.xml(t.title)
            + "</dc:title><upnp:artist>" + Json.xml(t.artist) + "</upnp:artist><upnp:album>" + Json.xml(t.album)
            + "</upnp:album><upnp:albumArtURI>" + Json.xml(HttpApi.coverUrl(t)) + "</upnp:albumArtURI>"
            + "<upnp:class>object.item.audioItem.musicTrack</upnp:class><res protocolInfo=\"http-get:*:audio/mpeg:*\" duration=\""
            + time(t.seconds) + "\">" + Json.xml(t.uri) + "</res></item></DIDL-Lite>";
    }

    static String time(long seconds) {
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** "H:MM:SS[.fff]" or plain seconds to seconds. */
    static long seconds(String t) {
        String s = t.trim();
        int dot = s.indexOf('.');
        if (dot >= 0) {
            s = s.substring(0, dot);
        }
        long total = 0;
        for (String part : s.split(":")) {
            total = total * 60 + Long.parseLong(part.trim());
        }
        return total;
    }

    // ── GENA ───────────────────────────────────────────────────

    private HttpLoop.Reply subscribe(int service, HttpLoop.Req req) {
        int timeout = timeoutOf(req.header("TIMEOUT"));
        String sid = req.header("SID");
        if (sid != null) {
            for (Sub s : subs) {
                if (s.sid.equals(sid) && s.service == service) {
                    s.expires = System.currentTimeMillis() + timeout * 1000L;
                    return new HttpLoop.Reply(200, null, "").header("SID", sid).header("TIMEOUT", "Second-" + timeout)
                        .header("SERVER", "Linux/3.10 UPnP/1.0 StandIn/1.0");
                }
            }
            return new HttpLoop.Reply(412, "text/plain", "unknown SID");
        }
        String callback = req.header("CALLBACK");
        if (callback == null || !callback.contains("<") || !"upnp:event".equals(req.header("NT"))) {
            return new HttpLoop.Reply(412, "text/plain", "no CALLBACK or NT");
        }
        Sub sub = new Sub(service, callback.substring(callback.indexOf('<') + 1, callback.indexOf('>')));
        sub.expires = System.currentTimeMillis() + timeout * 1000L;
        subs.add(sub);
        String initial = service == 0 ? avtFull() : service == 1 ? rcFull() : pqFull();
        notifier.execute(() -> send(sub, initial));
        return new HttpLoop.Reply(200, null, "").header("SID", sub.sid).header("TIMEOUT", "Second-" + timeout)
            .header("SERVER", "Linux/3.10 UPnP/1.0 StandIn/1.0");
    }

    private HttpLoop.Reply unsubscribe(HttpLoop.Req req) {
        String sid = req.header("SID");
        for (Sub s : subs) {
            if (s.sid.equals(sid)) {
                subs.remove(s);
                return new HttpLoop.Reply(200, null, "");
            }
        }
        return new HttpLoop.Reply(412, "text/plain", "unknown SID");
    }

    private static int timeoutOf(String header) {
        if (header != null && header.toLowerCase(Locale.ROOT).startsWith("second-")) {
            try {
                return Math.max(60, Math.min(7200, Integer.parseInt(header.substring(7).trim())));
            } catch (NumberFormatException e) {
                return 1800;
            }
        }
        return 1800;
    }

    /**
     * LastChange of one service: AVTransport's is read as XML; RenderingControl's and PlayQueue's are
     * read line by line with patterns, so their values go in as they are (a Slave val holds quotes).
     */
    void avt(String inner) {
        event(0, inner);
    }

    void rc(String inner) {
        event(1, inner);
    }

    void pq(String inner) {
        event(2, inner);
    }

    private void event(int service, String inner) {
        long now = System.currentTimeMillis();
        for (Sub s : subs) {
            if (s.expires < now) {
                subs.remove(s);
            } else if (s.service == service) {
                notifier.execute(() -> send(s, inner));
            }
        }
    }

    String avtFull() {
        StandInSpeaker p = speaker.player();
        StandInSpeaker.Track t = p.track();
        return "<TransportState val=\"" + speaker.getTransportState() + "\"/><TransportStatus val=\"OK\"/>"
            + "<CurrentTrackDuration val=\"" + time(t.seconds) + "\"/><CurrentTrackMetaData val=\"" + Json.xml(didl(t)) + "\"/>"
            + "<CurrentTrackURI val=\"" + Json.xml(t.uri) + "\"/><AVTransportURI val=\"" + Json.xml(t.uri) + "\"/>"
            + "<TrackSource val=\"" + trackSource() + "\"/><PlaybackStorageMedium val=\"" + playMedium() + "\"/>"
            + "<CurrentTrack val=\"" + (speaker.getTrackIndex() + 1) + "\"/><NumberOfTracks val=\"" + p.queue.size() + "\"/>";
    }

    String rcFull() {
        return "<Volume channel=\"Master\" val=\"" + speaker.getVolume() + "\"/><Mute channel=\"Master\" val=\""
            + (speaker.isMuted() ? 1 : 0) + "\"/><Channel val=\"" + speaker.getChannel() + "\"/><SlaveMask val=\""
            + (speaker.isMasked() ? 1 : 0) + "\"/><DeviceName val=\"" + speaker.getName() + "\"/><GroupName val=\""
            + speaker.getGroupName() + "\"/>";
    }

    String pqFull() {
        StandInSpeaker p = speaker.player();
        String list;
        synchronized (p) {
            list = p.playlistName;
        }
        return "<CurretPlayListName val=\"" + list + "\"/><LoopMpde val=\"" + p.getLoopMode()
            + "\"/><CurrentIndex val=\"" + (speaker.getTrackIndex() + 1) + "\"/>";
    }

    private void send(Sub sub, String inner) {
        if (!subs.contains(sub)) {
            return;
        }
        // start option netevent=1: its RenderingControl events also say whether it is online
        if (sub.service == 1 && speaker.option("netevent", null) != null) {
            inner += "<network val=\"" + ("1".equals(speaker.option("internet", "1")) ? "connect" : "disconnect") + "\"/>";
        }
        String lastChange = "<Event xmlns=\"" + SERVICES[sub.service][5] + "\"><InstanceID val=\"0\">" + inner
            + "</InstanceID></Event>";
        String body = "<?xml version=\"1.0\"?>\n<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property>"
            + "<LastChange>" + Json.xml(lastChange) + "</LastChange></e:property></e:propertyset>";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        int seq;
        synchronized (sub) {
            seq = sub.seq++;
        }
        try {
            URI uri = URI.create(sub.callback);
            int port = uri.getPort() < 0 ? 80 : uri.getPort();
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(uri.getHost(), port), 3000);
                s.setSoTimeout(3000);
                String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                String head = "NOTIFY " + path + " HTTP/1.1\r\nHOST: " + uri.getHost() + ":" + port
                    + "\r\nCONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\nSID: "
                    + sub.sid + "\r\nSEQ: " + seq + "\r\nCONTENT-LENGTH: " + bytes.length + "\r\nConnection: close\r\n\r\n";
                OutputStream out = s.getOutputStream();
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                out.write(bytes);
                out.flush();
                InputStream in = s.getInputStream();
                byte[] status = new byte[12];
                int n = in.readNBytes(status, 0, status.length);
                String line = new String(status, 0, n, StandardCharsets.ISO_8859_1);
                sub.failures = line.startsWith("HTTP/1.1 200") || line.startsWith("HTTP/1.0 200") ? 0 : sub.failures + 1;
            }
        } catch (Exception e) {
            sub.failures++;
        }
        if (sub.failures >= 3) {
            subs.remove(sub);
            speaker.log("GENA dropped " + sub.sid + " after failed NOTIFYs to " + sub.callback);
        }
    }
}
