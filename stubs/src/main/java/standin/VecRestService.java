package standin;

import static standin.StandinServer.Reply.ok;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the video-session (VEC) side of the customer-service REST server: the /v1 routes
 * that AgoraMessage and VecChatManager reach. It keeps the tenant's feature switches ("grayscale"),
 * options, plugin styles, welcome texts and skill-group menus (set through its Java API); the rtc
 * sessions with their chat messages and attachments; uploaded media files and whiteboard
 * conversions; business reports and evaluations.
 *
 * An rtc session opens when a service number receives a visitor's video invitation
 * (ext "type": "agorartcmedia/video", "msgtype": {"visitorInvitation": ...}), and closes on the
 * visitor's cancel or reject message or the close call. Its chat history entries are
 * {"msg_id", "from", "timestamp", "bodies": [body], "ext": {"weichat": {"msgId", "agentUsername",
 * "service_session": {"serviceSessionId": rtc session id}}}}, newest first. Visitor ids are
 * KefuRestService's; the session routes check that the visitor id is the session visitor's, and
 * the other uploads are authorised by a live IM token ("Authorization"). Replies are
 * {"status": "OK", "entity"/"entities"}, errors {"error", "code"}.
 *
 * Agent side (the agent chatting in a video session): GET /agent/services/{name}/rtc-sessions,
 * POST /agent/rtc-sessions/{id}/messages {"agent", "body"}.
 */
public class VecRestService {
    private static final String TENANT = "/v1/webimplugin/tenants/([^/]+)";
    private static final String RTC = "/v1/kefurtc/tenant/([^/]+)/session/([^/]+)/visitor/([^/]+)";
    private static final String MEDIA = "/v1/Service/vec/visitor/Tenant/([^/]+)/MediaFiles";
    private static final String BOARD = "/v1/agorartc/tenant/([^/]+)/whiteboard/call/([^/]+)/conversion";

    /** One video session of a visitor with a service number. */
    public static class RtcSession {
        public final String id = UUID.randomUUID().toString();
        public final String visitor;
        public final String serviceNumber;
        public final long created = System.currentTimeMillis();
        public volatile boolean open = true;
        /** Set when the visitor accepted the agent's invitation. */
        public volatile boolean accepted;
        /** Chat history entries, oldest first. */
        final List<JSONObject> messages = new ArrayList<>();

        RtcSession(String visitor, String serviceNumber) {
            this.visitor = visitor;
            this.serviceNumber = serviceNumber;
        }
    }

    private static class Media {
        final String name;
        final String contentType;
        final byte[] data;

        Media(String name, String contentType, byte[] data) {
            this.name = name;
            this.contentType = contentType;
            this.data = data;
        }
    }

    private final StandinServer server;
    private final Map<String, JSONObject> switches = new LinkedHashMap<>();
    /** The tenant options; the visitor keep-alive interval (s) is set by default. */
    private final Map<String, Object> options = new HashMap<>(Map.of("visitorKeepaliveHeartbeatDelay", 60L));
    private final Map<String, JSONObject> styles = new HashMap<>();
    private final Map<String, String> welcomes = new HashMap<>();
    private final Map<String, JSONArray> menus = new HashMap<>();
    private final Map<String, RtcSession> sessions = new LinkedHashMap<>();
    private final Map<String, Media> media = new HashMap<>();
    /** Whiteboard media urls per call id, and conversion tasks. */
    private final Map<String, List<String>> boardFiles = new HashMap<>();
    private final Map<String, JSONObject> conversions = new HashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private final List<JSONObject> evaluations = new ArrayList<>();

