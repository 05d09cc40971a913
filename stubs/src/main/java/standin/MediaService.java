package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the media server's conferences (the part of {@link StandinServer} that the media SDK
 * stand-in and the agent desk use): conferences, their members, the streams they publish and
 * subscribe, and control messages and notices between members. Each member keeps a list of events
 * (other members joining and leaving, streams added, updated and removed, notices), which its
 * client polls. A request about an unknown conference, member or stream is refused.
 *
 * Routes of the media SDK stand-in, under /media/conferences/{confrId}:
 * POST members {memName, extension} (join), DELETE members/{m} (exit), GET members/{m}/events?from=N,
 * POST members/{m}/streams {type normal|desktop, videoOff, audioOff, extension} (publish),
 * PUT and DELETE members/{m}/streams/{streamId}, POST and DELETE members/{m}/subscriptions/{streamId},
 * POST members/{m}/messages {toMember or toStream, code, msg, ext}.
 * Agent side: POST /agent/conferences/{confrId}/hangup, POST /agent/conferences/{confrId}/notice
 * {member, code, desc, ext}.
 */
public class MediaService {

    /** Told when a member joins a conference (called outside the service's lock). */
    public interface JoinListener {
        void onJoin(String confrId, String memberName);
    }

    static class Member {
        final String name;
        final String extension;
        final List<JSONObject> events = new ArrayList<>();
        final Set<String> subscriptions = new LinkedHashSet<>();

        Member(String name, String extension) {
            this.name = name;
            this.extension = extension;
        }

        JSONObject json() {
            return MediaService.json(new JSONObject(), "memberName", name, "extension", extension);
        }
    }

    static class Stream {
        final String id;
        final String member;
        final String type;
        final String extension;
        final int csrc;
        boolean videoOff;
        boolean audioOff;

        Stream(String id, String member, String type, String extension, int csrc) {
            this.id = id;
            this.member = member;
            this.type = type;
            this.extension = extension;
            this.csrc = csrc;
        }

        JSONObject json() {
            return MediaService.json(new JSONObject(), "streamId", id, "memberName", member, "streamName",
                    member + "-" + type, "type", type, "videoOff", videoOff, "audioOff", audioOff,
                    "extension", extension, "csrc", csrc);
        }
    }

    static class Conference {
        final String id;
        final Map<String, Member> members = new LinkedHashMap<>();
        final Map<String, Stream> streams = new LinkedHashMap<>();
        String agent;

        Conference(String id) {
            this.id = id;
        }
    }

    private static final String CONF = "/media/conferences/([^/]+)";
    private static final String MEMBER = CONF + "/members/([^/]+)";

    private final Map<String, Conference> conferences = new LinkedHashMap<>();
    private int nextId = 1;
    private volatile JoinListener joinListener;

    public MediaService(StandinServer server) {
        server.route("POST", CONF + "/members", r -> {
            JSONObject body = r.json();
            return ok("memName", join(r.group(1), body.optString("memName", null), body.optString("extension", null)));
        });
        server.route("DELETE", MEMBER, r -> {
            leave(r.group(1), r.group(2));
            return ok(null, null);
        });
        server.route("GET", MEMBER + "/events", r -> {
            int from = Integer.parseInt(r.query.getOrDefault("from", "0"));
            return StandinServer.Reply.ok(events(r.group(1), r.group(2), from));
        });
        server.route("POST", MEMBER + "/streams", r -> {
            JSONObject b = r.json();
            return ok("streamId", publish(r.group(1), r.group(2), b.optString("type", "normal"),
                    b.optBoolean("videoOff"), b.optBoolean("audioOff"), b.optString("extension", null)));
        });
        server.route("PUT", MEMBER + "/streams/([^/]+)", r -> {
            JSONObject b = r.json();
            updateStream(r.group(1), r.group(2), r.group(3), b.optBoolean("videoOff"), b.optBoolean("audioOff"));
            return ok(null, null);
        });
        server.route("DELETE", MEMBER + "/streams/([^/]+)", r -> {
            owned(r.group(1), r.group(2), r.group(3));
            unpublish(r.group(1), r.group(3));
            return ok(null, null);
        });
        server.route("POST", MEMBER + "/subscriptions/([^/]+)", r -> {
            subscribe(r.group(1), r.group(2), r.group(3), true);
            return ok(null, null);
        });
        server.route("DELETE", MEMBER + "/subscriptions/([^/]+)", r -> {
            subscribe(r.group(1), r.group(2), r.group(3), false);
            return ok(null, null);
        });
        server.route("POST", MEMBER + "/messages", r -> {
            JSONObject b = r.json();
            String to = b.has("toStream") ? streamOwner(r.group(1), b.getString("toStream")) : b.getString("toMember");
            sendCtrlMsg(r.group(1), r.group(2), to, b.getInt("code"), b.optString("msg", null), b.optString("ext", null));
            return ok(null, null);
        });
        server.route("POST", "/agent/conferences/([^/]+)/hangup", r -> {
            hangup(r.group(1));
            return ok(null, null);
        });
        server.route("POST", "/agent/conferences/([^/]+)/notice", r -> {
            JSONObject b = r.json();
            notice(r.group(1), b.getString("member"), b.getInt("code"), b.optString("desc", null), b.optString("ext", null));
            return ok(null, null);
        });
    }

