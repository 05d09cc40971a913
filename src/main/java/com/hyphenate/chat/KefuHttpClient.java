/*
 * Sends chat messages and reads messages, welcome text and logs through the customer-service REST
 * server. Every request starts in request, which adds the org and app names split from the app key
 * plus the current user and token. send posts a Message turned into its wire form by toWire, and
 * get passes a reply body on; both map a 2xx status to success and anything else, or an exception,
 * to onError. getMessages and uploadLog block the calling thread and throw, while the other entry
 * points queue their work on one shared cached pool. fromWire turns pulled wire objects back into
 * received Messages.
 */
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.helpdesk.callback.ValueCallBack;
import com.hyphenate.helpdesk.httpclient.HttpClient;
import com.hyphenate.helpdesk.httpclient.HttpRequestBuilder;
import com.hyphenate.helpdesk.httpclient.HttpResponse;
import com.hyphenate.util.EMLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The customer-service REST calls of the chat: sending a message when IM can't, pulling the
 * messages of a chat (polling), and the video-session chat. Messages travel in the IM wire form:
 * {"id", "from", "to", "type", "body": {"type": "txt"|"cmd"|"img"|"video"|"file", ...}, "ext", "time"}.
 * Every call runs on a pool thread.
 */
class KefuHttpClient {
    private static final String TAG = "KefuHttpClient";
    /**
     * Cached pool: each queued call reuses an idle thread or starts a new one, with no upper bound
     * on the number of threads.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    /** POST {server}/v1/webimplugin/tenants/{tenant}/messages: the message goes to the service number. */
    static void sendMessageByKefuRest(final Message message, final EMCallBack callback) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                ChatClient client = ChatClient.getInstance();
                // With server S and tenant 7 the request goes to
                // S/v1/webimplugin/tenants/7/messages.
                send(request("POST", String.format("%1$s/v1/webimplugin/tenants/%2$s/messages",
                        client.kefuRestServer(), client.tenantId())), message, callback);
            }
        });
    }

    /**
     * POST {server}/v1/kefurtc/tenant/{tenant}/session/{rtcSessionId}/visitor/{visitorId}/messages; an
     * attachment not yet uploaded goes first to .../media (multipart), whose reply names its url.
     */
    static void sendVecMessageByKefuRest(final boolean isReSend, final String rtcSessionId, final String visitorId,
                                         final Message message, final EMCallBack callback) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                String url = vecMessagesUrl(rtcSessionId, visitorId);
                // The media address is the messages address with its last segment swapped:
                // .../session/s1/visitor/v2/messages becomes .../session/s1/visitor/v2/media. When
                // uploadAttachment returns false, its callback has already reported the error and
                // the message is not posted.
                if (uploadAttachment(url.substring(0, url.lastIndexOf('/')) + "/media", message, callback)) {
                    // resend travels as a request parameter with the text "true" or "false".
                    send(request("POST", url).param("resend", String.valueOf(isReSend)), message, callback);
                }
            }
        });
    }

    /** Uploads the local file of a file body without a remote url; false (callback told) when that fails. */
    private static boolean uploadAttachment(String url, Message message, final EMCallBack callback) {
        // Bodies that are not file bodies, and file bodies already holding a remote url, need no
        // upload and pass straight through.
        if (!(message.getBody() instanceof EMFileMessageBody) || ((EMFileMessageBody) message.getBody()).getRemoteUrl() != null) {
            return true;
        }
        final EMFileMessageBody body = (EMFileMessageBody) message.getBody();
        // A one-slot array lets the anonymous callback record success. It is read right after
        // uploadVecFile returns, which works because that method runs the upload on this thread
        // and calls back before returning.
        final boolean[] uploaded = new boolean[1];
        MarketingHttpClient.uploadVecFile(url, body.getLocalUrl(), new ValueCallBack<String>() {
            @Override
            public void onSuccess(String value) {
                try {
                    String remote = new JSONObject(value).getJSONObject("entity").getString("url");
                    // A relative url gets the REST server prefixed, so /media/a.jpg becomes
                    // S/media/a.jpg; one beginning with http, https included, is kept as it is.
                    body.setRemoteUrl(remote.startsWith("http") ? remote : ChatClient.getInstance().kefuRestServer() + remote);
                    uploaded[0] = true;
                } catch (JSONException e) {
                    // A reply without entity.url is reported as code 2, the code send also uses
                    // for exceptions, and uploaded stays false.
                    callback.onError(2, value);
                }
            }

            @Override
            public void onError(int code, String error) {
                // Upload errors pass on uploadVecFile's own code and text, which is -1 in every
                // case that method reports.
                callback.onError(code, error);
            }
        });
        return uploaded[0];
    }

    /** GET of the same address: {"status": "OK", "entities": [messages]}, as text. */
    static void asyncGetVecChatMessage(final String rtcSessionId, final String visitorId, final ValueCallBack<String> callBack) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                get(request("GET", vecMessagesUrl(rtcSessionId, visitorId)), callBack);
            }
        });
    }

    /** GET {server}/v1/webimplugin/tenants/{tenant}/welcome: the welcome text of the service number. */
    static void getAppRelevanceEnterpriseWelcomeWithVisitorUserName(final String imNumber, final String visitorUserName,
                                                                  final ValueCallBack<String> callBack) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                ChatClient client = ChatClient.getInstance();
                get(request("GET", String.format("%1$s/v1/webimplugin/tenants/%2$s/welcome", client.kefuRestServer(),
                        client.tenantId())).param("easeMobIMNumber", imNumber).param("visitorUserName", visitorUserName), callBack);
            }
        });
    }

    /** GET {server}/v1/webimplugin/tenants/{tenant}/messages?to=&since=: the chat's messages after a time. */
    static String getMessages(String to, long since) throws Exception {
        ChatClient client = ChatClient.getInstance();
        // to and since go in the query; KefuPolling passes the largest message time it has already
        // seen, 0 on the first poll.
        HttpResponse response = request("GET", String.format("%1$s/v1/webimplugin/tenants/%2$s/messages",
                client.kefuRestServer(), client.tenantId())).param("to", to).param("since", String.valueOf(since)).execute();
        StringBuffer buffer = new StringBuffer();
        response.read(buffer);
        // The body is read before the status check so that an error carries it. A 404 (404 / 100 =
        // 4) throws "HTTP 404 ..." with the body, while any 2xx such as 204 returns the text.
        if (response.getStatusCode() / 100 != 2) {
            throw new Exception("HTTP " + response.getStatusCode() + " " + buffer);
        }
        return buffer.toString();
    }

    /** POST {server}/v1/webimplugin/tenants/{tenant}/logs: the SDK's log text. */
    static void uploadLog(InputStream log) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // The whole log is copied into memory before the request is built; read returns -1 at the
        // end of the stream, which stops the loop.
        while ((n = log.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        ChatClient client = ChatClient.getInstance();
        HttpResponse response = request("POST", String.format("%1$s/v1/webimplugin/tenants/%2$s/logs",
                client.kefuRestServer(), client.tenantId())).content(out.toByteArray(), "text/plain").execute();
        // The status is only logged: a non-2xx reply does not throw, only failures while executing
        // the request do.
        EMLog.d(TAG, "log upload: HTTP " + response.getStatusCode());
    }

    /**
     * Shared by the video-session send and the video-session fetch, so both address the same
     * session and visitor path.
     */
    private static String vecMessagesUrl(String rtcSessionId, String visitorId) {
        ChatClient client = ChatClient.getInstance();
        return String.format("%1$s/v1/kefurtc/tenant/%2$s/session/%3$s/visitor/%4$s/messages",
                client.kefuRestServer(), client.tenantId(), rtcSessionId, visitorId);
    }

    /** A request carrying the visitor's credentials. */
    private static HttpRequestBuilder request(String method, String url) {
        ChatClient client = ChatClient.getInstance();
        String appKey = client.appKey();
        HttpClient httpClient = new HttpClient(client.getContext());
        // Any method other than "POST" builds a GET.
        HttpRequestBuilder builder = "POST".equals(method) ? httpClient.post(url) : httpClient.get(url);
        // The app key is split at '#': "org#app" gives orgName org and appName app. A key without
        // '#' throws ArrayIndexOutOfBoundsException, which send and get turn into onError and
        // getMessages and uploadLog throw on.
        return builder.param("orgName", appKey.split("#")[0]).param("appName", appKey.split("#")[1])
                .param("userName", client.currentUserName()).param("token", client.accessToken());
    }

    private static void send(HttpRequestBuilder builder, Message message, EMCallBack callback) {
        try {
            // The wire JSON is sent as UTF-8 bytes.
            builder.content(toWire(message).toString().getBytes(StandardCharsets.UTF_8), "application/json");
            HttpResponse response = builder.execute();
            StringBuffer buffer = new StringBuffer();
            response.read(buffer);
            // Integer division by 100 keeps the hundreds digit, so 200 to 299 succeed, while 302
            // or 500, for instance, go to onError with that status and the body.
            if (response.getStatusCode() / 100 == 2) {
                callback.onSuccess();
            } else {
                callback.onError(response.getStatusCode(), buffer.toString());
            }
        } catch (Exception e) {
            EMLog.e(TAG, "send " + message.getMsgId() + ": " + e);
            // Exceptions, from building the JSON to reading the reply, are logged with the message
            // id and reported as code 2 with the exception text.
            callback.onError(2, String.valueOf(e));
        }
    }

    private static void get(HttpRequestBuilder builder, ValueCallBack<String> callBack) {
        try {
            HttpResponse response = builder.execute();
            StringBuffer buffer = new StringBuffer();
            response.read(buffer);
            if (response.getStatusCode() / 100 == 2) {
                callBack.onSuccess(buffer.toString());
            } else {
                callBack.onError(response.getStatusCode(), buffer.toString());
            }
        } catch (Exception e) {
            // get reports exceptions as -1, unlike send, which uses 2.
            callBack.onError(-1, String.valueOf(e));
        }
    }

    /** The message in the wire form. */
    private static JSONObject toWire(Message message) throws JSONException {
        JSONObject body = new JSONObject();
        EMMessageBody messageBody = message.getBody();
        // Only text, command and file bodies are mapped; any other body, or none, leaves body as
        // an empty object.
        if (messageBody instanceof EMTextMessageBody) {
            body.put("type", "txt").put("msg", ((EMTextMessageBody) messageBody).getMessage());
        } else if (messageBody instanceof EMCmdMessageBody) {
            body.put("type", "cmd").put("action", ((EMCmdMessageBody) messageBody).action());
        } else if (messageBody instanceof EMFileMessageBody) {
            EMFileMessageBody file = (EMFileMessageBody) messageBody;
            // Image and video are tested before falling back to file, since both are file bodies
            // here; url and filename come from the file body for all three.
            body.put("type", messageBody instanceof EMImageMessageBody ? "img" : messageBody instanceof EMVideoMessageBody ? "video" : "file")
                    .put("url", file.getRemoteUrl()).put("filename", file.getFileName());
        }
        JSONObject ext;
        // The ext map is copied while holding its own monitor, so writers that lock the same map
        // can't change it mid-copy.
        synchronized (message.ext()) {
            ext = new JSONObject(message.ext());
        }
        // The wire object sent carries no id or time, and the message type travels as its enum
        // name.
        return new JSONObject().put("from", message.getFrom()).put("to", message.getTo())
                .put("type", message.getType().name()).put("body", body).put("ext", ext);
    }

    /** A received message of the wire form; its local id is its IM id. */
    static Message fromWire(JSONObject json) throws JSONException {
        // An unknown type name makes Type.valueOf throw IllegalArgumentException, which is not a
        // JSONException and passes up to the caller unchanged.
        Message message = Message.createReceiveMessage(Message.Type.valueOf(json.getString("type")));
        JSONObject body = json.optJSONObject("body");
        // A missing body becomes an empty object, so the optString reads below return their
        // defaults and the switch falls to default, leaving the message without a body.
        body = body == null ? new JSONObject() : body;
        String url = body.optString("url", null);
        String fileName = body.optString("filename", null);
        switch (body.optString("type")) {
            case "txt":
                message.setBody(new EMTextMessageBody(body.optString("msg", null)));
                break;
            case "cmd":
                message.setBody(new EMCmdMessageBody(body.optString("action", "")));
                break;
            case "img": {
                EMImageMessageBody image = new EMImageMessageBody(null, null);
                image.setRemoteUrl(url);
                image.setFileName(fileName);
                // thumb is optional; without it the thumbnail url is the image url itself.
                image.setThumbnailUrl(body.optString("thumb", url));
                message.setBody(image);
                break;
            }
            case "video":
                // length defaults to 0 when absent.
                message.setBody(new EMVideoMessageBody(fileName, url, null, body.optInt("length")));
                break;
            case "file": {
                EMNormalFileMessageBody file = new EMNormalFileMessageBody(null, url);
                file.setFileName(fileName);
                message.setBody(file);
                break;
            }
            default:
                break;
        }
        message.setFrom(json.optString("from", null));
        // The same wire id becomes both the local id and the IM id, so the two are equal for every
        // pulled message.
        message.setMsgId(json.optString("id", null));
        message.setIMMsgId(json.optString("id", null));
        // time defaults to 0 when missing, which then cannot raise KefuPolling's since value.
        message.setMsgTime(json.optLong("time"));
        JSONObject ext = json.optJSONObject("ext");
        if (ext != null) {
            for (Iterator<String> keys = ext.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Extension values are stored as org.json values, so a nested object stays a
                // JSONObject; this is how KefuPolling reads weichat back through
                // getJSONObjectAttribute.
                message.attributes.put(key, ext.get(key));
            }
        }
        return message;
    }
}