    public VecRestService(StandinServer server) {
        this.server = server;
        server.im.addServiceListener(this::onServiceMessage);
        server.route("GET", "/v1/grayscale/tenants/([^/]+)", r -> {
            synchronized (this) {
                return ok("entities", new JSONArray(switches.values()));
            }
        });
        server.route("GET", TENANT + "/options/([^/]+)", r -> {
            Object value = option(r.group(2));
            return ok("entities", value == null ? new JSONArray() : new JSONArray().put(new JSONObject()
                    .put("optionName", r.group(2)).put("optionValue", value)));
        });
        server.route("GET", TENANT + "/info", r -> {
            JSONArray enabled = new JSONArray();
            synchronized (this) {
                for (JSONObject s : switches.values()) {
                    if ("enable".equalsIgnoreCase(s.optString("status"))) {
                        enabled.put(s.getString("grayName"));
                    }
                }
            }
            return ok("entity", new JSONObject().put("tenantId", r.group(1)).put("enabled", enabled));
        });
        server.route("GET", TENANT + "/resolutionparams", r -> {
            RtcSession s = ownSession(r.query.get("serviceSessionId"), server.kefu.user(r));
            return ok("entity", new JSONObject().put("serviceSessionId", s.id).put("open", s.open)
                    .put("problemSolvingOnServiceSessionResolved", option("problemSolvingOnServiceSessionResolved")));
        });
        server.route("GET", "/v1/kefurtc/visitor/plugin/webim/([^/]+)", r -> {
            JSONObject style;
            synchronized (this) {
                style = styles.get(r.group(1));
            }
            return style == null ? StandinServer.Reply.error(404, "no such config: " + r.group(1)) : ok("entity", style);
        });
        server.route("POST", TENANT + "/visitors/init-language/set", r -> {
            JSONObject j = r.json();
            String user = server.im.user(j.getString("visitorUserName"));
            return ok("entity", new JSONObject().put("visitorUserName", user).put("language", j.getString("language")));
        });
        server.route("GET", TENANT + "/skillgroup-menu", r -> {
            server.im.user(r.query.get("visitorUserName"));
            JSONArray menu;
            synchronized (this) {
                menu = menus.getOrDefault(r.query.getOrDefault("easeMobIMNumber", ""), menus.get(""));
            }
            return ok("entities", menu == null ? new JSONArray() : menu);
        });
        server.route("GET", TENANT + "/welcome", r -> {
            server.kefu.user(r);
            String text;
            synchronized (this) {
                text = welcomes.get(r.query.get("easeMobIMNumber"));
            }
            return ok("entity", new JSONObject().put("greetingText", text == null ? JSONObject.NULL : text));
        });
        server.route("GET", TENANT + "/visitors/([^/]+)/saveVisitorRegion", r -> {
            String[] v = server.kefu.visitor(r.group(2));
            if (!v[0].equals(server.kefu.user(r))) {
                return StandinServer.Reply.error(403, "not this visitor's id");
            }
            return ok("entity", new JSONObject().put("visitorId", r.group(2)));
        });
        server.route("POST", TENANT + "/servicesessions/([^/]+)/read", r -> {
            session(r.group(2));
            return ok("entity", JSONObject.NULL);
        });
        server.route("POST", RTC + "/close", r -> {
            RtcSession s = visitorSession(r);
            s.open = false;
            return ok("entity", JSONObject.NULL);
        });
        server.route("GET", "/v1/kefurtc/tenant/([^/]+)/webim/session/([^/]+)/waiting", r ->
                ok("entity", new JSONObject().put("visitorUserWaitingNumber", waiting(session(r.group(2))))));
        server.route("POST", RTC + "/messages", r -> {
            RtcSession s = visitorSession(r);
            if (!s.open) {
                return StandinServer.Reply.error(409, "rtc session closed");
            }
            JSONObject wire = r.json();
            return ok("entity", add(s, s.visitor, "", wire.getJSONObject("body"), wire.optJSONObject("ext")));
        });
        server.route("GET", RTC + "/messages", r -> {
            RtcSession s = visitorSession(r);
            JSONArray newestFirst = new JSONArray();
            synchronized (this) {
                for (int i = s.messages.size() - 1; i >= 0; i--) {
                    newestFirst.put(s.messages.get(i));
                }
            }
            return ok("entities", newestFirst);
        });
        server.route("POST", RTC + "/media", r -> {
            visitorSession(r);
            String[] file = upload(r);
            return ok("entity", new JSONObject().put("url", file[2]).put("fileName", file[0]).put("contentType", file[1]));
        });
        server.route("POST", "/v1/kefurtc/visitor/([^/]+)/tenant/([^/]+)/business/report", r -> {
            server.kefu.visitor(r.group(1));
            JSONObject j = r.json();
            JSONObject report = new JSONObject().put("visitorId", r.group(1)).put("type", j.getString("type"))
                    .put("result", j.getJSONObject("result"));
            synchronized (this) {
                reports.add(report);
            }
            return ok("entity", report);
        });
        server.route("POST", "/v1/kefurtc/tenant/([^/]+)/enquiry/visitor/submit", r -> {
            JSONObject evaluation = r.json().put("id", UUID.randomUUID().toString());
            synchronized (this) {
                evaluations.add(evaluation);
            }
            return ok("entity", evaluation);
        });
        server.route("POST", MEDIA, r -> {
            server.im.userOf(r.header("Authorization"));
            String[] file = upload(r);
            return ok(new JSONObject().put("uuid", file[2].substring(file[2].lastIndexOf('/') + 1))
                    .put("contentType", file[1]).put("url", file[2]).put("fileName", file[0]));
        });
        server.route("GET", MEDIA + "/([^/]+)", r -> {
            Media m;
            synchronized (this) {
                m = media.get(r.group(2));
            }
            return m == null ? StandinServer.Reply.error(404, "no such file") : new StandinServer.Reply(200, m.contentType, m.data);
        });
        server.route("POST", BOARD + "/upload", r -> {
            server.im.userOf(r.header("Authorization"));
            String[] file = upload(r);
            synchronized (this) {
                boardFiles.computeIfAbsent(r.group(2), c -> new ArrayList<>()).add(file[2]);
            }
            return ok("entity", new JSONObject().put("url", file[2]).put("fileName", file[0]));
        });
        server.route("POST", BOARD, r -> {
            server.im.userOf(r.header("Authorization"));
            JSONObject j = r.json();
            String resource = j.getString("resource");
            JSONObject task;
            synchronized (this) {
                boolean uploaded = boardFiles.getOrDefault(r.group(2), new ArrayList<>()).contains(resource);
                task = new JSONObject().put("taskId", UUID.randomUUID().toString()).put("callId", r.group(2))
                        .put("resource", resource).put("type", j.getString("type"))
                        .put("status", uploaded ? "Finished" : "Fail").put("convertedPercentage", uploaded ? 100 : 0);
                conversions.put(task.getString("taskId"), task);
            }
            return ok("entity", new JSONObject().put("taskId", task.get("taskId")));
        });
        server.route("GET", BOARD + "/([^/]+)", r -> {
            server.im.userOf(r.header("Authorization"));
            JSONObject task;
            synchronized (this) {
                task = conversions.get(r.group(3));
            }
            return task == null || !task.getString("callId").equals(r.group(2))
                    ? StandinServer.Reply.error(404, "no such task") : ok("entity", task);
        });
        server.route("GET", "/agent/services/([^/]+)/rtc-sessions", r -> {
            JSONArray open = new JSONArray();
            synchronized (this) {
                for (RtcSession s : sessions.values()) {
                    if (s.open && s.serviceNumber.equals(r.group(1))) {
                        open.put(new JSONObject().put("id", s.id).put("visitor", s.visitor).put("accepted", s.accepted));
                    }
                }
            }
            return ok(new JSONObject().put("sessions", open));
        });
        server.route("POST", "/agent/rtc-sessions/([^/]+)/messages", r -> {
            JSONObject j = r.json();
            return ok(agentMessage(r.group(1), j.getString("agent"), j.getJSONObject("body")));
        });
    }

