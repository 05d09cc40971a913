/*
 * Holds the static REST calls of the customer-service, video-session and whiteboard features that
 * sit beside the chat, plus the marketing-task status reports. Most calls queue a Runnable on the
 * shared ten-thread pool, build an HttpClient request with the configured timeouts, pass the raw
 * body of a 2xx reply to onSuccess, and report everything else through onError, mostly with code
 * -1. Methods without a pool hop, such as closeVec, getWaitNumber, resultReporting and
 * uploadVecFile, block the caller. Visitor ids come from the local store first and the server
 * second, under one lock, and failed marketing reports are saved as request records that
 * asyncRequest replays.
 */
package com.hyphenate.chat;

import android.text.TextUtils;

import com.hyphenate.helpdesk.callback.ValueCallBack;
import com.hyphenate.helpdesk.httpclient.HttpClient;
import com.hyphenate.helpdesk.httpclient.HttpRequestBuilder;
import com.hyphenate.helpdesk.httpclient.HttpResponse;
import com.hyphenate.helpdesk.util.AESUtils;
import com.hyphenate.helpdesk.util.Log;
import com.hyphenate.util.EMLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.FileNameMap;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MarketingHttpClient {
    private static final String TAG = "MarketingHttpClient";
    /**
     * Connect timeout in milliseconds (20 s) used by most requests here; being public and not
     * final, a new value applies to every request built after the change.
     */
    public static int DEFAULT_CONNECTION_TIMEOUT = 20 * 1000;
    /**
     * Read timeout in milliseconds: 2 × 60 × 1000 = 120000, two minutes. Some calls set 180000 or
     * 360000 instead.
     */
    public static int DEFAULT_READ_TIMEOUT = 2 * 60 * 1000;
    /**
     * Set by getLastestSession to the conversation id whose latest session came back with a
     * session_id; stays null until then.
     */
    public static String currentConversationId;

    /**
     * Every member is static; the constructor throws so no instance can be made, even through
     * reflection.
     */
    private MarketingHttpClient() {
        throw new IllegalAccessError("not support constructor new object");
    }

    /**
     * Fixed pool of ten threads shared by every queued call here; further tasks wait in its queue.
     * A task that queues another from inside the pool, as the marketing reports do, takes a second
     * slot for it.
     */
    private static ExecutorService sendThreadPool = Executors.newFixedThreadPool(10);
    /**
     * Guards the read-local-then-fetch-remote visitor lookup. getVisitorIdFromRemote saves the id
     * it fetches, so a second caller waiting on the lock for the same user name finds it in the
     * store instead of asking the server again.
     */
    private static final Object lock = new Object();

    private static void sendMarketingDelivered(String marketingTaskId, String toUser, ValueCallBack<String> callBack) {
        // Builds the delivered-status URL for one marketing task and hands it on; an empty tenant
        // id fails at once on the calling thread, before any request or queueing.
        String tenantId = ChatClient.getInstance().tenantId();
        if(TextUtils.isEmpty(tenantId)){
            if (callBack != null) {
                callBack.onError(-1, "tenantid isnot nullable");
            }
            return;
        }
        // With server S, tenant 7 and task t1 the URL is
        // S/v1/webimplugin/tenants/7/marketing-tasks/t1/delivered.
        String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/marketing-tasks/%3$s/delivered",
                ChatClient.getInstance().kefuRestServer(), tenantId, marketingTaskId);
        sendMarketingStatusChanged(remoteUrl, toUser, callBack);
    }

    private static void sendMarketingOpened(String marketingTaskId, String toUser, ValueCallBack<String> callBack) {
        // Same as the delivered report with the opened path segment; asyncOpened calls it from a
        // pool thread.
        String tenantId = ChatClient.getInstance().tenantId();
        if(TextUtils.isEmpty(tenantId)){
            if (callBack != null) {
                callBack.onError(-1, "tenantid isnot nullable");
            }
            return;
        }
        String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/marketing-tasks/%3$s/opened",
                ChatClient.getInstance().kefuRestServer(), tenantId, marketingTaskId);
        sendMarketingStatusChanged(remoteUrl, toUser, callBack);
    }

    private static void sendMarketingReplied(String marketingTaskId, String toUser, ValueCallBack<String> callBack) {
        // Same as the delivered report with the replied path segment; asyncReplied calls it from a
        // pool thread.
        String tenantId = ChatClient.getInstance().tenantId();
        if(TextUtils.isEmpty(tenantId)){
            if (callBack != null) {
                callBack.onError(-1, "tenantid isnot nullable");
            }
            return;
        }
        String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/marketing-tasks/%3$s/replied",
                ChatClient.getInstance().kefuRestServer(), tenantId, marketingTaskId);
        sendMarketingStatusChanged(remoteUrl, toUser, callBack);
    }

    private static void sendMarketingStatusChanged(String remoteUrl, String toUser, ValueCallBack<String> callBack) {
        // Sends one marketing status change as a PUT of {"visitor_id": id} to remoteUrl. The login
        // check runs on the caller's thread and fails there; the visitor lookup and the request
        // run on a pool thread. asyncRequest also calls this with URLs read back from stored
        // request records.
        if (!ChatClient.getInstance().isLoggedInBefore()) {
            if (callBack != null) {
                callBack.onError(-1, "please login first");
            }
            return;
        }

        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String visitorId;
                    synchronized (lock) {
                        // Local store first; only an empty result falls through to the server
                        // lookup, and both happen under lock so concurrent reports for one user
                        // ask the server once.
                        visitorId = KefuDBManager.getInstance().getVisitorUserId(toUser);
                        if (TextUtils.isEmpty(visitorId)) {
                            visitorId = getVisitorIdFromRemote(toUser);
                        }
                    }
                    // getVisitorIdFromRemote returns an empty string, not null, on every failure,
                    // and this emptiness check covers both.
                    if (TextUtils.isEmpty(visitorId)) {
                        if (callBack != null) {
                            callBack.onError(-1, "visitorid is null");
                        }
                        return;
                    }

                    // The credentials are read on the pool thread, so they are the values current
                    // when the task runs, not when it was queued.
                    String currentUser = ChatClient.getInstance().currentUserName();
                    String token = ChatClient.getInstance().accessToken();
                    String appkey = ChatClient.getInstance().appKey();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("visitor_id", visitorId);

                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    // The status change is sent with PUT, unlike the GET and POST calls elsewhere
                    // here.
                    HttpRequestBuilder requestBuilder = httpClient.put(remoteUrl);
                    assert appkey != null;
                    // The app key is split at '#': "org#app" gives orgName org and appName app. A
                    // null key or one without '#' throws, is caught below and reported as -1.
                    requestBuilder.param("orgName", appkey.split("#")[0]);
                    requestBuilder.param("appName", appkey.split("#")[1]);
                    requestBuilder.param("userName", currentUser);
                    requestBuilder.param("token", token);
                    // The JSON body is encoded with the platform default charset.
                    requestBuilder.content(jsonObject.toString().getBytes(), "application/json");

                    HttpResponse httpResponse = requestBuilder.execute();
                    assert httpResponse != null;
                    final int status_code = httpResponse.getStatusCode();
                    EMLog.d(TAG, "marketing status_code:" + status_code);
                    // Only 2xx counts as success; the response body is read on that path alone and
                    // passed to onSuccess.
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            // The actual status code is not passed on: every non-2xx reply reaches
                            // onError as -1 with the same text.
                            callBack.onError(-1, "send marketing status fail");
                        }
                    }
                } catch (Exception e) {
                    // Any exception, from the lookup, the request or the app-key split, ends as
                    // onError(-1) with its message.
                    if (callBack != null) {
                        callBack.onError(-1, "error:" + e.getMessage());
                    }
                }
            }
        });
    }

    /** Every caller holds {@link #lock}. */
    private static String getVisitorIdFromRemote(String toUser) {
        // Asks the server for the visitor id of toUser, named by techChannelInfo = appKey + "#" +
        // toUser (for key org#app and user u: org#app#u). Returns the userId of the reply's entity
        // and saves it in the local store. Every failure path (not logged in, empty tenant, null
        // response, non-2xx, no entity, exception) yields an empty string.
        if (!ChatClient.getInstance().isLoggedInBefore()) {
            EMLog.e(TAG, "get visitor but not login");
            return "";
        }
        String tenantId = ChatClient.getInstance().tenantId();
        if(TextUtils.isEmpty(tenantId)){
            return "";
        }

        try {
            String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/visitors",
                    ChatClient.getInstance().kefuRestServer(), tenantId);
            String appkey = ChatClient.getInstance().appKey();
            String token = ChatClient.getInstance().accessToken();
            String currentUser = ChatClient.getInstance().currentUserName();
            // The channel info joins the whole app key and the user with '#', so it holds two '#'
            // characters for a key of the form org#app.
            String techChannelinfo = appkey + "#" + toUser;

            HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
            httpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
            HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
            assert appkey != null;
            requestBuilder.param("orgName", appkey.split("#")[0]);
            requestBuilder.param("appName", appkey.split("#")[1]);
            requestBuilder.param("userName", currentUser);
            requestBuilder.param("token", token);
            requestBuilder.param("techChannelInfo", techChannelinfo);

            HttpResponse httpResponse = requestBuilder.execute();
            // A null response returns the empty string instead of throwing.
            if(httpResponse == null) return "";

            final int status_code = httpResponse.getStatusCode();
            EMLog.d(TAG, "getVisitorIdFromRemote status_code:" + status_code);
            if (status_code >= 200 && status_code < 300) {
                StringBuffer buffer = new StringBuffer();
                httpResponse.read(buffer);
                String result = buffer.toString();
                JSONObject resultJson = new JSONObject(result);
                // A reply without entity gives "", and an entity without userId throws and reaches
                // the catch, which also gives "".
                if (!resultJson.has("entity")) return "";
                JSONObject entitiesJson = resultJson.getJSONObject("entity");
                String userId = entitiesJson.getString("userId");
                // Saving here is what lets the next local lookup for toUser succeed without a
                // request.
                KefuDBManager.getInstance().saveVisitorInfo(toUser, userId);
                return userId;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return "";
    }

    static void asyncGetAgentState(final ConversationInfo info, final ValueCallBack<String> callBack) {
        // Fetches the agent's input-state tip for info's session. The session id goes into the
        // path, the tenant id and credentials into the query; a null info throws inside the try
        // and reaches onError(-1).
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String remoteUrl = String.format("%1$s/v1/webimplugin/sessions/%2$s/agent-input-state",
                            ChatClient.getInstance().kefuRestServer(), info.session_id);
                    String appkey = ChatClient.getInstance().appKey();
                    String token = ChatClient.getInstance().accessToken();
                    String currentUser = ChatClient.getInstance().currentUserName();

                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
                    assert appkey != null;
                    requestBuilder.param("orgName", appkey.split("#")[0]);
                    requestBuilder.param("appName", appkey.split("#")[1]);
                    requestBuilder.param("userName", currentUser);
                    requestBuilder.param("token", token);
                    // The tenant id is sent as it is, null included, since nothing here checks it.
                    requestBuilder.param("tenantId", ChatClient.getInstance().tenantId());

                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "error: response is null");
                        }
                        return;
                    }

                    final int status_code = httpResponse.getStatusCode();
                    EMLog.d(TAG, "asyncGetAgentState status_code:" + status_code);
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        JSONObject resultJson = new JSONObject(result);
                        final JSONObject entitiesJson = resultJson.getJSONObject("entity");
                        // optString gives an empty string when the tip is missing, so success can
                        // carry ""; a reply without entity throws and reaches onError.
                        final String input_state_tips = entitiesJson.optString("input_state_tips");
                        if (callBack != null) {
                            callBack.onSuccess(input_state_tips);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status_code:" + status_code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(-1, "error:" + e.getMessage());
                    }
                }
            }
        });
    }

    static void postMessagePredict(final String content, final ConversationInfo info, final ValueCallBack<String> callback) {
        // Posts the visitor's draft text for the session named in info. The login and tenant
        // checks run on the pool thread, so their errors reach the callback from there; the tenant
        // id is only checked, and the URL takes the session id alone.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (!ChatClient.getInstance().isLoggedInBefore()) {
                    if (callback != null) callback.onError(-1, "no login");
                    return;
                }
                String tenantId = ChatClient.getInstance().tenantId();
                if(TextUtils.isEmpty(tenantId)){
                    if (callback != null) callback.onError(-1, "tenantId is null");
                    return;
                }
                try {
                    String remoteUrl = String.format("%1$s/v1/webimplugin/servicesessions/%2$s/messagePredict",
                            ChatClient.getInstance().kefuRestServer(), info.session_id);

                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    HttpRequestBuilder requestBuilder = httpClient.post(remoteUrl);
                    // Authentication travels in an Authorization header built from the access
                    // token, not in query parameters as in most calls here.
                    requestBuilder.header("Authorization", "Easemob IM " + ChatClient.getInstance().accessToken());
                    requestBuilder.header("Content-Type", "application/json");
                    JSONObject postContent = new JSONObject();
                    postContent.put("visitor_user_id", info.visitor_id);
                    postContent.put("content", content);
                    // The timestamp is the device's current time in milliseconds since the epoch.
                    postContent.put("timestamp", System.currentTimeMillis());
                    requestBuilder.content(postContent.toString().getBytes(), "application/json");

                    HttpResponse httpResponse = requestBuilder.execute();
                    assert httpResponse != null;
                    int statusCode = httpResponse.getStatusCode();
                    // Only status 200 counts as success here; other 2xx codes such as 201 or 204
                    // go to onError.
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        StringBuffer sb = new StringBuffer();
                        httpResponse.read(sb);
                        if (callback != null) {
                            callback.onSuccess(sb.toString());
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(-1, "statusCode:" + statusCode);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(-1, e.getMessage());
                    }
                }
            }
        });
    }

    static void asyncGetWaitCount(final ConversationInfo info, final ValueCallBack<String> callBack) {
        // Asks for the waiting count in the skill-group queue of info's session. No credentials
        // are sent; tenant, queue and session go as query parameters.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String remoteUrl = String.format("%1$s/v1/visitors/waitings/data",
                            ChatClient.getInstance().kefuRestServer());
                    String tenantId = ChatClient.getInstance().tenantId();
                    // Only null is rejected; an empty tenant id is sent as it is.
                    if (tenantId == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "tenantid is null");
                        }
                        return;
                    }

                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
                    requestBuilder.param("tenantId", tenantId);
                    // skill_group_id is numeric and turned into text, so 12 becomes "12".
                    requestBuilder.param("queueId", String.valueOf(info.skill_group_id));
                    requestBuilder.param("serviceSessionId", info.session_id);

                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "response is null");
                        }
                        return;
                    }

                    final int status_code = httpResponse.getStatusCode();
                    EMLog.d(TAG, "asyncGetWaitCount status_code:" + status_code);
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status_code:" + status_code);
                        }
                    }
                } catch (Exception e) {
                    if (callBack != null) {
                        callBack.onError(-1, "error->" + e);
                    }
                }
            }
        });
    }

    public static synchronized OfficialAccount getSystemOfficialAccount(final String conversationId) {
        // Blocks the caller while it looks up the visitor and fetches the visitor's official
        // accounts, returning the first of type SYSTEM and attaching it to the conversation. It is
        // synchronized on the class and also takes lock for the visitor lookup. It returns null
        // when the visitor id is empty, on any request or parse failure, and when no SYSTEM entry
        // exists.
        String toUser = conversationId;
        // Everything from the first "#|" on is cut off: "user#|abc" becomes "user", while "user"
        // stays as it is. The cut id is what the server lookup uses.
        if (toUser.contains("#|")) {
            toUser = toUser.substring(0, toUser.indexOf("#|"));
        }
        String visitorId;
        synchronized (lock) {
            // The store is read here with the whole conversation id, the server with the cut one.
            visitorId = KefuDBManager.getInstance().getVisitorUserId(conversationId);
            if (TextUtils.isEmpty(visitorId)) {
                visitorId = getVisitorIdFromRemote(toUser);
            }
        }

        if (TextUtils.isEmpty(visitorId)) {
            return null;
        }

        try {
            String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/visitors/%3$s/official-accounts"
                    , ChatClient.getInstance().kefuRestServer()
                    , ChatClient.getInstance().tenantId()
                    , visitorId);
            String appkey = ChatClient.getInstance().appKey();
            String token = ChatClient.getInstance().accessToken();
            String currentUser = ChatClient.getInstance().currentUserName();

            HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
            httpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
            HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
            assert appkey != null;
            requestBuilder.param("orgName", appkey.split("#")[0]);
            requestBuilder.param("appName", appkey.split("#")[1]);
            requestBuilder.param("userName", currentUser);
            requestBuilder.param("token", token);

            HttpResponse httpResponse = requestBuilder.execute();
            if(httpResponse == null) return null;
            final int status_code = httpResponse.getStatusCode();
            EMLog.d(TAG, "getSystemOfficialAccount status_code:" + status_code);
            if (status_code >= 200 && status_code < 300) {
                StringBuffer buffer = new StringBuffer();
                httpResponse.read(buffer);
                String result = buffer.toString();
                JSONObject resultJson = new JSONObject(result);
                // A missing or JSON-null entities gives null; an empty array runs no loop and also
                // ends in null.
                if (!resultJson.has("entities") || resultJson.isNull("entities")) return null;
                JSONArray entitiesJson = resultJson.getJSONArray("entities");
                for (int j = 0; j < entitiesJson.length(); j++) {
                    JSONObject itemJson = entitiesJson.getJSONObject(j);
                    String type = itemJson.getString("type");
                    if (type != null && type.equals("SYSTEM")) {
                        OfficialAccount officialAccount = new OfficialAccount();
                        // official_account_id is required, since getString throws and the catch
                        // returns null, while img and name are copied only when present.
                        officialAccount.setId(itemJson.getString("official_account_id"));
                        if (itemJson.has("img"))
                            officialAccount.setImg(itemJson.getString("img"));
                        if (itemJson.has("name"))
                            officialAccount.setName(itemJson.getString("name"));
                        officialAccount.setType("SYSTEM");
                        // The account is stored on the conversation before it is returned;
                        // getConversation receives the whole conversation id.
                        ChatClient.getInstance().chatManager().getConversation(conversationId).setOfficialAccount(officialAccount);
                        return officialAccount;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    static synchronized ConversationInfo getLastestSession(String officialAccountId, String conversationId) {
        // Blocks while it fetches the latest session of the visitor with one official account and
        // maps its entity into a new ConversationInfo. The visitor lookup and the null returns
        // follow getSystemOfficialAccount.
        String toUser = conversationId;
        if (toUser.contains("#|")) {
            toUser = toUser.substring(0, toUser.indexOf("#|"));
        }
        String visitorId;
        synchronized (lock) {
            visitorId = KefuDBManager.getInstance().getVisitorUserId(conversationId);
            if (TextUtils.isEmpty(visitorId)) {
                visitorId = getVisitorIdFromRemote(toUser);
            }
        }

        if (TextUtils.isEmpty(visitorId)) {
            return null;
        }

        try {
            String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/visitors/%3$s/official-accounts/%4$s/latest-session"
                    , ChatClient.getInstance().kefuRestServer()
                    , ChatClient.getInstance().tenantId()
                    , visitorId
                    , officialAccountId);
            String appkey = ChatClient.getInstance().appKey();
            String token = ChatClient.getInstance().accessToken();
            String currentUser = ChatClient.getInstance().currentUserName();

            HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
            httpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
            HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
            assert appkey != null;
            requestBuilder.param("orgName", appkey.split("#")[0]);
            requestBuilder.param("appName", appkey.split("#")[1]);
            requestBuilder.param("userName", currentUser);
            requestBuilder.param("token", token);

            HttpResponse httpResponse = requestBuilder.execute();
            if(httpResponse == null) return null;
            final int status_code = httpResponse.getStatusCode();
            EMLog.d(TAG, "getLastestSession status_code:" + status_code);
            if (status_code >= 200 && status_code < 300) {
                StringBuffer buffer = new StringBuffer();
                httpResponse.read(buffer);
                String result = buffer.toString();
                JSONObject resultJson = new JSONObject(result);
                if (!resultJson.has("entity") || resultJson.isNull("entity")) return null;
                JSONObject entitiesJson = resultJson.getJSONObject("entity");
                ConversationInfo info = new ConversationInfo();
                // Each field is copied only when present, so absent ones keep ConversationInfo's
                // defaults; a skill_group_id that is not numeric makes getLong throw, and null is
                // returned.
                if (entitiesJson.has("session_id")) {
                    info.session_id = entitiesJson.getString("session_id");
                }
                if (entitiesJson.has("visitor_id")) {
                    info.visitor_id = entitiesJson.getString("visitor_id");
                }
                if (entitiesJson.has("skill_group_id")) {
                    info.skill_group_id = entitiesJson.getLong("skill_group_id");
                }
                if (entitiesJson.has("state")) {
                    info.state = entitiesJson.getString("state");
                }
                // Only a session with an id is attached to the conversation and made current; an
                // entity without session_id is still returned, unattached.
                if(info.session_id!=null){
                    ChatClient.getInstance().chatManager().getConversation(conversationId).setConversationInfo(info);
                    currentConversationId = conversationId;
                }
                return info;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tenant id, user name and app key are checked on the caller's thread, so those errors reach
     * the callback before anything is queued.
     */
    static void existsCurrentSession(final String conversationId, final ValueCallBack<String> callback){
        // The tenant, user and org and app names are captured as finals at call time, while the
        // access token is read again when the request is built on the pool thread.
        final String tenantId = ChatClient.getInstance().tenantId();
        if(TextUtils.isEmpty(tenantId)) {
            if (callback != null) {
                callback.onError(-1, "tenantid cannot be empty");
            }
            return;
        }

        // An empty id was already rejected above, so only non-empty ids reach this check.
        if(!TextUtils.isDigitsOnly(tenantId)){
            if (callback != null) {
                callback.onError(-1, "tenantid must is digits");
            }
            return;
        }

        final String currentUser = ChatClient.getInstance().currentUserName();
        if(TextUtils.isEmpty(currentUser)) {
            if (callback != null) {
                callback.onError(-1, "please login first");
            }
            return;
        }

        String appkey = ChatClient.getInstance().appKey();
        if(TextUtils.isEmpty(appkey)) {
            if (callback != null) {
                callback.onError(-1, "appkey is null");
            }
            return;
        }
        // These splits run on the caller's thread, outside any try, so a key without '#' throws
        // ArrayIndexOutOfBoundsException to the caller instead of reaching the callback.
        final String orgName = appkey.split("#")[0];
        final String appName = appkey.split("#")[1];

        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
            try{
                // Cut at the first "#|" as in the other lookups, so "user#|x" becomes "user".
                String toUser = conversationId;
                if (toUser.contains("#|")) {
                    toUser = toUser.substring(0, toUser.indexOf("#|"));
                }
                String visitorId;
                synchronized (lock) {
                    // Unlike getSystemOfficialAccount, the store is read here with the cut id, the
                    // same key the server lookup saves under.
                    visitorId = KefuDBManager.getInstance().getVisitorUserId(toUser);
                    if (TextUtils.isEmpty(visitorId)) {
                        // The visitor is looked up by the id before any "#|" suffix, as elsewhere.
                        visitorId = getVisitorIdFromRemote(toUser);
                    }
                }

                if(TextUtils.isEmpty(visitorId)){
                    if (callback != null) {
                        callback.onError(-1, "visitorId is null");
                    }
                    return;
                }
                // Server S, tenant 12 and visitor v9 give
                // S/v1/webimplugin/tenants/12/visitors/v9/existsCurrentSession.
                String url = String.format("%1$s/v1/webimplugin/tenants/%2$s/visitors/%3$s/existsCurrentSession",
                        ChatClient.getInstance().kefuRestServer(), tenantId,visitorId);
                HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                httpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
                httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                HttpRequestBuilder requestBuilder = httpClient.get(url);
                requestBuilder.header("Content-Type","application/json");
                requestBuilder.param("orgName", orgName);
                requestBuilder.param("appName",appName);
                requestBuilder.param("userName",currentUser);
                requestBuilder.param("token", ChatClient.getInstance().accessToken());
                // The request's text form is logged before it runs.
                EMLog.d(TAG,"existsCurrentSession url:" + requestBuilder.toString());
                HttpResponse httpResponse = requestBuilder.execute();
                if(httpResponse == null) {
                    if (callback != null) {
                        callback.onError(-1, "response is null");
                    }
                    return;
                }

                int status_code = httpResponse.getStatusCode();
                EMLog.d(TAG,"existsCurrentSession status_code:" + status_code);
                // A non-2xx reply is reported as -1 without its body being read.
                if (status_code < 200 || status_code >= 300) {
                    if (callback != null) {
                        callback.onError(-1, "existsCurrentSession from server fail");
                    }
                } else {
                    StringBuffer buffer = new StringBuffer();
                    httpResponse.read(buffer);
                    String result = buffer.toString();
                    EMLog.d(TAG,"existsCurrentSession result:" + result);
                    final JSONObject resultJson = new JSONObject(result);
                    // A reply without a non-null "status" reaches onError.
                    if (resultJson.has("status") && !resultJson.isNull("status")) {
                        if (callback != null) {
                            String status = resultJson.getString("status");
                            // The check ignores case, so "ok" and "Ok" count as OK; success passes
                            // the whole reply text.
                            if("OK".equalsIgnoreCase(status)){
                                callback.onSuccess(result);
                            }else{
                                // Code -2 marks a reply whose status is not "OK", keeping it apart
                                // from the -1 used for request and parsing failures.
                                callback.onError(-2,"is not exists session");
                            }
                        }
                    } else if (callback != null) {
                        callback.onError(-1, "existsCurrentSession status is null");
                    }
                }
              } catch (Exception e) {
                    // Exceptions pass only their message, which may be null.
                    if (callback != null) {
                        callback.onError(-1, e.getMessage());
                    }
                }

            }
        });

    }

    static void asyncOpened(String conversationId) {
        // Moves the conversation's marketing tasks from delivered to opened. The store is updated
        // first, then one report per task is queued. A report that fails is saved as a request
        // record (key "marketing", full URL, cut user id) for asyncRequest to send later, since
        // the store no longer lists the task as delivered.
        if (TextUtils.isEmpty(conversationId)) return;
        String toUser = conversationId;
        if (toUser.contains("#|")) {
            toUser = toUser.substring(0, toUser.indexOf("#|"));
        }
        final String tempToUser = toUser;
        // Only tasks in state delivered are picked, looked up by the whole conversation id; none
        // means nothing is changed or sent.
        List<String> marketingIds = KefuDBManager.getInstance().getMarketingIdsByConversationId(conversationId, "delivered");
        if (marketingIds == null || marketingIds.isEmpty()) return;

        // Updating before sending keeps a second call from reporting the same tasks again while
        // the first reports are still in flight.
        KefuDBManager.getInstance().updateMarketingInfoStatusByConversationId(conversationId, "delivered", "opened");
        for (final String marketingId : marketingIds) {
            sendThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // sendMarketingOpened queues its own request task, so each report passes
                    // through two pool slots in turn: this one and the one
                    // sendMarketingStatusChanged queues.
                    sendMarketingOpened(marketingId, tempToUser, new ValueCallBack<String>() {
                        @Override
                        public void onSuccess(String value) {

                        }

                        @Override
                        public void onError(int error, String errorMsg) {
                            // The URL is rebuilt from the current server and tenant when the
                            // failure arrives, in the same form sendMarketingOpened used, so the
                            // stored record can be replayed as it is.
                            String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/marketing-tasks/%3$s/opened",
                                    ChatClient.getInstance().kefuRestServer(),
                                    ChatClient.getInstance().tenantId(),
                                    marketingId);
                            RequestInfo info = new RequestInfo();
                            info.key = "marketing";
                            info.url = remoteUrl;
                            info.params = tempToUser;
                            // params holds the cut user id, which the replay passes back as toUser
                            // for the visitor lookup.
                            KefuDBManager.getInstance().addRequestInfo(info);
                        }
                    });
                }
            });
        }
    }

    static void asyncDelivered(final String taskId, final String conversationId) {
        // Records a delivered marketing task for the conversation, then reports it. Both ids must
        // be non-empty. The record is stored under the whole conversation id, while the report and
        // any saved retry use the id cut at "#|".
        if (TextUtils.isEmpty(taskId) || TextUtils.isEmpty(conversationId)) return;
        // Stored before the report, so a later asyncOpened finds the task even if this report
        // fails.
        KefuDBManager.getInstance().addMarketingInfo(taskId, conversationId, "delivered");
        String toUser = conversationId;
        if (toUser.contains("#|")) {
            toUser = toUser.substring(0, toUser.indexOf("#|"));
        }
        final String tempToUser = toUser;
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Success needs no further step; a failure is saved for asyncRequest exactly as in
                // asyncOpened.
                sendMarketingDelivered(taskId, tempToUser, new ValueCallBack<String>() {
                    @Override
                    public void onSuccess(String value) {
                    }

                    @Override
                    public void onError(int error, String errorMsg) {
                        String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/marketing-tasks/%3$s/delivered",
                                ChatClient.getInstance().kefuRestServer(),
                                ChatClient.getInstance().tenantId(),
                                taskId);
                        RequestInfo info = new RequestInfo();
                        info.key = "marketing";
                        info.url = remoteUrl;
                        info.params = tempToUser;
                        KefuDBManager.getInstance().addRequestInfo(info);
                    }
                });
            }
        });
    }

    static void asyncReplied(String conversationId) {
        // Final step for a conversation's opened tasks: they are deleted from the store, then a
        // replied report is queued for each, with failures saved as request records as in
        // asyncOpened.
        if (TextUtils.isEmpty(conversationId)) return;
        String toUser = conversationId;
        if (toUser.contains("#|")) {
            toUser = toUser.substring(0, toUser.indexOf("#|"));
        }
        final String tempToUser = toUser;
        // Tasks still in delivered are not picked, so a task has to be opened before it can be
        // reported as replied.
        List<String> marketingIds = KefuDBManager.getInstance().getMarketingIdsByConversationId(conversationId, "opened");
        if (marketingIds == null || marketingIds.isEmpty()) return;
        // The deletion happens before the reports, so the store keeps no trace of these tasks
        // other than any request record a failed report leaves.
        KefuDBManager.getInstance().deleteMarketingInfoByConversationId(conversationId, "opened");
        for (final String marketingId : marketingIds) {
            sendThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    sendMarketingReplied(marketingId, tempToUser, new ValueCallBack<String>() {
                        @Override
                        public void onSuccess(String value) {

                        }

                        @Override
                        public void onError(int error, String errorMsg) {
                            String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/marketing-tasks/%3$s/replied",
                                    ChatClient.getInstance().kefuRestServer(),
                                    ChatClient.getInstance().tenantId(),
                                    marketingId);
                            RequestInfo info = new RequestInfo();
                            info.key = "marketing";
                            info.url = remoteUrl;
                            info.params = tempToUser;
                            KefuDBManager.getInstance().addRequestInfo(info);
                        }
                    });
                }
            });
        }
    }

    static void asyncRequest() {
        // Replays every saved marketing request. Each record is sent with its stored URL and user
        // id; only a success deletes it, so a failed one waits for the next call. Any exception
        // while reading the records is dropped.
        try {
            List<RequestInfo> requestInfos = KefuDBManager.getInstance().getRequestInfoByKey("marketing");
            if (requestInfos == null || requestInfos.isEmpty()) return;
            for (final RequestInfo info : requestInfos) {
                // sendMarketingStatusChanged checks login on this thread; when not logged in,
                // onError runs at once, which leaves the record in place.
                sendMarketingStatusChanged(info.url, info.params, new ValueCallBack<String>() {
                    @Override
                    public void onSuccess(String value) {
                       // The record is deleted by its id from the pool thread once the server
                       // accepts the report.
                       KefuDBManager.getInstance().deleteRequestInfoById(info.id);
                    }

                    @Override
                    public void onError(int error, String errorMsg) {
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * 获取租户下功能图标
     * @param tenantId
     * @param callBack
     */
    static void asyncGetTenantIdFunctionIcons(final String tenantId, final ValueCallBack<String> callBack) {
        // Fetches the tenant's feature switches as raw text with no credentials;
        // asyncGetEnableReport reads the visitorLeave entry from this reply.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The tenant id is joined into the pattern before formatting, so a null id
                    // yields the text "null" here and the null check below still runs before any
                    // request.
                    String remoteUrl = String.format("%1$s/v1/grayscale/tenants/"+tenantId,
                            ChatClient.getInstance().kefuRestServer());
                    if (tenantId == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "tenantid is null");
                        }
                        return;
                    }
                    EMLog.e(TAG, "asyncGetTenantIdFunctionIcons remoteUrl:" + remoteUrl);
                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "response is null");
                        }
                        return;
                    }
                    final int status_code = httpResponse.getStatusCode();
                    EMLog.e(TAG, "asyncGetTenantIdFunctionIcons status_code:" + status_code);
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status_code:" + status_code);
                        }
                    }
                } catch (Exception e) {
                    if (callBack != null) {
                        callBack.onError(-1, "error->" + e);
                    }
                }
            }
        });
    }

    /**
     * 白板文件转换请求
     *
     * @param token
     * @param tenantId 企业Id
     * @param callId   聊天id
     */
    static void asyncWhiteboardFileConversion(final String token, final String tenantId, final String callId, final ValueCallBack<String> callBack) {
        // Starts a whiteboard file conversion for one call by posting an empty JSON object. The
        // URL is built from the tenantId argument, while the local tenantId declared after it,
        // read from ChatClient, is the one checked for null. The token is sent unchanged as the
        // Authorization header.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String content = "{}";
                    String remoteUrl = String.format("%1$s/v1/agorartc/tenant/%2$s/whiteboard/call/%3$s/conversion",
                            ChatClient.getInstance().kefuRestServer(), tenantId, callId);
                    String tenantId = ChatClient.getInstance().tenantId();
                    if (tenantId == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "tenantid is null");
                        }
                        return;
                    }
                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.post(remoteUrl);
                    requestBuilder.header("Content-Type", "application/json");
                    requestBuilder.header("Authorization", token);
                    requestBuilder.content(content.getBytes(), "application/json");

                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "response is null");
                        }
                        return;
                    }
                    final int status_code = httpResponse.getStatusCode();
                    EMLog.d(TAG, "asyncGetWhiteboardRoomId status_code:" + status_code);
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status_code:" + status_code);
                        }
                    }
                } catch (Exception e) {
                    if (callBack != null) {
                        callBack.onError(-1, "error->" + e);
                    }
                }
            }
        });
    }

    /**
     * Pieces of the multipart body shared by asyncUploadFile, uploadVecFile and
     * asyncUploadSignatureImage: a body reads --*****, CRLF, the part headers, a blank line, the
     * file bytes, then CRLF --*****-- CRLF.
     */
    private static String end = "\r\n";
    private static String twoHyphens = "--";
    private static String boundary = "*****";

    static void asyncUploadFile(final String filePath, final String token, final int callId, final String tenantId, final ValueCallBack<String> callBack) {
        // Uploads a local file to a call's whiteboard conversion as one multipart part named file.
        // The request is written by hand on an HttpURLConnection: boundary line,
        // Content-Disposition with the file's name, a Content-Type from CommonUtils.getMIMEType,
        // the bytes in 1024-byte chunks, then the closing boundary.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                DataInputStream in = null;
                try {
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    // callId is an int and is formatted with %d, so tenant 5 and call 42 give
                    // .../tenant/5/whiteboard/call/42/conversion/upload.
                    String remoteUrl = String.format("%1$s/v1/agorartc/tenant/%2$s/whiteboard/call/%3$d/conversion/upload", urlRoot, tenantId, callId);
                    EMLog.d(TAG, "asyncUploadFile request url:" + remoteUrl);
                    File file = new File(filePath);
                    URL url = new URL(remoteUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
                    conn.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Authorization", token);
                    conn.setRequestProperty("Charset", "utf-8");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    // The absolute path also goes out as a request header named file.
                    conn.setRequestProperty("file", file.getAbsolutePath());

                    // Getting the output stream connects the request, so every property above has
                    // to be set before this line.
                    OutputStream outputStream = new DataOutputStream(conn.getOutputStream());
                    outputStream.write((twoHyphens + boundary + end).getBytes());
                    outputStream.write(("Content-Disposition: form-data; name=\"file\";filename=\"" + file.getName() + "\"" + end).getBytes());
                    outputStream.write(("Content-Type: " + CommonUtils.getMIMEType(file) + end + end).getBytes());

                    in = new DataInputStream(new FileInputStream(file));
                    int length = -1;
                    byte[] bufferOut = new byte[1024];
                    while ((length = in.read(bufferOut)) != -1) {
                        outputStream.write(bufferOut, 0, length);
                    }
                    // The closing boundary adds two hyphens after the boundary, which marks the
                    // end of the multipart body.
                    byte[] endData = (end + twoHyphens + boundary + twoHyphens + end).getBytes();
                    outputStream.write(endData);
                    outputStream.flush();
                    outputStream.close();
                    in.close();

                    // Writing the output already connected the request; getInputStream sends it
                    // and returns the reply, throwing for an error status, which ends in onError.
                    // The later connect call is then ignored, as HttpURLConnection does once
                    // connected.
                    InputStream inputStream = conn.getInputStream();
                    conn.connect();
                    conn.getResponseCode();

                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                    String line = null;
                    // Lines are joined without their line breaks, so a multi-line reply arrives as
                    // one line of text.
                    while ((line = bf.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    bf.close();
                    inputStream.close();

                    if (callBack != null) {
                        callBack.onSuccess(stringBuilder.toString());
                        Log.e("", "");
                    }
                } catch (Exception e) {
                    // On failure the file stream is closed and the connection dropped before the
                    // callback runs.
                    e.printStackTrace();
                    try {
                        if (in != null) in.close();
                    } catch (IOException ignored) {
                    }
                    if (conn != null) conn.disconnect();
                    if (callBack != null) {
                        callBack.onError(-1, "error->" + e.toString());
                    }
                }
            }

        });
    }

    /**
     * 以 multipart 方式上传文件
     * @param remoteUrl
     * @param filePath 文件路径
     * @param callBack
     */
    static void uploadVecFile(String remoteUrl, String filePath, final ValueCallBack<String> callBack) {
        // Same multipart upload as asyncUploadFile but without an Authorization header and on the
        // caller's thread: the callback has run by the time the method returns, which
        // KefuHttpClient.uploadAttachment depends on to read the outcome right after the call.
        HttpURLConnection conn = null;
        DataInputStream in = null;
        try {
            EMLog.d(TAG, "uploadVecFile request url:" + remoteUrl);
            File file = new File(filePath);
            URL url = new URL(remoteUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            // Read timeout of 120 × 1000 × 3 = 360000 ms, six minutes, three times the default.
            conn.setReadTimeout(120*1000*3);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "utf-8");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            conn.setRequestProperty("file", file.getAbsolutePath());

            OutputStream outputStream = new DataOutputStream(conn.getOutputStream());
            outputStream.write((twoHyphens + boundary + end).getBytes());
            outputStream.write(("Content-Disposition: form-data; name=\"file\";filename=\"" + file.getName() + "\"" + end).getBytes());
            // The part's Content-Type comes from CommonUtils.getMIMEType for the file, followed by
            // the blank line that separates headers from the bytes.
            outputStream.write(("Content-Type: " + CommonUtils.getMIMEType(file) + end + end).getBytes());

            in = new DataInputStream(new FileInputStream(file));
            int length = -1;
            byte[] bufferOut = new byte[1024];
            while ((length = in.read(bufferOut)) != -1) {
                outputStream.write(bufferOut, 0, length);
            }
            byte[] endData = (end + twoHyphens + boundary + twoHyphens + end).getBytes();
            outputStream.write(endData);
            outputStream.flush();
            outputStream.close();
            in.close();

            // As in asyncUploadFile, getInputStream sends the request and throws for an error
            // status, which reaches onError(-1).
            InputStream inputStream = conn.getInputStream();
            conn.connect();
            conn.getResponseCode();

            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
            String line = null;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
            bf.close();
            inputStream.close();

            if (callBack != null) {
                callBack.onSuccess(stringBuilder.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (in != null) in.close();
            } catch (IOException ignored) {
            }
            if (conn != null) conn.disconnect();
            if (callBack != null) {
                callBack.onError(-1, "error->" + e.toString());
            }
        }
    }

    /**
     * 白板文件转换
     *
     * @param filePath 文件路径
     * @param token
     * @param callId   聊天id
     * @param tenantId 企业Id
     * @param type     文件类型
     * @param callBack
     */
    static void asyncFileConverted(final String filePath, final String token, final int callId, final String tenantId, final String type, final ValueCallBack<String> callBack) {
        // Asks the server to convert a whiteboard file, posting {"resource": filePath, "type":
        // type} with the token as Authorization; the raw reply goes to onSuccess.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    // callId is formatted with %d, so call 42 gives
                    // .../whiteboard/call/42/conversion.
                    String remoteUrl = String.format("%1$s/v1/agorartc/tenant/%2$s/whiteboard/call/%3$d/conversion", urlRoot, tenantId, callId);

                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.post(remoteUrl);
                    requestBuilder.header("Content-Type", "application/json");
                    requestBuilder.header("Authorization", token);
                    JSONObject postContent = new JSONObject();
                    postContent.put("resource", filePath);
                    postContent.put("type", type);
                    requestBuilder.content(postContent.toString().getBytes(), "application/json");
                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "response is null");
                        }
                        return;
                    }
                    final int status_code = httpResponse.getStatusCode();
                    EMLog.d(TAG, "asyncGetWhiteboardRoomId status_code:" + status_code);
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status_code:" + status_code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(-1, "error->" + e.toString());
                    }
                }
            }
        });
    }

    /**
     * 白板文件转换进度查询
     *
     * @param tenantId 企业id
     * @param token
     * @param callId   聊天connectionId
     * @param type     文件类型
     * @param taskId   任务id
     * @param callBack
     */
    static void asyncFileConvertedProgress(String tenantId, String token, int callId, String type, String taskId, final ValueCallBack<String> callBack) {
        // Runs on the caller's thread and blocks until the conversion-progress reply or an error,
        // so the callback has run before the method returns.
        try {
            String urlRoot = ChatClient.getInstance().kefuRestServer();
            // taskId and type go into the path and query unencoded, so task t7 of type pdf gives
            // .../conversion/t7?type=pdf.
            String remoteUrl = String.format("%1$s/v1/agorartc/tenant/%2$s/whiteboard/call/%3$d/conversion/%4$s?type=%5$s", urlRoot, tenantId, callId, taskId, type);
            EMLog.d(TAG, "asyncFileConvertedProgress request url:" + remoteUrl);
            HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
            httpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            // Read timeout of 180000 ms, three minutes, instead of the two-minute default.
            httpClient.setReadTimeout(180000);
            HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
            requestBuilder.header("Content-Type", "application/x-www-form-urlencoded");
            requestBuilder.header("Authorization", token);
            HttpResponse httpResponse = requestBuilder.execute();
            if(httpResponse == null) {
                if (callBack != null) {
                    callBack.onError(-1, "response is null");
                }
                return;
            }
            final int status_code = httpResponse.getStatusCode();
            if (status_code >= 200 && status_code < 300) {
                StringBuffer buffer = new StringBuffer();
                httpResponse.read(buffer);
                String result = buffer.toString();
                if (callBack != null) {
                    callBack.onSuccess(result);
                }
            } else {
                if (callBack != null) {
                    callBack.onError(-1, "status_code:" + status_code);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callBack != null) {
                callBack.onError(-1, "error->" + e);
            }
        }
    }

    /**
     * 获取白板文件终端下载路径
     *
     * @param tenantId   企业
     * @param token
     * @param callId   聊天connectionId
     * @param filePath 转换后结果路径
     */
    static void asyncFileSignName(String tenantId, String token, int callId, final String filePath, final ValueCallBack<String> callBack) {
        // Fetches the download addresses of converted whiteboard files. Inside the task the tenant
        // id is re-read from ChatClient and shadows the argument, so the URL uses ChatClient's
        // tenant and a null one fails the call.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String tenantId = ChatClient.getInstance().tenantId();
                    if (tenantId == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "tenantid is null");
                        }
                        return;
                    }
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    String remoteUrl = String.format("%1$s/v1/agorartc/tenant/%2$s/whiteboard/call/%3$d/conversion/sign", urlRoot, tenantId, callId);
                    EMLog.d(TAG, "asyncFileSignName request url:" + remoteUrl);
                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
                    // The request is a GET that still carries a JSON body {"urls": filePath} and
                    // the token as Authorization.
                    requestBuilder.header("Content-Type", "application/json");
                    requestBuilder.header("Authorization", token);
                    JSONObject postContent = new JSONObject();
                    postContent.put("urls", filePath);
                    requestBuilder.content(postContent.toString().getBytes(), "application/json");

                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "response is null");
                        }
                        return;
                    }

                    final int status_code = httpResponse.getStatusCode();
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status_code:" + status_code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(-1, "error->" + e);
                    }
                }
            }
        });
    }

    /**
     * 通过文件名获取文件类型
     */
    public static String getFileTypeByFilePath(File file) {
        // Maps a file's extension to a type word: the twelve lowercase extensions listed come back
        // unchanged and any other gives an empty string.
        String fileName = file.getName();
        // The extension is what follows the last dot, so "slides.pptx" gives pptx. A name with no
        // dot gives the whole name (lastIndexOf -1 plus 1 is 0), which matches none of the cases.
        // Matching is case-sensitive, so "A.PDF" gives "".
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        String type = "application/octet-stream";
        try {
            if ("png".equals(extension)) {
                type = "png";
            } else if ("jpg".equals(extension)) {
                type = "jpg";
            } else if ("mp4".equals(extension)) {
                type = "mp4";
            } else if ("mp3".equals(extension)) {
                type = "mp3";
            } else if ("pptx".equals(extension)) {
                type = "pptx";
            } else if ("ppt".equals(extension)) {
                type = "ppt";
            } else if ("pdf".equals(extension)) {
                type = "pdf";
            } else if ("doc".equals(extension)) {
                type = "doc";
            } else if ("docx".equals(extension)) {
                type = "docx";
            } else if ("xlsx".equals(extension)) {
                type = "xlsx";
            } else if ("txt".equals(extension)) {
                type = "txt";
            } else if ("webp".equals(extension)) {
                type = "webp";
            } else {
                type = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return type;
    }

    /**
     * @param url       请求上传文件的地址
     * @param map       请求时带的键值对参数
     * @param filePath  需要上传的文件路径
     * @param body_data 需要上传的文件信息
     * @param charset
     * @return
     */
    public static String doPostSubmitBody(String url, Map<String, String> map, String filePath, byte[] body_data, String charset) {
        // Posts form fields and an optional file as multipart/form-data with boundary #, on the
        // caller's thread. It returns the reply decoded with charset, or null for any status other
        // than 200 and for any exception.
        final String NEWLINE = "\r\n";
        final String PREFIX = "--";
        final String BOUNDARY = "#";
        HttpURLConnection httpConn = null;
        BufferedInputStream bis = null;
        DataOutputStream dos = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            URL urlObj = new URL(url);
            httpConn = (HttpURLConnection) urlObj.openConnection();
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.setRequestMethod("POST");
            httpConn.setUseCaches(false);
            httpConn.setRequestProperty("Connection", "Keep-Alive");
            httpConn.setRequestProperty("Accept", "*/*");
            httpConn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            httpConn.setRequestProperty("Cache-Control", "no-cache");
            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            httpConn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30)");
            // connect opens the connection before the body is streamed out through
            // getOutputStream.
            httpConn.connect();
            dos = new DataOutputStream(httpConn.getOutputStream());
            // 写传递进来的 必要参数
            if (map != null && !map.isEmpty()) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    String value = map.get(key);
                    dos.writeBytes(PREFIX + BOUNDARY + NEWLINE);
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + NEWLINE);
                    dos.writeBytes(NEWLINE);
                    // Field values are URL-encoded with charset before writing, so "a b" becomes
                    // "a+b"; a null value throws and the method returns null.
                    dos.writeBytes(URLEncoder.encode(value.toString(), charset));
                    dos.writeBytes(NEWLINE);
                }
            }
            // 写上传文件所需要的文件内容
            if (body_data != null && body_data.length > 0) {
                dos.writeBytes(PREFIX + BOUNDARY + NEWLINE);
                String fileName = filePath.substring(filePath.lastIndexOf(File.separatorChar) + 1);
                dos.writeBytes("Content-Disposition: form-data; name=\"uploadFile\"; filename=\"" + fileName + "\"" + NEWLINE);
                dos.writeBytes(NEWLINE);
                dos.write(body_data); //写上传文件二进制数据
                dos.writeBytes(NEWLINE);
            }
            // 请求结束标志
            dos.writeBytes(PREFIX + BOUNDARY + PREFIX + NEWLINE);
            dos.flush();

            byte[] buffer = new byte[8192];
            int c = 0;
            // Only 200 reads the reply; every other status returns null, and the finally block
            // still closes the streams.
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                bis = new BufferedInputStream(httpConn.getInputStream());
                while ((c = bis.read(buffer)) != -1) {
                    baos.write(buffer, 0, c);
                    baos.flush();
                }
            } else {
                return null;
            }
            return new String(baos.toByteArray(), charset);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (dos != null) dos.close();
                if (bis != null) bis.close();
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks the path up in the JDK's file-name map; no match or any exception gives
     * application/octet-stream.
     */
    private static String guessMimeType(String path) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String contentTypeFor = null;
        try {
            contentTypeFor = fileNameMap.getContentTypeFor(path);
        } catch (Exception e) {
            return "application/octet-stream";
        }
        if (contentTypeFor == null) {
            contentTypeFor = "application/octet-stream";
        }
        return contentTypeFor;
    }

    /**
     * 配置多语言初始化
     * @param tenantId
     * @param language
     * @param appKey
     * @param visitorUserName
     * @param callBack
     */
    public static void asyncInitLanguage(final String tenantId, final String language, final String appKey, final String visitorUserName, final ValueCallBack<String> callBack) {
        // Sets the visitor's initial language by posting {language, appkey, visitorUserName} to
        // the tenant's init-language endpoint. tenantId is not checked here, so a null one is
        // formatted as the text null in the URL.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/visitors/init-language/set", urlRoot, tenantId);
                    EMLog.d(TAG, "asyncInitLanguage request url:" + remoteUrl);
                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.post(remoteUrl);
                    requestBuilder.header("Content-Type", "application/json");
                    JSONObject postContent = new JSONObject();
                    postContent.put("language", language);
                    postContent.put("appkey", appKey);
                    postContent.put("visitorUserName", visitorUserName);
                    requestBuilder.content(postContent.toString().getBytes(), "application/json");

                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "response is null");
                        }
                        return;
                    }

                    final int status_code = httpResponse.getStatusCode();
                    EMLog.d(TAG, "asyncInitLanguage status_code:" + status_code);
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status_code:" + status_code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(-1 , "error->" + e.toString());
                    }
                }
            }
        });
    }
    /**
     * 获取访客插件样式配置
     * @param tenantId
     * @param configId
     * @param callBack
     */
    public static void asyncInitStyle(final String tenantId, final String configId, final ValueCallBack<String> callBack) {
        // Fetches the visitor plugin style configuration for configId without credentials.
        // tenantId has to be non-null but is not part of the request; the URL uses configId alone.
        // The connect timeout is 8 s instead of the 20 s default.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tenantId == null) {
                        if (callBack != null) {
                            EMLog.e(TAG, "asyncInitStyle tenantId is null");
                            callBack.onError(-1, "tenantid is null");
                        }
                        return;
                    }
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    String remoteUrl = String.format("%1$s/v1/kefurtc/visitor/plugin/webim/%2$s", urlRoot, configId);
                    EMLog.e(TAG, "asyncInitStyle request url:" + remoteUrl);
                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(8 * 1000);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
                    requestBuilder.header("Content-Type", "application/x-www-form-urlencoded");
                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            EMLog.e(TAG, "asyncInitStyle httpResponse: requestBuilder.execute() result is null.");
                            callBack.onError(-1, "response is null");
                        }
                        return;
                    }
                    final int status_code = httpResponse.getStatusCode();
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            EMLog.e(TAG, "asyncInitStyle result:" + result);
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status_code:" + status_code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EMLog.e(TAG, "asyncInitStyle error:" + e.toString());
                    if (callBack != null) {
                        callBack.onError(-1, "error->" + e);
                    }
                }
            }
        });
    }

    /**
     * 关闭视频请求
     * @param tenantId
     * @param rtcSessionId
     * @param visitorId
     * @param callBack
     */
    public static void asyncCloseVec(final String tenantId, final String rtcSessionId, final String visitorId, final ValueCallBack<String> callBack) {
        // Ends the visitor's video session by posting, with no body, to
        // .../session/{rtcSessionId}/visitor/{visitorId}/close on a pool thread; closeVec sends
        // the same request on the caller's thread.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tenantId == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "tenantid is null");
                        }
                        return;
                    }
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    String remoteUrl = String.format("%1$s/v1/kefurtc/tenant/%2$s/session/%3$s/visitor/%4$s/close", urlRoot, tenantId, rtcSessionId, visitorId);
                    EMLog.d(TAG, "asyncCloseVec request url:" + remoteUrl);
                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(8 * 1000);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.post(remoteUrl);
                    requestBuilder.header("Content-Type", "application/x-www-form-urlencoded");
                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "response is null");
                        }
                        return;
                    }

                    final int status_code = httpResponse.getStatusCode();
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status_code:" + status_code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(-1, "error->" + e);
                    }
                }
            }
        });
    }

    /**
     * 关闭视频请求
     * @param tenantId
     * @param rtcSessionId
     * @param visitorId
     * @param callBack
     */
    public static void closeVec(final String tenantId, final String rtcSessionId, final String visitorId, final ValueCallBack<String> callBack) {
        // Blocking twin of asyncCloseVec: same checks, request and callback codes, with the
        // callback run before the method returns.
        try {
            if (tenantId == null) {
                if (callBack != null) {
                    callBack.onError(-1, "tenantid is null");
                }
                return;
            }
            String urlRoot = ChatClient.getInstance().kefuRestServer();
            String remoteUrl = String.format("%1$s/v1/kefurtc/tenant/%2$s/session/%3$s/visitor/%4$s/close", urlRoot, tenantId, rtcSessionId, visitorId);
            EMLog.d(TAG, "asyncCloseVec request url:" + remoteUrl);
            HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
            httpClient.setConnectTimeout(8 * 1000);
            httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
            HttpRequestBuilder requestBuilder = httpClient.post(remoteUrl);
            requestBuilder.header("Content-Type", "application/x-www-form-urlencoded");
            HttpResponse httpResponse = requestBuilder.execute();
            if(httpResponse == null) {
                if (callBack != null) {
                    callBack.onError(-1, "response is null");
                }
                return;
            }

            final int status_code = httpResponse.getStatusCode();
            if (status_code >= 200 && status_code < 300) {
                StringBuffer buffer = new StringBuffer();
                httpResponse.read(buffer);
                String result = buffer.toString();
                if (callBack != null) {
                    callBack.onSuccess(result);
                }
            } else {
                if (callBack != null) {
                    callBack.onError(-1, "status_code:" + status_code);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callBack != null) {
                callBack.onError(-1, "error->" + e);
            }
        }
    }

    /**
     * Runs getVisitorIdAndVecSessionId on a pool thread so the server lookup does not block the
     * caller.
     */
    public static void asyncVisitorId(final String toUser, final ValueCallBack<String> callBack) {
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                MarketingHttpClient.getVisitorIdAndVecSessionId(toUser, callBack);
            }
        });
    }

    public static void getVisitorId(final String toUser, final ValueCallBack<String> callBack) {
        // Runs the same lookup on the caller's thread and blocks until the callback has run.
        MarketingHttpClient.getVisitorIdAndVecSessionId(toUser, callBack);
    }

    public static void getVisitorIdAndVecSessionId(final String conversationId, final ValueCallBack<String> callBack) {
        // Cuts the conversation id at the first "#|", fetches the visitor id from the server and
        // passes it alone to onSuccess. An empty result, from any failure of the lookup, reaches
        // onError(-1). No local store is read or written here.
        String toUser = conversationId;
        if (toUser.contains("#|")) {
            toUser = toUser.substring(0, toUser.indexOf("#|"));
        }
        String visitorId = getVisitorId(toUser);
        if (TextUtils.isEmpty(visitorId)) {
            if (callBack != null) {
                callBack.onError(-1, "visitorId = null");
            }
            return;
        }

        if (callBack != null) {
            callBack.onSuccess(visitorId);
        }
    }

    /**
     * Same server request as getVisitorIdFromRemote, but taken without lock and without saving the
     * result to the local store; every failure returns an empty string.
     */
    private static String getVisitorId(String toUser) {
        if (!ChatClient.getInstance().isLoggedInBefore()) {
            EMLog.e(TAG, "get visitor but not login");
            return "";
        }
        String tenantId = ChatClient.getInstance().tenantId();
        if(TextUtils.isEmpty(tenantId)) return "";
        try {
            String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/visitors",
                    ChatClient.getInstance().kefuRestServer(), tenantId);
            String appkey = ChatClient.getInstance().appKey();
            String token = ChatClient.getInstance().accessToken();
            String currentUser = ChatClient.getInstance().currentUserName();
            String techChannelinfo = appkey + "#" + toUser;

            HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
            httpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
            HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
            assert appkey != null;
            requestBuilder.param("orgName", appkey.split("#")[0]);
            requestBuilder.param("appName", appkey.split("#")[1]);
            requestBuilder.param("userName", currentUser);
            requestBuilder.param("token", token);
            requestBuilder.param("techChannelInfo", techChannelinfo);

            HttpResponse httpResponse = requestBuilder.execute();
            if(httpResponse == null) return "";

            final int status_code = httpResponse.getStatusCode();
            EMLog.d(TAG, "getVisitorIdFromRemote status_code:" + status_code);
            if (status_code >= 200 && status_code < 300) {
                StringBuffer buffer = new StringBuffer();
                httpResponse.read(buffer);
                String result = buffer.toString();
                JSONObject resultJson = new JSONObject(result);
                if (!resultJson.has("entity")) return "";
                JSONObject entitiesJson = resultJson.getJSONObject("entity");
                // A reply whose entity lacks userId throws and is caught, giving "".
                return entitiesJson.getString("userId");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return "";
    }

    /**
     * 根据 visitorUserName 和 tenantId 获取技能组菜单配置
     * @param tenantId
     * @param visitorUserName
     * @param callBack
     */
    public static void getSkillGroupMenuWithVisitorUserName(final String tenantId, final String visitorUserName, final ValueCallBack<String> callBack) {
        // Fetches the skill-group menu for a visitor user name, passed unencoded in the query,
        // without credentials; tenantId has to be non-null.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tenantId == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "tenantid is null");
                        }
                        return;
                    }
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/skillgroup-menu?visitorUserName=%3$s", urlRoot, tenantId, visitorUserName);
                    EMLog.d(TAG, "asyncInitStyle request url:" + remoteUrl);
                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(8 * 1000);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "response is null");
                        }
                        return;
                    }
                    final int status_code = httpResponse.getStatusCode();
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status_code:" + status_code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(-1, "error->" + e);
                    }
                }
            }
        });
    }

    /**
     * 根据 appkey和visitorUserName 获取技能组菜单配置
     * @param easeMobIMNumber
     * @param visitorUserName
     * @param callBack
     */
    public static void getAppRelevanceSkillGroupMenuWithVisitorUserName(final String easeMobIMNumber, final String visitorUserName, final ValueCallBack<String> callBack) {
        // Like the menu lookup above, but the tenant and app key come from ChatClient and both
        // have to be non-empty; org and app names from the key, the IM number and the user name
        // all go unencoded into the query.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String tenantId = ChatClient.getInstance().tenantId();
                    if (TextUtils.isEmpty(tenantId)) {
                        if (callBack != null) {
                            callBack.onError(-1, "tenantid is null");
                        }
                        return;
                    }
                    String appkey = ChatClient.getInstance().appKey();
                    if (TextUtils.isEmpty(appkey)) {
                        if (callBack != null) {
                            callBack.onError(-1, "appkey is null");
                        }
                        return;
                    }
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    // "org#app" gives org and app; a key without '#' throws inside the try and is
                    // reported as onError(-1).
                    String orgName = appkey.split("#")[0]; //orgName
                    String appName = appkey.split("#")[1]; //appName
                    String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/skillgroup-menu?orgName=%3$s&appName=%4$s&easeMobIMNumber=%5$s&visitorUserName=%6$s", urlRoot, tenantId,orgName,appName,easeMobIMNumber,visitorUserName);
                    EMLog.d(TAG, "asyncInitStyle request url:" + remoteUrl);
                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(8 * 1000);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "response is null");
                        }
                        return;
                    }
                    final int status_code = httpResponse.getStatusCode();
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status_code:" + status_code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(-1, "error->" + e);
                    }
                }
            }
        });
    }
    
    /**
     * 业务结果上报接口
     * @param tenantId
     * @param visitorId
     * @param type
     * @param resultObj 上报的结果对象
     * @param callBack
     */
    public static void asyncResultReporting(final String tenantId, final String visitorId, final String type, final JSONObject resultObj, final ValueCallBack<String> callBack) {
        // Queues a business-result report: posts {"type": type, "result": resultObj} for one
        // visitor and tenant and passes the raw reply on.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tenantId == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "tenantid is null");
                        }
                        return;
                    }
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    String remoteUrl = String.format("%1$s/v1/kefurtc/visitor/%2$s/tenant/%3$s/business/report", urlRoot, visitorId, tenantId);
                    EMLog.d(TAG, "asyncResultReporting request url:" + remoteUrl);
                    Log.e("rrrrrrrr","asyncResultReporting remoteUrl = " + remoteUrl);
                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(8 * 1000);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.post(remoteUrl);
                    requestBuilder.header("Content-Type", "application/json");
                    JSONObject postContent = new JSONObject();
                    postContent.put("type", type);
                    // org.json drops a key whose value is null, so a null resultObj sends only the
                    // type.
                    postContent.put("result", resultObj);
                    requestBuilder.content(postContent.toString().getBytes(), "application/json");

                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "response is null");
                        }
                        return;
                    }

                    final int status_code = httpResponse.getStatusCode();
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status_code:" + status_code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(-1, "error->" + e);
                    }
                }
            }
        });
    }

    /**
     * 业务结果上报接口
     * @param tenantId
     * @param visitorId
     * @param type
     * @param resultObj 上报的结果对象
     * @param callBack
     */
    public static void resultReporting(final String tenantId, final String visitorId, final String type, final JSONObject resultObj, final ValueCallBack<String> callBack) {
        // Blocking twin of asyncResultReporting; asyncUploadSignatureImage calls it from its own
        // pool task, so the report follows the upload on the same thread.
        try {
            if (tenantId == null) {
                if (callBack != null) {
                    callBack.onError(-1, "tenantid is null");
                }
                return;
            }
            String urlRoot = ChatClient.getInstance().kefuRestServer();
            String remoteUrl = String.format("%1$s/v1/kefurtc/visitor/%2$s/tenant/%3$s/business/report", urlRoot, visitorId, tenantId);
            EMLog.d(TAG, "resultReporting request url:" + remoteUrl);
            HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
            httpClient.setConnectTimeout(8 * 1000);
            httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
            HttpRequestBuilder requestBuilder = httpClient.post(remoteUrl);
            requestBuilder.header("Content-Type", "application/json");
            JSONObject postContent = new JSONObject();
            postContent.put("type", type);
            postContent.put("result", resultObj);
            requestBuilder.content(postContent.toString().getBytes(), "application/json");
            HttpResponse httpResponse = requestBuilder.execute();
            if(httpResponse == null) {
                if (callBack != null) {
                    callBack.onError(-1, "response is null");
                }
                return;
            }
            final int status_code = httpResponse.getStatusCode();
            if (status_code >= 200 && status_code < 300) {
                StringBuffer buffer = new StringBuffer();
                httpResponse.read(buffer);
                String result = buffer.toString();
                if (callBack != null) {
                    callBack.onSuccess(result);
                }
            } else {
                if (callBack != null) {
                    callBack.onError(-1, "status_code:" + status_code);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callBack != null) {
                callBack.onError(-1, "error->" + e);
            }
        }
    }

    /**
     * Uploads a signature image as multipart to the tenant's media files, then reports the
     * outcome. It reads uuid, contentType, url and fileName from the reply and posts an elecsign
     * report {flowId, action elecsign_end, url} through resultReporting. On success the callback
     * receives that report's reply, not the upload reply.
     */
    public static void asyncUploadSignatureImage(final File file, final String token, final String tenantId, final String flowId, final ValueCallBack<String> callBack) {
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                DataInputStream in = null;
                try {
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    // The upload URL uses the tenantId argument, while the report below uses
                    // ChatClient's tenant and VecConfig's visitor id.
                    String remoteUrl = String.format("%1$s/v1/Service/vec/visitor/Tenant/%2$s/MediaFiles", urlRoot, tenantId);
                    EMLog.d(TAG, "asyncUploadSignatureImage request url:" + remoteUrl);
                    URL url = new URL(remoteUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
                    conn.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Authorization", token);
                    conn.setRequestProperty("Charset", "utf-8");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    conn.setRequestProperty("file", file.getAbsolutePath());

                    OutputStream outputStream = new DataOutputStream(conn.getOutputStream());
                    outputStream.write((twoHyphens + boundary + end).getBytes());
                    outputStream.write(("Content-Disposition: form-data; name=\"file\";filename=\"" + file.getName() + "\"" + end).getBytes());
                    outputStream.write(("Content-Type: " + CommonUtils.getMIMEType(file) + end + end).getBytes());

                    in = new DataInputStream(new FileInputStream(file));
                    int length = -1;
                    byte[] bufferOut = new byte[1024];
                    while ((length = in.read(bufferOut)) != -1) {
                        outputStream.write(bufferOut, 0, length);
                    }
                    byte[] endData = (end + twoHyphens + boundary + twoHyphens + end).getBytes();
                    outputStream.write(endData);
                    outputStream.flush();
                    outputStream.close();
                    in.close();

                    conn.connect();
                    // Unlike the other uploads, the status is checked first: anything other than
                    // 200 goes to onError with the status as code, and the body is not read.
                    int responseCode = conn.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        if (callBack != null) {
                            callBack.onError(responseCode, "responseCode = " + responseCode);
                        }
                        return;
                    }

                    InputStream inputStream = conn.getInputStream();
                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                    String line = null;
                    while ((line = bf.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    bf.close();
                    inputStream.close();
                    String content = stringBuilder.toString();
                    JSONObject jsonObject = new JSONObject(content);
                    // getString throws for any missing field, which lands in the catch as
                    // onError(-1) even though the upload itself succeeded.
                    String uuid = jsonObject.getString("uuid");
                    String contentType = jsonObject.getString("contentType");
                    String imageUrl = jsonObject.getString("url");
                    String fileName = jsonObject.getString("fileName");

                    JSONObject object = new JSONObject();
                    object.put("flowId", flowId);
                    object.put("action", "elecsign_end");
                    object.put("url", imageUrl);

                    // resultReporting runs on this same pool thread and delivers its own success
                    // or error to the caller's callback.
                    MarketingHttpClient.resultReporting(ChatClient.getInstance().tenantId(), VecConfig.newVecConfig().getVisitorId(),"elecsign", object, callBack);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        if (in != null) in.close();
                    } catch (IOException ignored) {
                    }
                    if (conn != null) conn.disconnect();
                    if (callBack != null) {
                        callBack.onError(-1, e.toString());
                    }
                }
            }
        });
    }

    /**
     * 获取排队
     * @param tenantId
     * @param rtcSessionId
     * @param callBack
     */
    public static void getWaitNumber(final String tenantId , final String rtcSessionId, final ValueCallBack<String> callBack) {
        // Blocking query of the queue position for a video session; tenantId has to be non-null,
        // and the raw reply goes to onSuccess.
        try {
            if (tenantId == null) {
                if (callBack != null) {
                    callBack.onError(-1, "tenantid is null");
                }
                return;
            }
            String urlRoot = ChatClient.getInstance().kefuRestServer();
            // Tenant 5 and session r1 give .../kefurtc/tenant/5/webim/session/r1/waiting.
            String remoteUrl = String.format("%1$s/v1/kefurtc/tenant/%2$s/webim/session/%3$s/waiting", urlRoot, tenantId, rtcSessionId);
            EMLog.d(TAG, "asyncGetWaitNumber request url:" + remoteUrl);
            HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
            httpClient.setConnectTimeout(8 * 1000);
            httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
            HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
            requestBuilder.header("Content-Type", "application/x-www-form-urlencoded");

            HttpResponse httpResponse = requestBuilder.execute();
            if(httpResponse == null) {
                if (callBack != null) {
                    callBack.onError(-1, "response is null");
                }
                return;
            }

            final int status_code = httpResponse.getStatusCode();
            if (status_code >= 200 && status_code < 300) {
                StringBuffer buffer = new StringBuffer();
                httpResponse.read(buffer);
                String result = buffer.toString();
                if (callBack != null) {
                    callBack.onSuccess(result);
                }
            } else {
                if (callBack != null) {
                    callBack.onError(-1, "status_code:" + status_code);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callBack != null) {
                callBack.onError(-1, "error->" + e);
            }
        }
    }

    /**
     * 根据口令生成指定长度的AES密钥
     * @param pas 口令，为空时随机生成
     * @param keySize 密钥长度
     * @return 密钥字节，失败返回null
     */
    private static byte[] getSecretKey(String pas,int keySize){
        //返回生成指定算法密钥生成器的 KeyGenerator 对象
            KeyGenerator kg= null;
        // Generates an AES key of keySize bits. A null phrase gives a fresh random key on each
        // call; otherwise the generator is initialised with a SecureRandom built from the phrase's
        // bytes in the platform default charset. Only NoSuchAlgorithmException is caught, giving
        // null; a size AES does not accept throws InvalidParameterException to the caller.
        try {
            String algorithmName = "AES";
            kg = KeyGenerator.getInstance(algorithmName);
        //初始化此密钥生成器，使其具有确定的密钥长度
        if (pas==null){
            kg.init(keySize);
        }else {
            kg.init(keySize, new SecureRandom(pas.getBytes()));
        }

        //生成一个密钥
            SecretKey secretKey=kg.generateKey();

            return secretKey.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 加密数据，返回密文
     * @param content 待加密内容
     * @param secretKey 秘钥
     * @return
     */
    public static byte[] encrypt(String content, String secretKey){
        // Encrypts the UTF-8 bytes of content with a 128-bit key from getSecretKey(secretKey, 128)
        // and returns the ciphertext. Each checked crypto or encoding failure is printed and gives
        // null; a null key from getSecretKey makes SecretKeySpec throw IllegalArgumentException,
        // which is not caught here.
        try {
            //生成秘钥对象
            SecretKey key = new SecretKeySpec( getSecretKey(secretKey,128), "AES");
            //Cipher完成加密或解密工作类
            String algorithmName = "AES";
            Cipher cipher = Cipher.getInstance(algorithmName);
            //待加密数据
            byte[] byteContent = content.getBytes("utf-8");
            //加密
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(byteContent);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 提交评价
     * @param tenantId
     * @param jsonData
     * @param callBack
     */
    public static void asyncSubmitEvaluate(final String tenantId, final String jsonData, final ValueCallBack<String> callBack) {
        // Posts jsonData unchanged as the visitor's evaluation; a null jsonData throws inside the
        // try and reaches onError(-1).
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tenantId == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "tenantid is null");
                        }
                        return;
                    }
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    String remoteUrl = String.format("%1$s/v1/kefurtc/tenant/%2$s/enquiry/visitor/submit", urlRoot, tenantId);
                    EMLog.d(TAG, "asyncSubmitEvaluate request url:" + remoteUrl);
                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(8 * 1000);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.post(remoteUrl);
                    requestBuilder.header("Content-Type", "application/json");
                    requestBuilder.content(jsonData.getBytes(), "application/json");

                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "response is null");
                        }
                        return;
                    }

                    final int status_code = httpResponse.getStatusCode();
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status_code:" + status_code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(-1, "error->" + e);
                    }
                }
            }
        });
    }

    /**
     * 获取租户开启的相关能力
     * @param tenantId
     * @param callBack
     */
    public static void asyncGetInfo(final String tenantId, final ValueCallBack<String> callBack) {
        // Fetches the tenant's enabled abilities as raw text, without credentials.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tenantId == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "tenantid is null");
                        }
                        return;
                    }
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/info", urlRoot,tenantId);
                    EMLog.d(TAG, "asyncGetInfo request url:" + remoteUrl);
                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(8 * 1000);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "response is null");
                        }
                        return;
                    }

                    final int status_code = httpResponse.getStatusCode();
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status_code:" + status_code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(-1, "error->" + e);
                    }
                }
            }
        });
    }

    /**
     * 获取租户的 problemSolvingOnServiceSessionResolved 配置
     * @param tenantId
     * @param callBack
     */
    public static void asyncProblemSolvingOnServiceSessionResolved(final String tenantId, final ValueCallBack<String> callBack) {
        // Reads the tenant option problemSolvingOnServiceSessionResolved; the reply text is passed
        // on unparsed.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tenantId == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "tenantid is null");
                        }
                        return;
                    }
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/options/problemSolvingOnServiceSessionResolved", urlRoot,tenantId);
                    EMLog.d(TAG, "asyncProblemSolvingOnServiceSessionResolved request url:" + remoteUrl);
                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(8 * 1000);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "response is null");
                        }
                        return;
                    }

                    final int status_code = httpResponse.getStatusCode();
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status_code:" + status_code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(-1, "error->" + e);
                    }
                }
            }
        });
    }

    /**
     * 获取会话的 evaluteSolveWord 配置
     * @param tenantId
     * @param serviceSessionId
     * @param callBack
     */
    public static void asyncEvalSolveWord(final String tenantId, final String serviceSessionId, final ValueCallBack<String> callBack) {
        // Reads the evaluteSolveWord option for one service session, with the session id unencoded
        // in the query.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tenantId == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "tenantid is null");
                        }
                        return;
                    }
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/options/evaluteSolveWord?serviceSessionId=%3$s", urlRoot,tenantId, serviceSessionId);
                    EMLog.d(TAG, "asyncProblemSolvingOnServiceSessionResolved request url:" + remoteUrl);
                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(8 * 1000);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "response is null");
                        }
                        return;
                    }

                    final int status_code = httpResponse.getStatusCode();
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status_code:" + status_code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(-1, "error->" + e);
                    }
                }
            }
        });
    }
    /**
     * 获取会话的 resolutionparams
     * @param tenantId
     * @param serviceSessionId
     * @param callBack
     */
    public static void asyncResolutionParams(final String tenantId, final String serviceSessionId, final ValueCallBack<String> callBack) {
        // Fetches resolution parameters for a service session with the visitor's credentials in
        // the query string. A null app key is reported with code 100, while every other failure
        // here uses -1.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tenantId == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "tenantid is null");
                        }
                        return;
                    }
                    String appKey = ChatClient.getInstance().appKey();
                    if(appKey == null) {
                        EMLog.e(TAG, "appkey is not set");
                        if (callBack != null) {
                            callBack.onError(100, "appkey is not set");
                        }
                        return;
                    }
                    // "org#app" gives org and app; a key without '#' throws and is caught as
                    // onError(-1).
                    String orgName = appKey.split("#")[0];
                    String appName = appKey.split("#")[1];
                    String currentUserName = ChatClient.getInstance().currentUserName();
                    String token = ChatClient.getInstance().accessToken();
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    // token is placed last among the query parameters, so cutting at the last
                    // "&token=" leaves the rest: ...&userName=u&token=t is logged as
                    // ...&userName=u.
                    String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/resolutionparams?serviceSessionId=%3$s&orgName=%4$s&appName=%5$s&userName=%6$s&token=%7$s",
                                                        urlRoot, tenantId, serviceSessionId, orgName, appName, currentUserName, token);
                    // the access token is left out of the log
                    EMLog.d(TAG, "asyncResolutionParams request url:" + remoteUrl.substring(0, remoteUrl.lastIndexOf("&token=")));
                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(8 * 1000);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "response is null");
                        }
                        return;
                    }

                    final int status_code = httpResponse.getStatusCode();
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status_code:" + status_code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(-1, "error->" + e);
                    }
                }
            }
        });
    }
    
    /**
     * 获取会话的 GreetingMsgEnquiryInvite 配置
     * @param tenantId
     * @param serviceSessionId
     * @param callBack
     */
    public static void asyncGreetingMsgEnquiryInvite(final String tenantId, final String serviceSessionId, final ValueCallBack<String> callBack) {
        // Reads the GreetingMsgEnquiryInvite option for one service session, with the session id
        // unencoded in the query.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tenantId == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "tenantid is null");
                        }
                        return;
                    }
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/options/GreetingMsgEnquiryInvite?serviceSessionId=%3$s", urlRoot,tenantId, serviceSessionId);
                    EMLog.d(TAG, "asyncProblemSolvingOnServiceSessionResolved request url:" + remoteUrl);
                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(8 * 1000);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "response is null");
                        }
                        return;
                    }

                    final int status_code = httpResponse.getStatusCode();
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status_code:" + status_code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(-1, "error->" + e);
                    }
                }
            }
        });
    }

    /**
     * 将所有消息标记为已读状态
     * @param tenantId
     * @param sessionId
     * @param callBack
     */
    public static void asyncMarkAllMessagesAsRead(final String tenantId, final String sessionId, final ValueCallBack<String> callBack) {
        // Marks every message of a service session as read by posting to its read endpoint with no
        // body and no credentials.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tenantId == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "tenantid is null");
                        }
                        return;
                    }
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/servicesessions/%3$s/read", urlRoot,tenantId, sessionId);
                    EMLog.d(TAG, "asyncMarkAllMessagesAsRead request url:" + remoteUrl);
                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(8 * 1000);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.post(remoteUrl);
                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "response is null");
                        }
                        return;
                    }

                    final int status_code = httpResponse.getStatusCode();
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status_code:" + status_code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(-1, "error->" + e);
                    }
                }
            }
        });
    }

    /**
     * 结束访客的会话
     * @param tenantId
     * @param visitorId
     * @param serviceSessionId
     * @param callBack
     */
    public static void asyncCecClose(final String tenantId, final String visitorId, final String serviceSessionId, final ValueCallBack<String> callBack) {
        // Stops a visitor's service session; the visitor and session ids go both into the path and
        // into the JSON body.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tenantId == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "tenantid is null");
                        }
                        return;
                    }
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("visitorId", visitorId);
                    jsonData.put("serviceSessionId", serviceSessionId);
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    String remoteUrl = String.format("%1$s/v1/webim/kefuim/tenants/%2$s/visitors/%3$s/servicesessions/%4$s/stop",
                            urlRoot, tenantId, visitorId, serviceSessionId);
                    EMLog.d(TAG, "asyncSubmitEvaluate request url:" + remoteUrl);
                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(8 * 1000);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.post(remoteUrl);
                    requestBuilder.header("Content-Type", "application/json");
                    requestBuilder.content(jsonData.toString().getBytes(), "application/json");

                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "response is null");
                        }
                        return;
                    }

                    final int status_code = httpResponse.getStatusCode();
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status_code:" + status_code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(-1, "error->" + e);
                    }
                }
            }
        });
    }

    /**
     * cec 关闭上报接口
     * @param tenantId
     * @param appKey
     * @param username
     * @param callBack
     */
    public static void asyncCecOfflineReport(final String tenantId, final String appKey, final String username, final ValueCallBack<String> callBack) {
        // Reports that the visitor closed the chat. The app key is URL-encoded with the
        // one-argument URLEncoder.encode, which uses the platform default charset, so "org#app"
        // becomes org%23app; username is inserted unencoded. A null appKey throws and reaches
        // onError(-1).
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tenantId == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "tenantid is null");
                        }
                        return;
                    }
                    String appKeyEncode = URLEncoder.encode(appKey);
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/visitors/closechat?techChannelInfo=%3$s&userName=%4$s", urlRoot, tenantId, appKeyEncode, username);
                    EMLog.d(TAG, "asyncCecOfflineReport request url:" + remoteUrl);
                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(8 * 1000);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.post(remoteUrl);
                    requestBuilder.header("Content-Type", "application/json");
                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "response is null");
                        }
                        return;
                    }

                    final int status_code = httpResponse.getStatusCode();
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status_code:" + status_code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(-1, "error->" + e);
                    }
                }
            }
        });
    }

    /**
     * VecOfflineReport 关闭上报接口
     * @param tenantId
     * @param appKey
     * @param username
     * @param callBack
     */
    public static void asyncVecOfflineReport(final String tenantId, final String appKey, final String username, final ValueCallBack<String> callBack) {
        // Video-session twin of asyncCecOfflineReport, posting to the kefurtc path with the user
        // name under the query key username instead of userName.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tenantId == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "tenantid is null");
                        }
                        return;
                    }
                    String appKeyEncode = URLEncoder.encode(appKey);
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    String remoteUrl = String.format("%1$s/v1/kefurtc/tenant/%2$s/visitors/closechat?techChannelInfo=%3$s&username=%4$s", urlRoot, tenantId, appKeyEncode, username);
                    EMLog.e(TAG, "asyncVecOfflineReport request url:" + remoteUrl);
                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(8 * 1000);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.post(remoteUrl);
                    requestBuilder.header("Content-Type", "application/json");
                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "response is null");
                        }
                        return;
                    }

                    final int status_code = httpResponse.getStatusCode();
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status_code:" + status_code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(-1, "error->" + e);
                    }
                }
            }
        });
    }

    /**
     * 上报SDK信息
     * @param tenantId
     * @param content
     * @return 上报成功返回true
     */
    static boolean reportSdk(final String tenantId , final String content) {
        // Posts content as JSON on the caller's thread and returns true only for a 2xx reply; a
        // null tenant, a null response, another status or any exception, a null content included,
        // gives false.
        boolean isTrue;
        try {
            if (tenantId == null) {
                isTrue = false;
                return isTrue;
            }
            String urlRoot = ChatClient.getInstance().kefuRestServer();
            String remoteUrl = String.format("%1$s/v1/appvc/tenants/%2$s/upload", urlRoot, tenantId);
            EMLog.e(TAG, "reportSdk request url:" + remoteUrl);
            HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
            httpClient.setConnectTimeout(8 * 1000);
            httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
            HttpRequestBuilder requestBuilder = httpClient.post(remoteUrl);
            requestBuilder.header("Content-Type", "application/json");
            requestBuilder.content(content.getBytes(), "application/json");

            HttpResponse httpResponse = requestBuilder.execute();
            if(httpResponse == null) {
                EMLog.e(TAG, "reportSdk error httpResponse is null.");
                isTrue = false;
                return isTrue;
            }

            final int status_code = httpResponse.getStatusCode();
            if (status_code >= 200 && status_code < 300) {
                StringBuffer buffer = new StringBuffer();
                httpResponse.read(buffer);
                String result = buffer.toString();
                EMLog.e(TAG, "reportSdk result:" + result);
                isTrue = true;
            } else {
                isTrue = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.e(TAG, "reportSdk error:" + e.getMessage());
            isTrue = false;
        }
        return isTrue;
    }

    /**
     * 获取租户的共享桌面配置
     * @param tenantId
     * @param callBack
     */
    public static void asyncGetSettingShareScreen(final String tenantId, final ValueCallBack<String> callBack) {
        // Reads the tenant's settingShareScreen option as raw text.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tenantId == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "tenantid is null");
                        }
                        return;
                    }
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/options/settingShareScreen", urlRoot,tenantId);
                    EMLog.d(TAG, "asyncGetSettingShareScreen request url:" + remoteUrl);
                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(8 * 1000);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "response is null");
                        }
                        return;
                    }

                    final int status_code = httpResponse.getStatusCode();
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status_code:" + status_code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(-1, "error->" + e);
                    }
                }
            }
        });
    }

    /**
     * 获取上报间隔时间
     * @param callBack
     */
    public static void asyncGetReportTimer(final ValueCallBack<String> callBack) {
        // Fetches the visitor keepalive heartbeat delay; the tenant segment of the path is fixed
        // at 0, and the raw reply goes to the callback.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/0/options/visitorKeepaliveHeartbeatDelay", urlRoot);
                    EMLog.d(TAG, "asyncGetReportTimer request url:" + remoteUrl);
                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(8 * 1000);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "response is null");
                        }
                        return;
                    }

                    final int status_code = httpResponse.getStatusCode();
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status_code:" + status_code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(-1, "error->" + e);
                    }
                }
            }
        });
    }

    /**
     * 获取上报间隔时间并保存到 ChatClient
     */
    static void asyncGetReportTimer() {
        // Same request without a callback: a 2xx reply is parsed by parseReportTimer into
        // ChatClient's report timer, while a null response, another status or an exception leaves
        // the timer as it was.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    ChatClient.getInstance().tenantId();
                    String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/0/options/visitorKeepaliveHeartbeatDelay", urlRoot);
                    EMLog.d(TAG, "asyncGetReportTimer request url:" + remoteUrl);
                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(8 * 1000);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        return;
                    }

                    final int status_code = httpResponse.getStatusCode();
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        parseReportTimer(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "parseReportTimer error = " + e.getMessage());
                }
            }
        });
    }

    /**
     * Expects {"status": "OK", "entities": [{"optionValue": n}, ...]} and sets ChatClient's report
     * timer to the first entity's optionValue, so {"status":"ok","entities":[{"optionValue":30}]}
     * sets 30. Any other status, missing or empty entities, or a missing optionValue leaves the
     * timer unchanged, and parse errors are caught here.
     */
    private static void parseReportTimer(String result) throws RuntimeException {
        Log.e(TAG, "parseReportTimer = " + result);
        try {
            JSONObject object = new JSONObject(result);
            if (object.has("status")) {
                String status = object.getString("status");
                if ("OK".equalsIgnoreCase(status)) {
                    if (object.has("entities")) {
                        JSONArray entities = object.getJSONArray("entities");
                        if (entities.length() > 0) {
                            JSONObject jsonObject = entities.getJSONObject(0);
                            long optionValue = jsonObject.getLong("optionValue");
                            ChatClient.getInstance().setReportTimer(optionValue);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getSettingShareScreen error = " + e.getMessage());
        }
    }

    /**
     * 获取 visitorLeave 离开事件上报开关
     * @param tenantId
     * @param callBack
     */
    public static void asyncGetEnableReport(final String tenantId, final ValueCallBack<Boolean> callBack) {
        // Resolves the visitorLeave report switch from the tenant's feature list. An empty tenant
        // id fails on the caller's thread; otherwise the callback runs on the pool thread of
        // asyncGetTenantIdFunctionIcons, whose errors are passed on with their own code.
        if (TextUtils.isEmpty(tenantId)) {
            EMLog.e(TAG, "init asyncGetTenantIdFunctionIcons tenantId is null.");
            if (callBack != null) {
                callBack.onError(-1, "tenantid is null");
            }
            return;
        }
        asyncGetTenantIdFunctionIcons(tenantId, new ValueCallBack<String>() {
            @Override
            public void onSuccess(String value) {
                try {
                    JSONObject object = new JSONObject(value);
                    if (object.has("status")) {
                        String status = object.getString("status");
                        // status is compared ignoring case, so OK and ok both pass.
                        if ("ok".equalsIgnoreCase(status)) {
                            if (object.has("entities")) {
                                JSONArray entities = object.getJSONArray("entities");
                                boolean isEnable = false;
                                // The first entry with grayName visitorLeave decides. A status of
                                // enable, in any case, gives true and any other status gives
                                // false, each stored in VecConfig; an entry without status gives
                                // false without touching VecConfig. With no such entry the result
                                // is false and VecConfig is left alone.
                                for (int i = 0; i < entities.length(); i++) {
                                    JSONObject jsonObject = entities.getJSONObject(i);
                                    if (jsonObject != null && jsonObject.has("grayName")) {
                                        String grayName = jsonObject.getString("grayName");
                                        if ("visitorLeave".equalsIgnoreCase(grayName)) {
                                            if (jsonObject.has("status")) {
                                                boolean isEnableReport = "enable".equalsIgnoreCase(jsonObject.getString("status"));
                                                VecConfig.newVecConfig().setEnableReport(isEnableReport);
                                                isEnable = isEnableReport;
                                            }
                                            break;
                                        }
                                    }
                                }
                                if (callBack != null) {
                                    callBack.onSuccess(isEnable);
                                }
                            } else {
                                if (callBack != null) {
                                    callBack.onError(-1, "entities is error.");
                                }
                            }
                        } else {
                            if (callBack != null) {
                                callBack.onError(-1, "status is no.");
                            }
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(-1, "status is error.");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(-1, e.getMessage());
                    }
                    EMLog.e(TAG, "asyncGetTenantIdFunctionIcons --> JSONException e = " + e.toString());
                }
            }

            @Override
            public void onError(int error, String errorMsg) {
                EMLog.e(TAG, "asyncGetTenantIdFunctionIcons --> error = " + error + ", errorMsg = " + errorMsg);
                if (callBack != null) {
                    callBack.onError(error, errorMsg);
                }
            }
        });
    }

    /**
     * 获取登录标识
     * @param userName
     * @param tenantId
     * @param callBack
     */
    static void asyncGetLoginFlag(final String userName, final String tenantId, final ValueCallBack<Boolean> callBack) {
        // Asks whether login is allowed for a user and tenant. The text username=U&tenantId=T, or
        // tenantId=T alone when userName is empty, is encrypted by AESUtils.aesEncrypt,
        // URL-encoded as UTF-8 and posted as the form field sign.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                BufferedReader reader = null;
                try {
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    String value = "";
                    if (!TextUtils.isEmpty(userName)) {
                        value += "username=" + userName + "&";
                    }
                    value += "tenantId=" + tenantId;
                    String encode = AESUtils.aesEncrypt(value);
                    encode = URLEncoder.encode(encode, "utf-8");
                    String url = String.format("%1$s/v1/kefurtc/app/checkBeforLogin", urlRoot);
                    EMLog.e(TAG, "asyncGetLoginFlag url = " + url);
                    EMLog.e(TAG, "asyncGetLoginFlag value = " + value);
                    URL mUrl = new URL(url);
                    // The connection is cast to HttpsURLConnection, so a server address starting
                    // with http: gives a plain HttpURLConnection, the cast throws, and the call
                    // ends in onError(-1).
                    HttpsURLConnection httpURLConnection = (HttpsURLConnection) mUrl.openConnection();
                    httpURLConnection.setConnectTimeout(8 * 1000);
                    httpURLConnection.setReadTimeout(8 * 1000);
                    httpURLConnection.setUseCaches(false);
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.connect();
                    OutputStream out = httpURLConnection.getOutputStream();
                    EMLog.e(TAG, "asyncGetLoginFlag sign = " + String.format("sign=%1$s", encode));
                    out.write(String.format("sign=%1$s", encode).getBytes("utf-8"));
                    out.flush();
                    out.close();
                    int responseCode = httpURLConnection.getResponseCode();
                    EMLog.e(TAG, "asyncGetLoginFlag responseCode = " + responseCode);
                    // Only 200 reads the body; other statuses go to onError with the status as
                    // code.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = httpURLConnection.getInputStream();
                        reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        StringBuilder response = new StringBuilder();
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        // Parsing and storing into VecConfig.value happen only when a callback is
                        // given; with none the body is read and dropped.
                        if (callBack != null) {
                            try {
                                JSONObject object = new JSONObject(response.toString());
                                VecConfig.value = object.toString();
                                EMLog.e(TAG, "asyncGetLoginFlag onSuccess = " + object);
                                Log.e(TAG, "asyncGetLoginFlag onSuccess = " + object);
                                if (object.has("status")) {
                                    String status = object.getString("status");
                                    // A status of ok, in any case, passes the boolean entity on;
                                    // another or missing status passes false, and an entity that
                                    // is not a boolean throws and reaches onError with the
                                    // response code.
                                    if ("ok".equalsIgnoreCase(status)) {
                                        callBack.onSuccess(object.getBoolean("entity"));
                                    } else {
                                        callBack.onSuccess(false);
                                    }
                                } else {
                                    callBack.onSuccess(false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                callBack.onError(responseCode, e.getMessage());
                            }
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError(responseCode, "responseCode = " + responseCode);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(-1, e.getMessage());
                    }
                    Log.e("ppppppppppp", "error = " + e.getMessage());
                } finally {
                    // The reader is closed in finally on every path where it was opened.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * 保存访客区域状态
     * @param visitorId
     * @param callBack
     */
    static void saveVisitorRegion(final String visitorId, final ValueCallBack<String> callBack) {
        // Saves the visitor's region with a GET to .../visitors/{visitorId}/saveVisitorRegion
        // carrying the org, app, user and token parameters; tenant and credentials are read from
        // ChatClient inside the task.
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String urlRoot = ChatClient.getInstance().kefuRestServer();
                    String tenantId = ChatClient.getInstance().tenantId();
                    String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/visitors/%3$s/saveVisitorRegion", urlRoot, tenantId, visitorId);
                    EMLog.e(TAG, "asyncGetReportTimer request url:" + remoteUrl);
                    Log.e("ppppppppppp", "saveVisitorRegion remoteUrl = " + remoteUrl);
                    String appkey = ChatClient.getInstance().appKey();
                    String token = ChatClient.getInstance().accessToken();
                    String currentUser = ChatClient.getInstance().currentUserName();

                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
                    assert appkey != null;
                    // "org#app" gives org and app; a null key or one without '#' throws and
                    // reaches onError(-1) with the exception message.
                    requestBuilder.param("orgName", appkey.split("#")[0]);
                    requestBuilder.param("appName", appkey.split("#")[1]);
                    requestBuilder.param("userName", currentUser);
                    requestBuilder.param("token", token);

                    HttpResponse httpResponse = requestBuilder.execute();
                    if (httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "httpResponse = null.");
                        }
                        return;
                    }
                    final int status_code = httpResponse.getStatusCode();
                    Log.e("ppppppppppp", "saveVisitorRegion = " + status_code);
                    if (status_code >= 200 && status_code < 300) {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        Log.e("ppppppppppp", "saveVisitorRegion result = " + result);
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    } else {
                        if (callBack != null) {
                            // Unlike most calls here, a non-2xx reply passes the real status code
                            // to onError.
                            callBack.onError(status_code, "status_code = " + status_code);
                        }
                    }
                } catch (Exception e) {
                    Log.e("ppppppppppp", "saveVisitorRegion error = " + e.getMessage());
                    e.printStackTrace();
                    if (callBack != null) {
                        callBack.onError(-1, e.getMessage());
                    }
                    Log.e(TAG, "saveVisitorRegion error = " + e.getMessage());
                }
            }
        });
    }

}
