package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for the IM server and the IM side of the customer-service system: accounts and tokens,
 * a message relay with an inbox per user (read by polling), service numbers (channels, each with or
 * without an agent online), the customer-service side's ack of each visitor message, service
 * sessions, push-action reports, and the agent-side interface.
 *
 * Message wire form (JSON), the same in the relay, the routes and this Java API:
 * {"id": text, "from": name, "to": name, "type": "TXT"|"IMAGE"|"VIDEO"|"LOCATION"|"VOICE"|"FILE"|"CMD",
 *  "body": {"type": "txt"|"cmd"|"img"|"video"|"file", ...fields of the body}, "ext": {attributes},
 *  "time": ms since the epoch, set by the server}.
 * Errors carry the IM error code: {"error": text, "code": n}.
 *
 * IM routes (token in "Authorization: Bearer ..."): POST /im/users, POST /im/token, DELETE /im/token,
 * POST /im/messages, GET /im/messages?wait=ms, POST /im/files?name=..., GET /im/files/{id},
 * POST /im/push/actions. Agent-side routes: GET|POST /agent/services/{name}/messages,
 * DELETE /agent/services/{name}/sessions/{visitor}, DELETE /agent/users/{name} (its login gets 207).
 */
public class ImService {

    public static final int NOT_LOGGED_IN = 201;
    public static final int BAD_NAME = 102;
    public static final int BAD_CREDENTIALS = 202;
    public static final int USER_EXISTS = 203;
    public static final int LOGGED_IN_ELSEWHERE = 206;
    public static final int USER_REMOVED = 207;
    public static final int GENERAL = 1;

    /** A refused request: the IM error code, the HTTP status and the text. */
    public static class Failure extends RuntimeException {
        public final int code;
        public final int status;

        public Failure(int status, int code, String text) {
            super(text);
            this.status = status;
            this.code = code;
        }
    }

    /** One service session of a visitor with a service number. */
    public static class Session {
        public final String id = UUID.randomUUID().toString();
        public final String visitor;
        public final String serviceNumber;
        public final long created = System.currentTimeMillis();
        public volatile boolean open = true;

        Session(String visitor, String serviceNumber) {
            this.visitor = visitor;
            this.serviceNumber = serviceNumber;
        }

        public JSONObject toJson() throws Exception {
            return new JSONObject().put("id", id).put("visitor", visitor).put("service", serviceNumber)
                    .put("created", created).put("open", open);
        }
    }

    private static class User {
        final String password;
        String token;
        final ArrayDeque<JSONObject> inbox = new ArrayDeque<>();

        User(String password) {
            this.password = password;
        }
    }

    private static class ServiceNumber {
        boolean agentOnline;
        final List<JSONObject> received = new ArrayList<>();
    }

    private final Map<String, User> users = new HashMap<>();
    /** Live tokens to user names; dead tokens to the code a poll with them gets. */
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Integer> deadTokens = new HashMap<>();
    private final Map<String, ServiceNumber> services = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<JSONObject> pushActions = new ArrayList<>();
    /** What service numbers sent, oldest first. */
    private final List<JSONObject> sent = new ArrayList<>();
    /** While false, service numbers ack nothing (a customer-service side that doesn't answer). */
    public volatile boolean acks = true;
    private final List<Consumer<JSONObject>> serviceListeners = new CopyOnWriteArrayList<>();
    private final StandinServer server;