    /** Opens and closes rtc sessions by the visitor's video-session messages. */
    private void onServiceMessage(JSONObject message) {
        JSONObject ext = message.optJSONObject("ext");
        JSONObject msgtype = ext == null ? null : ext.optJSONObject("msgtype");
        if (msgtype == null || !"agorartcmedia/video".equals(ext.optString("type"))) {
            return;
        }
        String visitor = message.optString("from");
        String service = message.optString("to");
        synchronized (this) {
            RtcSession s = findOpenSession(visitor, service);
            if (msgtype.has("visitorInvitation") && s == null) {
                s = new RtcSession(visitor, service);
                sessions.put(s.id, s);
            } else if (msgtype.has("visitorAcceptInvitation") && s != null) {
                s.accepted = true;
            } else if ((msgtype.has("visitorCancelInvitation") || msgtype.has("visitorRejectInvitation")) && s != null) {
                s.open = false;
            }
        }
    }

    /** Adds a chat entry to a session; a visitor's entry with a msgId already there replaces it. */
    private synchronized JSONObject add(RtcSession s, String from, String agent, JSONObject body, JSONObject ext) throws Exception {
        ext = ext == null ? new JSONObject() : ext;
        JSONObject weichat = ext.optJSONObject("weichat");
        if (weichat == null) {
            ext.put("weichat", weichat = new JSONObject());
        }
        if (!weichat.has("msgId")) {
            weichat.put("msgId", UUID.randomUUID().toString());
        }
        weichat.put("agentUsername", agent).put("service_session", new JSONObject().put("serviceSessionId", s.id));
        JSONObject entry = new JSONObject().put("msg_id", UUID.randomUUID().toString()).put("from", from)
                .put("timestamp", System.currentTimeMillis()).put("bodies", new JSONArray().put(body)).put("ext", ext);
        String msgId = weichat.getString("msgId");
        s.messages.removeIf(m -> msgId.equals(m.optJSONObject("ext").optJSONObject("weichat").optString("msgId")));
        s.messages.add(entry);
        return entry;
    }

    private synchronized RtcSession session(String id) {
        RtcSession s = sessions.get(id);
        if (s == null) {
            throw new ImService.Failure(404, ImService.GENERAL, "no such rtc session: " + id);
        }
        return s;
    }