    private static StandinServer.Reply ok(String key, Object value) {
        return StandinServer.Reply.ok(key == null ? new JSONObject() : json(new JSONObject(), key, value));
    }

    public void setJoinListener(JoinListener listener) {
        joinListener = listener;
    }

    /**
     * Creates a conference and returns the ticket for its first member: JSON with the conference
     * id as "confrId" and the member's name as "memName" (the name the member joins under).
     */
    public synchronized String createConference(String memberName) {
        Conference c = new Conference("confr" + nextId++);
        conferences.put(c.id, c);
        return json(new JSONObject(), "confrId", c.id, "memName", memberName).toString();
    }

    /**
     * Joins a member; a null name gets one from the server. The other members are told, and the new
     * member is told of those already in and of their streams. Returns the member's name.
     */
    public String join(String confrId, String memberName, String extension) {
        String name;
        synchronized (this) {
            Conference c = conference(confrId);
            name = memberName != null && !memberName.isEmpty() ? memberName : "member" + nextId++;
            if (c.members.containsKey(name)) {
                throw new IllegalStateException("member already joined: " + name);
            }
            Member m = new Member(name, extension);
            for (Member other : c.members.values()) {
                add(m, event("joinMember", "member", other.json()));
            }
            for (Stream s : c.streams.values()) {
                add(m, event("addStream", "stream", s.json()));
            }
            tellOthers(c, name, event("joinMember", "member", m.json()));
            c.members.put(name, m);
        }
        JoinListener listener = joinListener;
        if (listener != null) {
            listener.onJoin(confrId, name);
        }
        return name;
    }

    /** Joins the agent's member (as {@link #join}); {@link #hangup} and {@link #notice} act for it. */
    public String joinAgent(String confrId, String agentName, String extension) {
        String name = join(confrId, agentName, extension);
        synchronized (this) {
            conference(confrId).agent = name;
        }
        return name;
    }

    /**
     * Publishes a stream of a member: type "normal" (camera) or "desktop". The other members are
     * told. Returns the stream id.
     */
    public synchronized String publish(String confrId, String memberName, String type, boolean videoOff,
                                       boolean audioOff, String extension) {
        Conference c = conference(confrId);
        member(c, memberName);
        Stream s = new Stream("stream" + nextId, memberName, type, extension, nextId++);
        s.videoOff = videoOff;
        s.audioOff = audioOff;
        c.streams.put(s.id, s);
        tellOthers(c, memberName, event("addStream", "stream", s.json()));
        return s.id;
    }

    /** Changes a stream's video/audio flags; the other members are told. */
    public synchronized void updateStream(String confrId, String memberName, String streamId, boolean videoOff,
                                          boolean audioOff) {
        Stream s = owned(confrId, memberName, streamId);
        s.videoOff = videoOff;
        s.audioOff = audioOff;
        tellOthers(conference(confrId), memberName, event("updateStream", "stream", s.json()));
    }

    /** Removes a stream and its subscriptions; the other members are told. */
    public synchronized void unpublish(String confrId, String streamId) {
        Conference c = conference(confrId);
        Stream s = c.streams.remove(streamId);
        if (s == null) {
            throw new IllegalArgumentException("no such stream: " + streamId);
        }
        for (Member m : c.members.values()) {
            m.subscriptions.remove(streamId);
        }
        tellOthers(c, s.member, event("removeStream", "stream", s.json()));
    }

