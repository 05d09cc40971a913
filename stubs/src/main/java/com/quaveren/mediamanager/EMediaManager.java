package com.quaveren.mediamanager;

import android.content.Context;
import android.hardware.Camera;

import com.quaveren.mediamanager.EMediaDefines.EMediaNoticeCode;
import com.quaveren.mediamanager.EMediaDefines.EMediaStreamType;
import com.quaveren.mediamanager.EMediaEntities.EMediaError;
import com.quaveren.mediamanager.EMediaEntities.EMediaErrorCode;
import com.quaveren.mediamanager.EMediaEntities.EMediaIdBlockType;
import com.quaveren.mediamanager.EMediaEntities.EMediaMember;
import com.quaveren.mediamanager.XClientBridger.Logcallbackfunc;
import com.quaveren.sdk.RtcConnection;
import com.quaveren.sdk.VideoViewRenderer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the media SDK's manager (the SDK itself can't be had; it is a renderer, a camera and
 * a media server). Sessions join the conferences of the media server set by
 * {@link #setSpecificServerUrl} (the stand-in server's /media routes) over HTTP: publishing,
 * subscribing, control messages and leaving are requests, and a joined session polls the server
 * for what the other members do and tells its delegate. Calls run in order on one worker thread and
 * end with their callback there. The camera, microphone and encoder settings are kept as state;
 * there are no frames.
 */
public class EMediaManager {

    private static final EMediaManager INSTANCE = new EMediaManager();
    private static volatile Logcallbackfunc logger;

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "media-worker");
        t.setDaemon(true);
        return t;
    });
    private final List<EMediaSession> sessions = new CopyOnWriteArrayList<>();
    private final Map<String, VideoViewRenderer> remoteViews = new HashMap<>();
    private VideoViewRenderer localView;
    private volatile String serverUrl;

    private volatile boolean muted;
    private volatile boolean videoEnabled = true;
    private volatile int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private float[] focus;
    private int zoom;
    private int videoMaxKbps;
    private int videoMinKbps;
    private int audioMaxKbps;
    private long externalFrames;

    /** The server refused a request: its text. */
    private static class Refused extends Exception {
        Refused(String text) {
            super(text);
        }
    }

    private interface Call {
        Object run() throws Exception;
    }

    public static void setLoggerDelegate(Logcallbackfunc delegate) {
        logger = delegate;
    }

    /**
     * In this stub initGlobal only writes a log line. No media engine or global state is set up,
     * so later calls behave the same whether or not it ran.
     */
    public static void initGlobal(Context appContext) {
        log("initGlobal " + appContext);
    }

    public static EMediaManager getInstance() {
        return INSTANCE;
    }

    /** The media server: scheme://host[:port]. */
    public void setSpecificServerUrl(String url, String domain) {
        serverUrl = url == null ? null : url.replaceAll("/+$", "");
        log("media server " + serverUrl + " (" + domain + ")");
    }

    /**
     * A session for the conference a ticket names: JSON with "confrId" and optionally "memName",
     * the member name to join under. The extension is the JSON text the member joins with.
     */
    public EMediaSession newSessionWithTicket(String ticket, String extJson, EMediaSession.EMediaSessionDelegate delegate)
            throws JSONException {
        JSONObject json = new JSONObject(ticket);
        return new EMediaSession(UUID.randomUUID().toString(), json.getString("confrId"),
                json.optString("memName", null), extJson, delegate);
    }

    public void enableStatistics(EMediaSession session, boolean enable) {
        if (session != null) {
            session.statistics = enable;
        }
    }

    /**
     * Joins the session's conference, with the given extension or else the session's. The callback's
     * uid is the member name; from then on the delegate hears of the other members.
     */
    public void join(EMediaSession session, String extension, EMediaIdBlockType block) {
        run("join", session, block, () -> {
            if (session.joined) {
                throw new Refused("already joined");
            }
            JSONObject body = new JSONObject().put("memName", session.myName)
                    .put("extension", extension != null ? extension : session.extension);
            session.myName = http("POST", "/media/conferences/" + encode(session.confrId) + "/members", body)
                    .getString("memName");
            session.joined = true;
            sessions.add(session);
            poll(session);
            return session.myName;
        });
    }

    /** Publishes a camera or desktop stream as the configuration says; the uid is the stream id. */
    public void publish(EMediaSession session, EMediaPublishConfiguration config, EMediaIdBlockType block) {
        run("publish", session, block, () -> {
            joined(session);
            boolean desktop = config.pubType == EMediaStreamType.EMSTREAM_TYPE_DESKTOP;
            if (!desktop) {
                muted = config.mute;
                videoEnabled = !config.videoOff;
                cameraFacing = config.useBackCamera ? Camera.CameraInfo.CAMERA_FACING_BACK
                        : Camera.CameraInfo.CAMERA_FACING_FRONT;
            }
            JSONObject body = new JSONObject().put("type", desktop ? "desktop" : "normal")
                    .put("videoOff", config.videoOff).put("audioOff", config.mute).put("extension", config.extension);
            String streamId = http("POST", memberPath(session) + "/streams", body).getString("streamId");
            session.published.put(streamId, config.pubType);
            return streamId;
        });
    }

    public void unpublish(EMediaSession session, String streamId, EMediaIdBlockType block) {
        run("unpublish " + streamId, session, block, () -> {
            joined(session);
            http("DELETE", memberPath(session) + "/streams/" + encode(streamId), null);
            session.published.remove(streamId);
            return streamId;
        });
    }

    /** Subscribes another member's stream and shows it in the renderer (none when null). */
    public void subscribe(EMediaSession session, String streamId, VideoViewRenderer renderer, EMediaIdBlockType block) {
        run("subscribe " + streamId, session, block, () -> {
            joined(session);
            http("POST", memberPath(session) + "/subscriptions/" + encode(streamId), null);
            session.subscribed.add(streamId);
            showRemote(streamId, renderer);
            return streamId;
        });
    }

    /** Shows a subscribed stream in another renderer (none when null). */
    public void updateSubscribe(EMediaSession session, String streamId, VideoViewRenderer renderer, EMediaIdBlockType block) {
        run("updateSubscribe " + streamId, session, block, () -> {
            joined(session);
            if (!session.subscribed.contains(streamId)) {
                throw new Refused("not subscribed: " + streamId);
            }
            showRemote(streamId, renderer);
            return streamId;
        });
    }

    public void unsubscribe(EMediaSession session, String streamId, EMediaIdBlockType block) {
        run("unsubscribe " + streamId, session, block, () -> {
            joined(session);
            http("DELETE", memberPath(session) + "/subscriptions/" + encode(streamId), null);
            session.subscribed.remove(streamId);
            showRemote(streamId, null);
            return streamId;
        });
    }

    /** A control message to the member who published the stream; it gets it as a notice with the code. */
    public void sendCtrlMsgByStreamId(EMediaSession session, String streamId, int code, Object ext, String msg,
                                      EMediaIdBlockType block) {
        sendCtrlMsg(session, "toStream", streamId, code, ext, msg, block);
    }

    /** A control message to a member; it gets it as a notice with the code. */
    public void sendCtrlMsgByMemberId(EMediaSession session, String memberId, int code, Object ext, String msg,
                                      EMediaIdBlockType block) {
        sendCtrlMsg(session, "toMember", memberId, code, ext, msg, block);
    }

    private void sendCtrlMsg(EMediaSession session, String key, String to, int code, Object ext, String msg,
                             EMediaIdBlockType block) {
        run("ctrl msg " + code + " " + key + " " + to, session, block, () -> {
            joined(session);
            JSONObject body = new JSONObject().put(key, to).put("code", code).put("msg", msg)
                    .put("ext", ext == null ? null : String.valueOf(ext));
            http("POST", memberPath(session) + "/messages", body);
            return to;
        });
    }

    /** Leaves the conference: the session's streams go with it and it stops hearing of the others. */
    public void exit(EMediaSession session, EMediaIdBlockType block) {
        run("exit", session, block, () -> {
            if (!session.joined) {
                throw new IllegalStateException("session not joined");
            }
            session.joined = false;
            sessions.remove(session);
            for (String streamId : new ArrayList<>(session.subscribed)) {
                showRemote(streamId, null);
            }
            session.subscribed.clear();
            session.published.clear();
            http("DELETE", memberPath(session), null);
            return session.myName;
        });
    }

    /** Sets the local camera preview (isLocal) or the renderer of a remote stream; null detaches. */
    public void setVideoViews(String streamId, VideoViewRenderer local, VideoViewRenderer remote, boolean isLocal) {
        // Renderers here only get a stream id tag (LOCAL for the preview); no video is ever drawn
        // into them. The work is queued on the worker, so it runs in order after any call already
        // submitted.
        worker.execute(() -> {
            if (isLocal) {
                if (localView != null && localView != local && VideoViewRenderer.LOCAL.equals(localView.getStreamId())) {
                    localView.setStreamId(null);
                }
                localView = local;
                if (local != null) {
                    local.setStreamId(VideoViewRenderer.LOCAL);
                }
            } else if (streamId != null) {
                showRemote(streamId, remote);
            }
        });
    }

    /** Frames for a stream fed by the app (the desktop stream of screen sharing); counted. */
    public void inputExternalVideoData(EMediaStreamType type, byte[] data, RtcConnection.FORMAT format, int width,
                                       int height, int rotation) {
        // Frames fed in are only counted in this stub. The data, type, format, size and rotation
        // are ignored, and nothing is encoded or sent to the media server.
        synchronized (this) {
            externalFrames++;
        }
    }

    /**
     * Besides the flag, each camera stream that any joined session has published gets a queued PUT
     * with the new audioOff; no microphone is touched.
     */
    public void setMuteEnabled(boolean mute) {
        muted = mute;
        updateStreams();
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
        updateStreams();
    }

    /** Camera.CameraInfo.CAMERA_FACING_FRONT or _BACK. */
    public int getCameraFacing() {
        return cameraFacing;
    }

    /** Only the back camera has a flashlight. */
    public boolean isSupportFlashLight() {
        // Answered from the stored facing alone, not by asking camera hardware, so after
        // switchCamera it flips from false to true.
        return cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * Only flips the stored facing and logs it; no camera is reopened, and published streams are
     * not updated on the server.
     */
    public void switchCamera() {
        cameraFacing = cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK
                : Camera.CameraInfo.CAMERA_FACING_FRONT;
        log("camera facing " + cameraFacing);
    }

    /**
     * The bitrate limits are stored only; no encoder reads them in this stub, so they change
     * nothing the server or other members see.
     */
    public synchronized void setVideoMaxKbps(int kbps) {
        videoMaxKbps = kbps;
    }

    public synchronized void setVideoMinKbps(int kbps) {
        videoMinKbps = kbps;
    }

    public synchronized void setAudioMaxKbps(int kbps) {
        audioMaxKbps = kbps;
    }

    /** Focuses the camera on the point (x, y) of a view of width x height. */
    public synchronized void manualFocus(float x, float y, int width, int height) {
        // Stored as fractions of the view, e.g. (360, 640) in a 720x1280 view gives (0.5, 0.5). No
        // camera is focused, and width or height 0 is not checked.
        focus = new float[] {x / width, y / height};
    }

    /** Zooms in or out by the given steps; zoom level 0 is none. */
    public synchronized void manualZoom(boolean zoomIn, int scale) {
        // The level is stored only and never drops below 0, with no upper bound; e.g. at 2,
        // zooming out by 5 gives 0. No camera zooms.
        zoom = Math.max(0, zoom + (zoomIn ? scale : -scale));
    }

    /** Tells the other members of the camera streams' new video and audio flags. */
    private void updateStreams() {
        for (EMediaSession session : sessions) {
            for (Map.Entry<String, EMediaStreamType> e : session.published.entrySet()) {
                if (e.getValue() == EMediaStreamType.EMSTREAM_TYPE_NORMAL) {
                    run("update " + e.getKey(), session, null, () -> {
                        joined(session);
                        JSONObject body = new JSONObject().put("videoOff", !videoEnabled).put("audioOff", muted);
                        return http("PUT", memberPath(session) + "/streams/" + encode(e.getKey()), body);
                    });
                }
            }
        }
    }

    private void showRemote(String streamId, VideoViewRenderer renderer) {
        VideoViewRenderer old = renderer == null ? remoteViews.remove(streamId) : remoteViews.put(streamId, renderer);
        if (old != null && old != renderer && streamId.equals(old.getStreamId())) {
            old.setStreamId(null);
        }
        if (renderer != null) {
            renderer.setStreamId(streamId);
        }
    }

    /** Runs a call on the worker thread and ends it with the block: the call's result, or its error. */
    private void run(String what, EMediaSession session, EMediaIdBlockType block, Call call) {
        worker.execute(() -> {
            Object uid = null;
            EMediaError error = null;
            try {
                if (session == null) {
                    throw new IllegalStateException("no session");
                }
                uid = call.run();
            } catch (IllegalStateException e) {
                error = new EMediaError(EMediaErrorCode.EMEDIA_ERROR_NOT_JOINED, e.getMessage());
            } catch (Refused e) {
                error = new EMediaError(EMediaErrorCode.EMEDIA_ERROR_REFUSED, e.getMessage());
            } catch (Exception e) {
                error = new EMediaError(EMediaErrorCode.EMEDIA_ERROR_NETWORK, String.valueOf(e));
            }
            log(what + (error == null ? " ok " + uid : " failed " + error));
            if (block != null) {
                block.onDone(uid, error);
            }
        });
    }

    private static void joined(EMediaSession session) {
        if (!session.joined || session.closed) {
            throw new IllegalStateException("session not joined");
        }
    }

    /** Polls the server for the member's events until the session exits or is closed. */
    private void poll(EMediaSession session) {
        Thread thread = new Thread(() -> {
            int next = 0;
            while (session.joined && !session.closed) {
                try {
                    JSONObject reply = http("GET", memberPath(session) + "/events?from=" + next, null);
                    JSONArray events = reply.getJSONArray("events");
                    for (int i = 0; i < events.length() && session.joined; i++) {
                        deliver(session, events.getJSONObject(i));
                    }
                    next = reply.getInt("next");
                } catch (Refused e) {
                    log("events of " + session.myName + " refused: " + e.getMessage());
                    session.closed = true;
                } catch (Exception e) {
                    log("events of " + session.myName + ": " + e);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
            }
        }, "media-events-" + session.myName);
        thread.setDaemon(true);
        thread.start();
    }

    private void deliver(EMediaSession session, JSONObject event) throws JSONException {
        EMediaSession.EMediaSessionDelegate delegate = session.delegate;
        String type = event.getString("type");
        if (delegate == null) {
            return;
        }
        switch (type) {
            case "joinMember":
                delegate.joinMember(session, member(event.getJSONObject("member")));
                break;
            case "exitMember":
                delegate.exitMember(session, member(event.getJSONObject("member")));
                break;
            case "addStream":
                delegate.addStream(session, stream(event.getJSONObject("stream")));
                break;
            case "updateStream":
                delegate.updateStream(session, stream(event.getJSONObject("stream")));
                break;
            case "removeStream":
                delegate.removeStream(session, stream(event.getJSONObject("stream")));
                break;
            case "notice":
                delegate.notice(session, EMediaNoticeCode.of(event.getInt("code")), event.optString("user", null),
                        event.optString("desc", null), event.optString("ext", null));
                break;
            default:
                log("unknown event " + event);
        }
    }

    private static EMediaMember member(JSONObject json) {
        EMediaMember member = new EMediaMember();
        member.memberName = json.optString("memberName", null);
        member.extension = json.optString("extension", null);
        return member;
    }

    private static EMediaStream stream(JSONObject json) {
        EMediaStream stream = new EMediaStream();
        stream.streamId = json.optString("streamId", null);
        stream.memberName = json.optString("memberName", null);
        stream.streamName = json.optString("streamName", null);
        stream.streamType = "desktop".equals(json.optString("type")) ? EMediaStreamType.EMSTREAM_TYPE_DESKTOP
                : EMediaStreamType.EMSTREAM_TYPE_NORMAL;
        stream.videoOff = json.optBoolean("videoOff");
        stream.audioOff = json.optBoolean("audioOff");
        stream.extension = json.optString("extension", null);
        stream.csrc = json.optInt("csrc");
        return stream;
    }

    private static String memberPath(EMediaSession session) {
        return "/media/conferences/" + encode(session.confrId) + "/members/" + encode(session.myName);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(String.valueOf(s), "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** One request to the media server; a refusal (4xx/5xx) throws Refused with the server's text. */
    private JSONObject http(String method, String path, JSONObject body) throws IOException, JSONException, Refused {
        String base = serverUrl;
        if (base == null) {
            throw new IOException("no media server set");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            JSONObject reply = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            if (status >= 400) {
                throw new Refused(reply.optString("error", "HTTP " + status));
            }
            return reply;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static void log(String msg) {
        Logcallbackfunc delegate = logger;
        if (delegate != null) {
            delegate.onLog(0, msg);
        }
    }
}