    private RtcSession ownSession(String id, String user) {
        RtcSession s = session(id);
        if (!s.visitor.equals(user)) {
            throw new ImService.Failure(403, ImService.GENERAL, "not this visitor's session");
        }
        return s;
    }

    /** The session of an RTC route, whose visitor id must be the session visitor's with its service number. */
    private RtcSession visitorSession(StandinServer.Request r) {
        RtcSession s = session(r.group(2));
        if (!Arrays.equals(server.kefu.visitor(r.group(3)), new String[]{s.visitor, s.serviceNumber})) {
            throw new ImService.Failure(403, ImService.GENERAL, "visitor id not of this session");
        }
        return s;
    }

    /** Open sessions of the same service number waiting ahead; none while its agent is online. */
    private synchronized int waiting(RtcSession mine) {
        if (!mine.open || server.im.isAgentOnline(mine.serviceNumber)) {
            return 0;
        }
        int ahead = 0;
        for (RtcSession s : sessions.values()) {
            ahead += s.open && s.serviceNumber.equals(mine.serviceNumber) && s.created < mine.created ? 1 : 0;
        }
        return ahead;
    }

    /** Stores the file part of a multipart body as a media file of the route's tenant: {file name, content type, url}. */
    private String[] upload(StandinServer.Request r) {
        String type = r.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            throw new ImService.Failure(400, ImService.GENERAL, "not multipart");
        }
        String boundary = "--" + type.substring(b + 9).trim();
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("filename=\"");
            if (headEnd < 0 || name < 0 || name > headEnd) {
                continue;
            }
            String fileName = part.substring(name + 10, part.indexOf('"', name + 10));
            int ct = part.toLowerCase().indexOf("content-type:");
            String contentType = ct >= 0 && ct < headEnd ? part.substring(ct + 13, part.indexOf("\r\n", ct)).trim()
                    : "application/octet-stream";
            String data = part.substring(headEnd + 4);
            data = data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data;
            return new String[]{fileName, contentType, media(r.group(1), fileName, contentType,
                    data.getBytes(StandardCharsets.ISO_8859_1))};
        }
        throw new ImService.Failure(400, ImService.GENERAL, "no file part");
    }

    // ---- Java API for the tests, the example and the agent ----

    /** Sets a tenant feature switch, e.g. ("whiteBoard", "enable", "whiteboard"). */
    public synchronized void setSwitch(String grayName, String status, String description) throws Exception {
        switches.put(grayName, new JSONObject().put("grayName", grayName).put("status", status)
                .put("description", description == null ? JSONObject.NULL : description));
    }

    public synchronized void setOption(String name, Object value) {
        options.put(name, value);
    }

    private synchronized Object option(String name) {
        return options.get(name);
    }

    public synchronized void setStyle(String configId, JSONObject style) {
        styles.put(configId, style);
    }

    public synchronized void setWelcome(String serviceNumber, String text) {
        welcomes.put(serviceNumber, text);
    }

    /** The skill-group menu of a service number ("" for the tenant's). */
    public synchronized void setSkillGroupMenu(String serviceNumber, JSONArray menu) {
        menus.put(serviceNumber, menu);
    }

    /** The open rtc session of a visitor with a service number, or null. */
    public synchronized RtcSession findOpenSession(String visitor, String serviceNumber) {
        for (RtcSession s : sessions.values()) {
            if (s.open && s.visitor.equals(visitor) && s.serviceNumber.equals(serviceNumber)) {
                return s;
            }
        }
        return null;
    }

    /** The chat entries of an rtc session, oldest first. */
    public synchronized List<JSONObject> messages(String rtcSessionId) {
        return new ArrayList<>(session(rtcSessionId).messages);
    }

    /** Sends a chat entry from the session's service number as the agent; returns the entry. */
    public JSONObject agentMessage(String rtcSessionId, String agent, JSONObject body) throws Exception {
        RtcSession s = session(rtcSessionId);
        return add(s, s.serviceNumber, agent, body, null);
    }

    /** Stores a media file of a tenant; returns its URL relative to the server. */
    public synchronized String media(String tenantId, String name, String contentType, byte[] data) {
        String uuid = UUID.randomUUID().toString();
        media.put(uuid, new Media(name, contentType, data));
        return "/v1/Service/vec/visitor/Tenant/" + tenantId + "/MediaFiles/" + uuid;
    }

    /** The bytes of a stored media file by its URL, or null. */
    public synchronized byte[] media(String url) {
        Media m = media.get(url.substring(url.lastIndexOf('/') + 1));
        return m == null ? null : m.data;
    }

    /** The business reports received: {"visitorId", "type", "result"}. */
    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    /** The evaluations submitted, as posted (with the id given). */
    public synchronized List<JSONObject> evaluations() {
        return new ArrayList<>(evaluations);
    }
}