    public ImService(StandinServer server) {
        this.server = server;
        server.route("POST", "/im/users", r -> {
            JSONObject j = r.json();
            register(j.optString("username"), j.optString("password"));
            return StandinServer.Reply.ok(new JSONObject().put("username", j.optString("username")));
        });
        server.route("POST", "/im/token", r -> {
            JSONObject j = r.json();
            String token = login(j.optString("username"), j.optString("password"));
            return StandinServer.Reply.ok(new JSONObject().put("access_token", token).put("user", j.optString("username")));
        });
        server.route("DELETE", "/im/token", r -> {
            logout(token(r));
            return StandinServer.Reply.ok(new JSONObject());
        });
        server.route("POST", "/im/messages", r -> {
            JSONObject message = r.json().put("from", userOf(token(r)));
            return StandinServer.Reply.ok(deliver(message));
        });
        server.route("GET", "/im/messages", r -> {
            long wait = Long.parseLong(r.query.getOrDefault("wait", "0"));
            return StandinServer.Reply.ok(new JSONObject().put("messages", new JSONArray(poll(token(r), wait))));
        });
        server.route("POST", "/im/files", r -> {
            userOf(token(r));
            String id = UUID.randomUUID().toString().replace("-", "") + "/" + r.query.getOrDefault("name", "file");
            synchronized (this) {
                files.put(id, r.body);
            }
            return StandinServer.Reply.ok(new JSONObject().put("url", server.url() + "/im/files/" + id));
        });
        server.route("GET", "/im/files/(.+)", r -> {
            byte[] data;
            synchronized (this) {
                data = files.get(r.group(1));
            }
            return data == null ? StandinServer.Reply.error(404, "no such file")
                    : new StandinServer.Reply(200, "application/octet-stream", data);
        });
        server.route("POST", "/im/push/actions", r -> {
            String token = token(r);
            JSONObject action = r.json();
            synchronized (this) {
                action.put("user", token == null ? null : tokens.get(token));
                action.put("time", System.currentTimeMillis());
                pushActions.add(action);
            }
            return StandinServer.Reply.ok(new JSONObject());
        });
        server.route("GET", "/agent/services/([^/]+)/messages", r -> {
            int since = Integer.parseInt(r.query.getOrDefault("since", "0"));
            List<JSONObject> all = received(r.group(1));
            return StandinServer.Reply.ok(new JSONObject().put("messages",
                    new JSONArray(all.subList(Math.min(since, all.size()), all.size()))));
        });
        server.route("POST", "/agent/services/([^/]+)/messages", r -> {
            JSONObject j = r.json();
            return StandinServer.Reply.ok(sendFromServiceNumber(r.group(1), j.optString("to"), j.optString("type", "TXT"),
                    j.optJSONObject("body"), j.optJSONObject("ext")));
        });
        server.route("DELETE", "/agent/services/([^/]+)/sessions/([^/]+)", r ->
                closeSession(r.group(2), r.group(1)) ? StandinServer.Reply.ok(new JSONObject())
                        : StandinServer.Reply.error(404, "no open session"));
        server.route("DELETE", "/agent/users/([^/]+)", r ->
                removeUser(r.group(1)) ? StandinServer.Reply.ok(new JSONObject())
                        : StandinServer.Reply.error(404, "no such user"));
    }

    private static String token(StandinServer.Request r) {
        String auth = r.header("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    }

    // ---- configuration and look-ups ----

    public synchronized void addServiceNumber(String name, boolean agentOnline) {
        services.computeIfAbsent(name, n -> new ServiceNumber()).agentOnline = agentOnline;
    }

    public synchronized boolean isAgentOnline(String serviceNumber) {
        ServiceNumber s = services.get(serviceNumber);
        return s != null && s.agentOnline;
    }

    /** The name of a known user; an unknown one (a visitor not registered) fails with 201. */
    public synchronized String user(String name) {
        if (name == null || !users.containsKey(name)) {
            throw new Failure(401, NOT_LOGGED_IN, "unknown visitor: " + name);
        }
        return name;
    }

    /** The user a live token belongs to; a dead or unknown token fails with its code. */
    public synchronized String userOf(String token) {
        String user = token == null ? null : tokens.get(token);
        if (user == null) {
            int code = token == null ? NOT_LOGGED_IN : deadTokens.getOrDefault(token, NOT_LOGGED_IN);
            throw new Failure(401, code, code == LOGGED_IN_ELSEWHERE ? "logged in elsewhere"
                    : code == USER_REMOVED ? "user removed" : "not logged in");
        }
        return user;
    }

    /** Called for each message a service number receives, after it is stored. */
    public void addServiceListener(Consumer<JSONObject> listener) {
        serviceListeners.add(listener);
    }

    // ---- accounts ----

    public synchronized void register(String name, String password) {
        if (name == null || name.isEmpty()) {
            throw new Failure(400, BAD_NAME, "invalid user name");
        }
        if (users.containsKey(name) || services.containsKey(name)) {
            throw new Failure(400, USER_EXISTS, "user already exists");
        }
        users.put(name, new User(password));
    }

    /** Gives a new token; the user's previous token, if any, is now "logged in elsewhere". */
    public synchronized String login(String name, String password) {
        if (name == null || name.isEmpty()) {
            throw new Failure(400, BAD_NAME, "invalid user name");
        }
        User user = users.get(name);
        if (user == null || !user.password.equals(password)) {
            throw new Failure(401, BAD_CREDENTIALS, "invalid username or password");
        }
        if (user.token != null) {
            kill(user.token, LOGGED_IN_ELSEWHERE);
        }
        user.token = UUID.randomUUID().toString();
        tokens.put(user.token, name);
        return user.token;
    }

    public synchronized void logout(String token) {
        User user = users.get(userOf(token));
        user.token = null;
        kill(token, NOT_LOGGED_IN);
    }

    public synchronized boolean removeUser(String name) {
        User user = users.remove(name);
        if (user == null) {
            return false;
        }
        if (user.token != null) {
            kill(user.token, USER_REMOVED);
        }
        return true;
    }

    private void kill(String token, int code) {
        tokens.remove(token);
        deadTokens.put(token, code);
        notifyAll();
    }

    // ---- the relay ----

    /**
     * Delivers a message as sent by its "from" user: to a user's inbox, or to a service number,
     * which opens a session on the visitor's first message and acks a weichat.msg_id_for_ack.
     * Sets "id" (when absent) and "time"; returns {"id", "time"}.
     */
    public JSONObject deliver(JSONObject message) throws Exception {
        String to = message.optString("to");
        List<JSONObject> forService = new ArrayList<>();
        synchronized (this) {
            if (!message.has("id")) {
                message.put("id", UUID.randomUUID().toString());
            }
            message.put("time", System.currentTimeMillis());
            if (!message.has("ext")) {
                message.put("ext", new JSONObject());
            }
            ServiceNumber service = services.get(to);
            User user = users.get(to);
            if (service != null) {
                service.received.add(message);
                forService.add(message);
                String visitor = message.optString("from");
                if (session(visitor, to) == null) {
                    openSession(visitor, to);
                }
                JSONObject weichat = message.getJSONObject("ext").optJSONObject("weichat");
                if (acks && weichat != null && weichat.has("msg_id_for_ack") && users.containsKey(visitor)) {
                    JSONObject ext = new JSONObject().put("weichat",
                            new JSONObject().put("ack_for_msg_id", weichat.get("msg_id_for_ack")));
                    sendFromServiceNumber(to, visitor, "CMD", new JSONObject().put("type", "cmd").put("action", ""), ext);
                }
            } else if (user != null) {
                user.inbox.add(message);
                notifyAll();
            } else {
                throw new Failure(404, GENERAL, "Can not find channel: " + to);
            }
        }
        for (JSONObject m : forService) {
            for (Consumer<JSONObject> listener : serviceListeners) {
                listener.accept(m);
            }
        }
        return new JSONObject().put("id", message.get("id")).put("time", message.get("time"));
    }

    /**
     * Sends a message from a service number to a user, with the customer-service side's message id
     * as weichat.msgId (when absent); returns {"id", "time"}.
     */
    public synchronized JSONObject sendFromServiceNumber(String serviceNumber, String to, String type,
                                                         JSONObject body, JSONObject ext) throws Exception {
        if (!services.containsKey(serviceNumber)) {
            throw new Failure(404, GENERAL, "Can not find channel: " + serviceNumber);
        }
        User user = users.get(to);
        if (user == null) {
            throw new Failure(404, GENERAL, "no such user: " + to);
        }
        JSONObject message = new JSONObject().put("id", UUID.randomUUID().toString()).put("from", serviceNumber)
                .put("to", to).put("type", type).put("body", body == null ? new JSONObject() : body)
                .put("ext", ext == null ? new JSONObject() : ext).put("time", System.currentTimeMillis());
        JSONObject weichat = message.getJSONObject("ext").optJSONObject("weichat");
        if (weichat == null) {
            message.getJSONObject("ext").put("weichat", weichat = new JSONObject());
        }
        if (!weichat.has("msgId")) {
            weichat.put("msgId", message.get("id"));
        }
        sent.add(message);
        user.inbox.add(message);
        notifyAll();
        return new JSONObject().put("id", message.get("id")).put("time", message.get("time"));
    }

    /** What a service number sent to a user from a time (ms) on, oldest first. */
    public synchronized List<JSONObject> sentTo(String user, String serviceNumber, long since) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : sent) {
            if (m.getString("to").equals(user) && m.getString("from").equals(serviceNumber) && m.getLong("time") >= since) {
                out.add(m);
            }
        }
        return out;
    }

