package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the customer-service system's agent desk, the agent's side of a video call. When a
 * service number with an agent online receives a visitor's video invite (a message whose ext has
 * "type": "rtcmedia/video" and "msgtype": {"visitorInvitation": ...}), the desk creates a conference
 * and sends the visitor the ticket message; once the visitor has joined the conference, the agent
 * joins (member name: the service number; extension {"nickname": ...}) and publishes its camera.
 *
 * The ticket message: a TXT message from the service number whose ext is
 * {"msgtype": {"videoTicket": {"ticket": the media ticket (JSON text: "confrId", "memName" = the
 * visitor's IM name), "nickname": the agent's nickname, "extend": the invite's "taibao_ext"}}}.
 *
 * The agent hangs up with MediaService's POST /agent/conferences/{confrId}/hangup (its streams go,
 * which ends the visitor's call). GET /agent/calls lists the calls:
 * {"calls": [{"service", "visitor", "confrId", "members"}]}.
 */
public class AgentDesk {

    /** The agent's nickname, shown to the visitor. */
    private static final String NICKNAME = "Agent";

    private static class Call {
        final String service;
        final String visitor;
        boolean agentJoined;

        Call(String service, String visitor) {
            this.service = service;
            this.visitor = visitor;
        }
    }

    private final StandinServer server;
    /** Calls by conference id, oldest first. */
    private final Map<String, Call> calls = new LinkedHashMap<>();

    public AgentDesk(StandinServer server) {
        this.server = server;
        server.im.addServiceListener(this::received);
        server.media.setJoinListener(this::joined);
        server.route("GET", "/agent/calls", r -> {
            JSONArray list = new JSONArray();
            synchronized (this) {
                for (Map.Entry<String, Call> e : calls.entrySet()) {
                    list.put(new JSONObject().put("service", e.getValue().service).put("visitor", e.getValue().visitor)
                            .put("confrId", e.getKey()).put("members", new JSONArray(server.media.members(e.getKey()))));
                }
            }
            return StandinServer.Reply.ok(new JSONObject().put("calls", list));
        });
    }

    /** The conference of the visitor's latest call, or null. */
    public synchronized String confrId(String visitor) {
        String id = null;
        for (Map.Entry<String, Call> e : calls.entrySet()) {
            if (e.getValue().visitor.equals(visitor)) {
                id = e.getKey();
            }
        }
        return id;
    }

    /** A message a service number received: a video invite to one with an agent online is answered. */
    private void received(JSONObject message) {
        JSONObject ext = message.optJSONObject("ext");
        JSONObject msgtype = ext == null ? null : ext.optJSONObject("msgtype");
        String service = message.optString("to");
        String visitor = message.optString("from");
        if (msgtype == null || !msgtype.has("visitorInvitation") || !"rtcmedia/video".equals(ext.optString("type"))
                || !server.im.isAgentOnline(service)) {
            return;
        }
        try {
            String ticket = server.media.createConference(visitor);
            synchronized (this) {
                calls.put(new JSONObject(ticket).getString("confrId"), new Call(service, visitor));
            }
            JSONObject answer = new JSONObject().put("ticket", ticket).put("nickname", NICKNAME)
                    .putOpt("extend", ext.optJSONObject("taibao_ext"));
            server.im.sendFromServiceNumber(service, visitor, "TXT",
                    new JSONObject().put("type", "txt").put("msg", "The agent answers the video call"),
                    new JSONObject().put("msgtype", new JSONObject().put("videoTicket", answer)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Once the visitor has joined, the agent joins and publishes its camera stream. */
    private void joined(String confrId, String member) {
        Call call;
        synchronized (this) {
            call = calls.get(confrId);
            if (call == null || call.agentJoined || !member.equals(call.visitor)) {
                return;
            }
            call.agentJoined = true;
        }
        String extension = MediaService.json(new JSONObject(), "nickname", NICKNAME).toString();
        String agent = server.media.joinAgent(confrId, call.service, extension);
        server.media.publish(confrId, agent, "normal", false, false, extension);
    }
}