    /**
     * A member leaves: its streams are unpublished and the others told. The conference goes once
     * its last member has left.
     */
    public synchronized void leave(String confrId, String memberName) {
        Conference c = conference(confrId);
        Member m = member(c, memberName);
        for (Stream s : new ArrayList<>(c.streams.values())) {
            if (s.member.equals(memberName)) {
                unpublish(confrId, s.id);
            }
        }
        c.members.remove(memberName);
        tellOthers(c, memberName, event("exitMember", "member", m.json()));
        if (c.members.isEmpty()) {
            conferences.remove(confrId);
        }
    }

    /** The agent hangs up: its member unpublishes its streams and leaves. */
    public synchronized void hangup(String confrId) {
        Conference c = conference(confrId);
        if (c.agent == null || !c.members.containsKey(c.agent)) {
            throw new IllegalStateException("no agent in conference " + confrId);
        }
        leave(confrId, c.agent);
    }

    /** A control message from one member to another, received as a notice with the code. */
    public synchronized void sendCtrlMsg(String confrId, String from, String to, int code, String msg, String ext) {
        Conference c = conference(confrId);
        member(c, from);
        add(member(c, to), event("notice", "code", code, "user", from, "desc", msg, "ext", ext));
    }

    /** A notice from the agent's member to a member (for instance code 201, the camera failed to open). */
    public synchronized void notice(String confrId, String to, int code, String desc, String ext) {
        Conference c = conference(confrId);
        add(member(c, to), event("notice", "code", code, "user", c.agent, "desc", desc, "ext", ext));
    }

    /** Marks a stream subscribed (or no longer) by a member. */
    public synchronized void subscribe(String confrId, String memberName, String streamId, boolean on) {
        Conference c = conference(confrId);
        Member m = member(c, memberName);
        if (on && !c.streams.containsKey(streamId)) {
            throw new IllegalArgumentException("no such stream: " + streamId);
        }
        if (on) {
            m.subscriptions.add(streamId);
        } else if (!m.subscriptions.remove(streamId)) {
            throw new IllegalArgumentException("not subscribed: " + streamId);
        }
    }

    /** The names of a conference's members; empty when there is no such conference. */
    public synchronized List<String> members(String confrId) {
        Conference c = conferences.get(confrId);
        return c == null ? new ArrayList<>() : new ArrayList<>(c.members.keySet());
    }

    /** The stream ids a member has subscribed. */
    public synchronized List<String> subscriptions(String confrId, String memberName) {
        return new ArrayList<>(member(conference(confrId), memberName).subscriptions);
    }

    /**
     * A member's events from index {@code from} on, as {"events": [...], "next": n}; waits up to a
     * second for one when there is none yet.
     */
    synchronized JSONObject events(String confrId, String memberName, int from) throws InterruptedException {
        Member m = member(conference(confrId), memberName);
        long end = System.currentTimeMillis() + 1000;
        while (m.events.size() <= from && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        JSONArray list = new JSONArray();
        for (int i = from; i < m.events.size(); i++) {
            list.put(m.events.get(i));
        }
        return json(new JSONObject(), "events", list, "next", m.events.size());
    }

    private synchronized String streamOwner(String confrId, String streamId) {
        Stream s = conference(confrId).streams.get(streamId);
        if (s == null) {
            throw new IllegalArgumentException("no such stream: " + streamId);
        }
        return s.member;
    }

    private synchronized Stream owned(String confrId, String memberName, String streamId) {
        Stream s = conference(confrId).streams.get(streamId);
        if (s == null || !s.member.equals(memberName)) {
            throw new IllegalArgumentException("no such stream of " + memberName + ": " + streamId);
        }
        return s;
    }

    private Conference conference(String confrId) {
        Conference c = conferences.get(confrId);
        if (c == null) {
            throw new IllegalArgumentException("no such conference: " + confrId);
        }
        return c;
    }

    private static Member member(Conference c, String name) {
        Member m = c.members.get(name);
        if (m == null) {
            throw new IllegalArgumentException("no such member: " + name);
        }
        return m;
    }

    /** A JSON object of key, value pairs (a null value leaves its key out). */
    static JSONObject json(JSONObject into, Object... keyValues) {
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                into.put((String) keyValues[i], keyValues[i + 1]);
            }
            return into;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject event(String type, Object... keyValues) {
        return json(json(new JSONObject(), "type", type), keyValues);
    }

    private void add(Member m, JSONObject event) {
        m.events.add(event);
        notifyAll();
    }

    private void tellOthers(Conference c, String except, JSONObject event) {
        for (Member m : c.members.values()) {
            if (!m.name.equals(except)) {
                add(m, event);
            }
        }
    }
}