    /** What a service number received, oldest first (a copy of the list). */
    public synchronized List<JSONObject> received(String serviceNumber) {
        ServiceNumber s = services.get(serviceNumber);
        if (s == null) {
            throw new Failure(404, GENERAL, "Can not find channel: " + serviceNumber);
        }
        return new ArrayList<>(s.received);
    }

    /** Takes the inbox of a token's user, waiting up to waitMs for a first message. */
    public synchronized List<JSONObject> poll(String token, long waitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
        User user = users.get(userOf(token));
        long left;
        while (user.inbox.isEmpty() && (left = end - System.currentTimeMillis()) > 0) {
            wait(left);
            user = users.get(userOf(token));
        }
        List<JSONObject> out = new ArrayList<>(user.inbox);
        user.inbox.clear();
        return out;
    }

    // ---- service sessions ----

    private static String key(String visitor, String serviceNumber) {
        return visitor + "\n" + serviceNumber;
    }

    /** The open session of a visitor with a service number, or null. */
    public synchronized Session session(String visitor, String serviceNumber) {
        Session s = sessions.get(key(visitor, serviceNumber));
        return s != null && s.open ? s : null;
    }

    /** Opens a session (or gives the one already open). */
    public synchronized Session openSession(String visitor, String serviceNumber) {
        Session s = session(visitor, serviceNumber);
        if (s == null) {
            s = new Session(visitor, serviceNumber);
            sessions.put(key(visitor, serviceNumber), s);
        }
        return s;
    }

    /** Closes the open session; false when none was open. */
    public synchronized boolean closeSession(String visitor, String serviceNumber) {
        Session s = session(visitor, serviceNumber);
        if (s != null) {
            s.open = false;
        }
        return s != null;
    }

    // ---- push ----

    /** The reported push actions: {"action", "data", "user", "time"}. */
    public synchronized List<JSONObject> pushActions() {
        return new ArrayList<>(pushActions);
    }
}
