package standin;

import static standin.StandinServer.Reply.ok;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the customer-service REST server (the /v1 routes the SDK's chat reaches), over the
 * IM side's state (ImService): the REST message send (the same relay and ack as an IM send) and
 * polling, the visitor id per user and channel, the open-session check, official accounts, the
 * latest session, marketing task states, the agent's input state, the waiting count, message
 * predictions, SDK reports, log uploads and leave reports (the keep-alive option is
 * VecRestService's, among the tenant options).
 *
 * The visitor is named by the "userName" parameter and must be an IM user; a channel
 * ("techChannelInfo") is "org#app#serviceNumber". Replies are {"status": "OK", "entity"/"entities"}.
 */
public class KefuRestService {
    private static final String TENANT = "/v1/webimplugin/tenants/([^/]+)";

    private final ImService im;
    /** user + "\n" + service number -> visitor id, and back. */
    private final Map<String, String> visitorIds = new HashMap<>();
    private final Map<String, String[]> visitors = new HashMap<>();
    private int visitorLookups;
    private final List<JSONObject> reports = new ArrayList<>();
    private int failingReports;
    /** task id + "\n" + visitor id -> delivered, opened or replied. */
    private final Map<String, String> marketing = new HashMap<>();
    private final Map<String, String> inputStates = new HashMap<>();
    private final Map<String, String> predictions = new HashMap<>();

    public KefuRestService(StandinServer server) {
        this.im = server.im;
        server.route("GET", TENANT + "/visitors", r -> {
            String[] channel = r.query.getOrDefault("techChannelInfo", "").split("#");
            String id = visitorId(user(r), channel[channel.length - 1]);
            return ok("entity", new JSONObject().put("userId", id));
        });
        server.route("GET", TENANT + "/visitors/([^/]+)/existsCurrentSession", r -> {
            ImService.Session s = session(r.group(2));
            return ok(new JSONObject().put("status", s != null ? "OK" : "FAIL")
                    .put("entity", s != null ? s.toJson() : JSONObject.NULL));
        });
        server.route("GET", TENANT + "/visitors/([^/]+)/official-accounts", r -> {
            visitor(r.group(2));
            return ok("entities", new JSONArray().put(new JSONObject().put("official_account_id", "system-" + r.group(1))
                    .put("name", "tenant " + r.group(1)).put("img", "").put("type", "SYSTEM")));
        });
        server.route("GET", TENANT + "/visitors/([^/]+)/official-accounts/([^/]+)/latest-session", r -> {
            ImService.Session s = session(r.group(2));
            return ok("entity", s == null ? JSONObject.NULL : new JSONObject().put("session_id", s.id)
                    .put("visitor_id", r.group(2)).put("skill_group_id", 0).put("state", "Processing"));
        });
        server.route("GET", "/v1/webimplugin/sessions/([^/]+)/agent-input-state", r ->
                ok("entity", new JSONObject().put("input_state_tips", inputState(r.group(1)))));
        server.route("GET", "/v1/visitors/waitings/data", r ->
                ok("entity", new JSONObject().put("visitorUserWaitingNumber", waiting(r.query.get("serviceSessionId")))));
        server.route("POST", "/v1/webimplugin/servicesessions/([^/]+)/messagePredict", r -> {
            synchronized (this) {
                predictions.put(r.group(1), r.json().getString("content"));
            }
            return ok("entity", JSONObject.NULL);
        });
        server.route("PUT", TENANT + "/marketing-tasks/([^/]+)/(delivered|opened|replied)", r -> {
            user(r);
            synchronized (this) {
                marketing.put(r.group(2) + "\n" + r.json().getString("visitor_id"), r.group(3));
            }
            return ok("entity", JSONObject.NULL);
        });
        server.route("POST", "/v1/appvc/tenants/([^/]+)/upload", r -> {
            synchronized (this) {
                if (failingReports > 0) {
                    failingReports--;
                    return StandinServer.Reply.error(500, "report store unavailable");
                }
                reports.add(r.json());
            }
            return ok("entity", JSONObject.NULL);
        });
        server.route("POST", TENANT + "/logs", r -> {
            user(r);
            return ok("entity", JSONObject.NULL);
        });
        server.route("POST", TENANT + "/messages", r -> ok("entity", im.deliver(r.json().put("from", user(r)))));
        server.route("GET", TENANT + "/messages", r -> ok("entities", new JSONArray(im.sentTo(user(r),
                r.query.get("to"), Long.parseLong(r.query.getOrDefault("since", "0"))))));
        server.route("POST", "/v1/kefurtc/tenant/([^/]+)/visitors/closechat", r -> ok("entity", JSONObject.NULL));
    }

    /** The request's visitor ("userName"), who must be an IM user. */
    String user(StandinServer.Request r) {
        return im.user(r.query.get("userName"));
    }

    private synchronized String visitorId(String user, String serviceNumber) {
        visitorLookups++;
        return visitorIds.computeIfAbsent(user + "\n" + serviceNumber, k -> {
            String id = UUID.randomUUID().toString();
            visitors.put(id, new String[]{user, serviceNumber});
            return id;
        });
    }

    /** {user, service number} of a visitor id. */
    public synchronized String[] visitor(String visitorId) {
        String[] v = visitors.get(visitorId);
        if (v == null) {
            throw new ImService.Failure(404, ImService.GENERAL, "no such visitor: " + visitorId);
        }
        return v;
    }

    /** The visitor's open session with the service number of its channel, or null. */
    private ImService.Session session(String visitorId) {
        String[] v = visitor(visitorId);
        return im.session(v[0], v[1]);
    }

    /** Visitors ahead in the queue of the session's service number; none while an agent is online. */
    private synchronized int waiting(String sessionId) {
        List<ImService.Session> open = new ArrayList<>();
        ImService.Session mine = null;
        for (String[] v : visitors.values()) {
            ImService.Session s = im.session(v[0], v[1]);
            if (s != null) {
                open.add(s);
                mine = s.id.equals(sessionId) ? s : mine;
            }
        }
        if (mine == null || im.isAgentOnline(mine.serviceNumber)) {
            return 0;
        }
        int ahead = 0;
        for (ImService.Session s : open) {
            ahead += s.serviceNumber.equals(mine.serviceNumber) && s.created < mine.created ? 1 : 0;
        }
        return ahead;
    }

    /** Lets the next n SDK reports fail with 500. */
    public synchronized void failReports(int n) {
        failingReports = n;
    }

    /** The SDK reports received, oldest first. */
    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    /** How many visitor-id look-ups the server answered. */
    public synchronized int visitorLookups() {
        return visitorLookups;
    }

    /** The state of a marketing task for a visitor: delivered, opened, replied or null. */
    public synchronized String marketingState(String taskId, String visitorId) {
        return marketing.get(taskId + "\n" + visitorId);
    }

    /** What the visitor of a session is typing, as last predicted. */
    public synchronized String prediction(String sessionId) {
        return predictions.get(sessionId);
    }

    /** Sets the agent's input state tips of a session ("" when none). */
    public synchronized void setAgentInputState(String sessionId, String tips) {
        inputStates.put(sessionId, tips);
    }

    private synchronized String inputState(String sessionId) {
        return inputStates.getOrDefault(sessionId, "");
    }
}
