package com.hyphenate.chat;

import android.text.TextUtils;

import com.hyphenate.helpdesk.callback.ValueCallBack;
import com.hyphenate.helpdesk.httpclient.HttpClient;
import com.hyphenate.helpdesk.httpclient.HttpRequestBuilder;
import com.hyphenate.helpdesk.httpclient.HttpResponse;
import com.hyphenate.util.EMLog;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarketingHttpClient {
    private static final String TAG = "MarketingHttpClient";
    /**
     * In milliseconds, so 20*1000 is 20 seconds. Not final: a change affects every client created
     * afterwards.
     */
    public static int DEFAULT_CONNECTION_TIMEOUT = 20*1000;
    public static int DEFAULT_READ_TIMEOUT = 20*1000;
    /**
     * One pool of 10 threads is shared by every request in this class. The marketing status
     * senders submit their own task here as well, so each asyncOpened, asyncDelivered or
     * asyncReplied send uses two pool tasks.
     */
    private static ExecutorService sendThreadPool = Executors.newFixedThreadPool(10);
    /**
     * Guards the visitor-id lookup and the remote fetch that fills it.
     */
    private static final Object lock = new Object();
    /**
     * Set by getLastestSession when a session with an id is found for a conversation.
     */
    public static String currentConversationId;
    /**
     * Static-only class; creating an instance always throws.
     */
    private MarketingHttpClient() {
        throw new IllegalAccessError("not support constructor new object");
    }

    /**
     * Builds the "delivered" URL for the task; an empty tenant id fails through the callback
     * before any request.
     */
    private static void sendMarketingDelivered(final String marketingTaskId, final String toUser,final ValueCallBack<String> callBack) {
        String tenantId = ChatClient.getInstance().tenantId();
        if(TextUtils.isEmpty(tenantId)) {
            if (callBack != null) {
                callBack.onError(-1, "tenantid isnot nullable");
            }
            return;
        }

        String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/marketing-tasks/%3$s/delivered",
                ChatClient.getInstance().kefuRestServer(),tenantId,marketingTaskId);
        sendMarketingStatusChanged(remoteUrl, toUser, callBack);
    }

    private static void sendMarketingOpened(final String marketingTaskId, final String toUser,final ValueCallBack<String> callBack) {
        String tenantId = ChatClient.getInstance().tenantId();
        if(TextUtils.isEmpty(tenantId)) {
            if (callBack != null) {
                callBack.onError(-1, "tenantid isnot nullable");
            }
            return;
        }
        String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/marketing-tasks/%3$s/opened",
                ChatClient.getInstance().kefuRestServer(), tenantId,marketingTaskId);
        sendMarketingStatusChanged(remoteUrl, toUser, callBack);
    }

    private static void sendMarketingReplied(final String marketingTaskId, final String toUser,final ValueCallBack<String> callBack) {
        String tenantId = ChatClient.getInstance().tenantId();
        if(TextUtils.isEmpty(tenantId)) {
            if (callBack != null) {
                callBack.onError(-1, "tenantid isnot nullable");
            }
            return;
        }

        String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/marketing-tasks/%3$s/replied",
                ChatClient.getInstance().kefuRestServer(), tenantId, marketingTaskId);
        sendMarketingStatusChanged(remoteUrl, toUser, callBack);
    }

    /**
     * Login is checked on the caller's thread; everything after runs on the pool, so callbacks are
     * invoked on a pool thread, not the caller's.
     */
    private static void sendMarketingStatusChanged(final String remoteUrl, final String toUser,final ValueCallBack<String> callBack) {
        if(!ChatClient.getInstance().isLoggedInBefore()) {
            if (callBack != null) {
                callBack.onError(-1,"please login first");
            }
            return;
        }

        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String visitorId;
                    // The shared lock makes the local lookup and the remote fetch one step, so
                    // concurrent tasks for a user wait for the first fetch instead of each calling
                    // the server; getVisitorIdFromRemote stores the id it receives.
                    synchronized (lock) {
                        visitorId = KefuDBManager.getInstance().getVisitorUserId(toUser);
                        if(TextUtils.isEmpty(visitorId)){
                            visitorId = getVisitorIdFromRemote(toUser);
                        }
                    }

                    if(TextUtils.isEmpty(visitorId)){
                        if (callBack != null) {
                            callBack.onError(-1, "visitorid is null");
                        }
                        return;
                    }

                    String currentUser = ChatClient.getInstance().currentUserName();
                    String token = ChatClient.getInstance().accessToken();
                    String appkey = ChatClient.getInstance().appKey();

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("visitor_id", visitorId);
                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    httpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
                    httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);

                    HttpRequestBuilder requestBuilder = httpClient.put(remoteUrl);
                    // Java assertions run only when enabled; with them off, a null app key reaches
                    // split and the NullPointerException goes to the catch block.
                    assert appkey != null;
                    // The app key is split as "org#app", so "org#app" gives orgName "org" and
                    // appName "app". A key without '#' makes index 1 throw, and the catch below
                    // reports it through onError.
                    requestBuilder.param("orgName", appkey.split("#")[0]);
                    requestBuilder.param("appName", appkey.split("#")[1]);
                    requestBuilder.param("userName", currentUser);
                    requestBuilder.param("token", token);
                    requestBuilder.content(jsonObject.toString().getBytes(), "application/json");
                    HttpResponse httpResponse = requestBuilder.execute();
                    assert httpResponse != null;
                    int status_code = httpResponse.getStatusCode();
                    EMLog.d(TAG ,"marketing status_code:" +status_code);
                    // Any 2xx counts as success; the body is passed to onSuccess as raw text.
                    if (status_code < 200 || status_code >= 300) {
                        if (callBack != null) {
                            callBack.onError(-1, "send marketing status fail");
                        }
                    } else {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    }
                } catch (Exception e) {
                    if (callBack != null) {
                        callBack.onError(-1, "error:" + e.getMessage());
                    }
                }
            }

        });
    }

    /**
     * Returns "" on every failure (not logged in, no tenant, null response, non-2xx, no "entity",
     * bad JSON), so callers test with TextUtils.isEmpty rather than for null. Only a successful
     * fetch writes the visitor id to KefuDBManager.
     */
    private synchronized static String getVisitorIdFromRemote(final String toUser){
        if(!ChatClient.getInstance().isLoggedInBefore()) {
            EMLog.e(TAG, "get visitor but not login");
            return "";
        }

        String tenantId = ChatClient.getInstance().tenantId();
        if (TextUtils.isEmpty(tenantId)) {
            return "";
        }


        try {
            String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/visitors",
                    ChatClient.getInstance().kefuRestServer(),tenantId);
            String appkey = ChatClient.getInstance().appKey();
            String token = ChatClient.getInstance().accessToken();
            String currentUser = ChatClient.getInstance().currentUserName();
            // The channel key is the app key, '#', then the user, e.g. "org#app" and "user1" give
            // "org#app#user1".
            String techChannelinfo = appkey + "#" + toUser;

            HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
            httpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
            HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
            assert appkey != null;
            requestBuilder.param("orgName",appkey.split("#")[0]);
            requestBuilder.param("appName", appkey.split("#")[1]);
            requestBuilder.param("userName", currentUser);
            requestBuilder.param("token", token);
            requestBuilder.param("techChannelInfo", techChannelinfo);
            HttpResponse httpResponse = requestBuilder.execute();
            if(httpResponse == null){
                return "";
            }

            int status_code = httpResponse.getStatusCode();
            EMLog.d(TAG ,"getVisitorIdFromRemote status_code:" +status_code);
            if(status_code < 200 || status_code >= 300){
            }else{
                StringBuffer buffer = new StringBuffer();
                httpResponse.read(buffer);

                String result = buffer.toString();
                JSONObject resultJson = new JSONObject(result);

                // A reply without "entity" counts as no visitor; an entity without "userId" throws
                // and ends in the catch, which also returns "".
                if(!resultJson.has("entity")){
                    return "";
                }
                JSONObject entitiesJson = resultJson.getJSONObject("entity");
                String userId = entitiesJson.getString("userId");
                KefuDBManager.getInstance().saveVisitorInfo(toUser,userId);
                return userId;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return "";
    }
    /**
     * Returns the agent's input_state_tips through the callback; optString yields "" when the
     * field is missing, while a missing "entity" throws and reaches onError.
     */
    static void asyncGetAgentState(final ConversationInfo info, final ValueCallBack<String> callBack){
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
                    requestBuilder.param("tenantId", ChatClient.getInstance().tenantId());
                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null){
                        if (callBack != null) {
                            callBack.onError(-1, "error: response is null");
                        }
                        return;
                    }
                    int status_code = httpResponse.getStatusCode();
                    EMLog.d(TAG,"asyncGetAgentState status_code:" + status_code);
                    if (status_code < 200 || status_code >= 300) {
                    } else {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        String result = buffer.toString();
                        final JSONObject resultJson = new JSONObject(result);
                        JSONObject entitiesJson = resultJson.getJSONObject("entity");
                        final String input_state_tips = entitiesJson.optString("input_state_tips");
                        if (callBack != null) {
                            callBack.onSuccess(input_state_tips);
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
    /**
     * Uses the Authorization header instead of the orgName/appName/userName/token params used
     * elsewhere, and sets no timeouts of its own.
     */
    static void postMessagePredict(final String content,
                                   final ConversationInfo info,
                                   final ValueCallBack<String> callback){
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if(!ChatClient.getInstance().isLoggedInBefore()) {
                    if (callback != null) {
                        callback.onError(-1, "no login");
                    }
                    return;
                }

                String tenantId = ChatClient.getInstance().tenantId();
                if(TextUtils.isEmpty(tenantId)) {
                    if (callback != null) {
                        callback.onError(-1, "tenantId is null");
                    }
                    return;
                }

                try{
                    String remoteUrl = String.format("%1$s/v1/webimplugin/servicesessions/%2$s/messagePredict",
                            ChatClient.getInstance().kefuRestServer(), info.session_id );

                    HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
                    HttpRequestBuilder requestBuilder = httpClient.post(remoteUrl);

                    requestBuilder.header("Authorization", "Easemob IM " + ChatClient.getInstance().accessToken());
                    requestBuilder.header("Content-Type", "application/json");

                    JSONObject postContent = new JSONObject();
                    postContent.put("visitor_user_id", info.visitor_id);
                    postContent.put("content", content);
                    // Milliseconds since the epoch.
                    postContent.put("timestamp", System.currentTimeMillis());
                    requestBuilder.content(postContent.toString().getBytes(), "application/json");

                    HttpResponse httpResponse = requestBuilder.execute();
                    assert httpResponse != null;
                    int statusCode = httpResponse.getStatusCode();
                    // Only 200 counts as success here; any other code, other 2xx included, goes to
                    // onError with the code in the message.
                    if(statusCode == 200){
                        StringBuffer sb = new StringBuffer();
                        httpResponse.read(sb);
                        if (callback != null) {
                            callback.onSuccess(sb.toString());
                        }
                    }else{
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
    /**
     * Sends only tenantId, queueId and serviceSessionId, without the user token params.
     */
    static void asyncGetWaitCount(final ConversationInfo info, final ValueCallBack<String> callBack) {
        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String remoteUrl = String.format("%1$s/v1/visitors/waitings/data",
                            ChatClient.getInstance().kefuRestServer());
                    String tenantId = ChatClient.getInstance().tenantId();
                    // Only null is rejected here; an empty tenant id still goes into the request.
                    if(tenantId == null){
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
                    // The skill group id is sent as its decimal text, e.g. 42 becomes "42".
                    requestBuilder.param("queueId", String.valueOf(info.skill_group_id));
                    requestBuilder.param("serviceSessionId", info.session_id);
                    HttpResponse httpResponse = requestBuilder.execute();
                    if(httpResponse == null) {
                        if (callBack != null) {
                            callBack.onError(-1, "response is null");
                        }
                        return;
                    }
                    int status_code = httpResponse.getStatusCode();
                    EMLog.d(TAG,"asyncGetWaitCount status_code:" + status_code);
                    if (status_code < 200 || status_code >= 300) {
                    } else {
                        StringBuffer buffer = new StringBuffer();
                        httpResponse.read(buffer);
                        final String result = buffer.toString();
                        if (callBack != null) {
                            callBack.onSuccess(result);
                        }
                    }
                } catch (Exception ignored) {
                    if (callBack != null) {
                        callBack.onError(-1, "error->" + ignored);
                    }
                }
            }
        });
    }


    /**
     * Blocks the calling thread for the visitor lookup and the request. Returns the first entity
     * whose type is "SYSTEM" and attaches it to the conversation; returns null when none is found
     * or on any failure.
     */
    public synchronized static OfficialAccount getSystemOfficialAccount(final String conversationId){
        // A conversation id may carry a "#|" suffix; the user name is the part before it, e.g.
        // "abc#|x" gives "abc".
        String toUser = conversationId;
        if(toUser.contains("#|")){
            toUser = toUser.substring(0,toUser.indexOf("#|"));
        }
        String visitorId;
        synchronized (lock) {
            visitorId = KefuDBManager.getInstance().getVisitorUserId(conversationId);
            if (TextUtils.isEmpty(visitorId)) {
                visitorId = getVisitorIdFromRemote(toUser);
            }
        }
        if(TextUtils.isEmpty(visitorId)){
            return null;
        }

        try{
            String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/visitors/%3$s/official-accounts",
                    ChatClient.getInstance().kefuRestServer(),ChatClient.getInstance().tenantId(),visitorId);
            String appkey = ChatClient.getInstance().appKey();
            String token = ChatClient.getInstance().accessToken();
            String currentUser = ChatClient.getInstance().currentUserName();

            HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
            httpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
            HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
            assert appkey != null;
            requestBuilder.param("orgName",appkey.split("#")[0]);
            requestBuilder.param("appName", appkey.split("#")[1]);
            requestBuilder.param("userName", currentUser);
            requestBuilder.param("token", token);
            HttpResponse httpResponse = requestBuilder.execute();
            if(httpResponse == null){
                return null;
            }
            int status_code = httpResponse.getStatusCode();
            EMLog.d(TAG,"getSystemOfficialAccount status_code:" + status_code);
            if(status_code < 200 || status_code >= 300){
            }else{
                StringBuffer buffer = new StringBuffer();
                httpResponse.read(buffer);
                String result = buffer.toString();
                final JSONObject resultJson = new JSONObject(result);
                if(resultJson.has("entities") && !resultJson.isNull("entities")){
                    JSONArray entitiesJson = resultJson.getJSONArray("entities");
                    for(int j = 0 ; j < entitiesJson.length() ; j ++){
                        JSONObject itemJson = entitiesJson.getJSONObject(j);
                        // getString throws when "type" or "official_account_id" is absent, and the
                        // catch then makes the whole call return null.
                        String type = itemJson.getString("type");
                        if(type != null && type.equals("SYSTEM")){
                            OfficialAccount officialAccount = new OfficialAccount();
                            officialAccount.setId(itemJson.getString("official_account_id"));
                            if(itemJson.has("img")){
                                officialAccount.setImg(itemJson.getString("img"));
                            }

                            if(itemJson.has("name")){
                                officialAccount.setName(itemJson.getString("name"));
                            }
                            officialAccount.setType("SYSTEM");
                            ChatClient.getInstance().chatManager().getConversation(conversationId).setOfficialAccount(officialAccount);
                            return officialAccount;
                        }
                    }
                }
            }
        }catch (Exception ignored){
            ignored.printStackTrace();
        }

        return null;
    }

    /**
     * Blocks the calling thread. Each field of the entity is optional; returns null when the reply
     * has no "entity" or the request fails.
     */
    static synchronized ConversationInfo getLastestSession(final String officialAccountId, final String conversationId){
        String toUser = conversationId;
        if(toUser.contains("#|")){
            toUser = toUser.substring(0,toUser.indexOf("#|"));
        }
        String visitorId;
        synchronized (lock) {
            visitorId = KefuDBManager.getInstance().getVisitorUserId(conversationId);
            if (TextUtils.isEmpty(visitorId)) {
                visitorId = getVisitorIdFromRemote(toUser);
            }
        }
        if(TextUtils.isEmpty(visitorId)){
            return null;
        }

        try{

            String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/visitors/%3$s/official-accounts/%4$s/latest-session",
                    ChatClient.getInstance().kefuRestServer(),
                    ChatClient.getInstance().tenantId(),visitorId,officialAccountId);

            String appkey = ChatClient.getInstance().appKey();
            String token = ChatClient.getInstance().accessToken();
            String currentUser = ChatClient.getInstance().currentUserName();

            HttpClient httpClient = new HttpClient(EMClient.getInstance().getContext());
            httpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            httpClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
            HttpRequestBuilder requestBuilder = httpClient.get(remoteUrl);
            assert appkey != null;
            requestBuilder.param("orgName",appkey.split("#")[0]);
            requestBuilder.param("appName", appkey.split("#")[1]);
            requestBuilder.param("userName", currentUser);
            requestBuilder.param("token", token);
            HttpResponse httpResponse = requestBuilder.execute();
            if(httpResponse == null){
                return null;
            }
            int status_code = httpResponse.getStatusCode();
            EMLog.d(TAG,"getLastestSession status_code:" + status_code);
            if(status_code < 200 || status_code >= 300){
            }else{
                StringBuffer buffer = new StringBuffer();
                httpResponse.read(buffer);
                String result = buffer.toString();
                final JSONObject resultJson = new JSONObject(result);
                if(resultJson.has("entity") && !resultJson.isNull("entity")){
                    JSONObject entitiesJson = resultJson.getJSONObject("entity");
                    ConversationInfo info = new ConversationInfo();
                    if(entitiesJson.has("session_id")){
                        info.session_id = entitiesJson.getString("session_id");
                    }
                    if(entitiesJson.has("visitor_id")){
                        info.visitor_id = entitiesJson.getString("visitor_id");
                    }
                    if(entitiesJson.has("skill_group_id")){
                        info.skill_group_id = entitiesJson.getLong("skill_group_id");
                    }
                    if(entitiesJson.has("state")){
                        info.state = entitiesJson.getString("state");
                    }
                    // The session is attached to the conversation and remembered as current only
                    // when it has an id, yet the info is returned either way.
                    if(info.session_id != null) {
                     ChatClient.getInstance().chatManager()
                             .getConversation(conversationId).setConversationInfo(info);
                        MarketingHttpClient.currentConversationId = conversationId;
                    }
                    return info;
                }
            }
        }catch (Exception ignored){
            ignored.printStackTrace();
        }
        return null;
    }

    /**
     * Tenant id, user name and app key are checked on the caller's thread, so those errors reach
     * the callback before anything is queued.
     */
    static void existsCurrentSession(final String conversationId, final ValueCallBack<String> callback){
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
                String visitorId;
                synchronized (lock) {
                    visitorId = KefuDBManager.getInstance().getVisitorUserId(conversationId);
                    if (TextUtils.isEmpty(visitorId)) {
                        // The visitor lookup here uses the full conversation id, without stripping
                        // a "#|" suffix.
                        visitorId = getVisitorIdFromRemote(conversationId);
                    }
                }

                if(TextUtils.isEmpty(visitorId)){
                    if (callback != null) {
                        callback.onError(-1, "visitorId is null");
                    }
                    return;
                }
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
                if (status_code < 200 || status_code >= 300) {
                    if (callback != null) {
                        callback.onError(-1, "asyncGetInviteEvaluation from server fail");
                    }
                } else {
                    StringBuffer buffer = new StringBuffer();
                    httpResponse.read(buffer);
                    String result = buffer.toString();
                    EMLog.d(TAG,"existsCurrentSession result:" + result);
                    final JSONObject resultJson = new JSONObject(result);
                    // The callback runs only when the reply has a non-null "status".
                    if (resultJson.has("status") && !resultJson.isNull("status")) {
                        if (callback != null) {
                            String status = resultJson.getString("status");
                            if("OK".equalsIgnoreCase(status)){
                                callback.onSuccess(result);
                            }else{
                                // Code -2 marks a reply whose status is not "OK", keeping it apart
                                // from the -1 used for request and parsing failures.
                                callback.onError(-2,"is not exists session");
                            }
                        }
                    }
                }
              } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(-1, e.getMessage());
                    }
                }

            }
        });

    }

    /**
     * Does nothing for an empty id or when no delivered marketing ids are stored for it.
     */
    static void asyncOpened(final String conversationId){
        if(TextUtils.isEmpty(conversationId)){
            return;
        }
        String toUser = conversationId;
        if(toUser.contains("#|")){
            toUser = toUser.substring(0,toUser.indexOf("#|"));
        }
        final String tempToUser = toUser;
        List<String> marketingIds = KefuDBManager.getInstance().
                getMarketingIdsByConversationId(conversationId,"delivered");
        if(marketingIds == null || marketingIds.isEmpty()){
            return;
        }

        // Local rows move from delivered to opened before any request is sent, so a repeat call
        // finds no delivered ids and sends nothing twice; a failed send is kept only through the
        // queued request below.
        KefuDBManager.getInstance().updateMarketingInfoStatusByConversationId
                (conversationId,"delivered","opened");
        // Each marketing id gets its own task, so the sends run concurrently and their order is
        // not kept.
        for(final String marketingId : marketingIds) {
            sendThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    sendMarketingOpened(marketingId, tempToUser, new ValueCallBack<String>() {
                        @Override
                        public void onSuccess(String value) {

                        }

                        @Override
                        public void onError(int error, String errorMsg) {
                            // Rebuilds the same URL sendMarketingOpened uses, so asyncRequest can
                            // replay it later through sendMarketingStatusChanged with the stored
                            // user as params.
                            String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/marketing-tasks/%3$s/opened",
                                    ChatClient.getInstance().kefuRestServer(), ChatClient.getInstance().tenantId(), marketingId);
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

    /**
     * The delivered row is stored before the request, so asyncOpened can find it even when the
     * send fails.
     */
    static void asyncDelivered(final String taskId,final String conversationId){
        if(TextUtils.isEmpty(taskId) || TextUtils.isEmpty(conversationId)){
            return;
        }

        // Stored under the full conversation id; the request below uses the name without the "#|"
        // suffix.
        KefuDBManager.getInstance().addMarketingInfo(taskId,conversationId,"delivered");
        String toUser = conversationId;
        if(toUser.contains("#|")){
            toUser = toUser.substring(0,toUser.indexOf("#|"));
        }
        final String tempToUser = toUser;

        sendThreadPool.execute(new Runnable() {
            @Override
            public void run() {

                sendMarketingDelivered(taskId, tempToUser, new ValueCallBack<String>() {
                    @Override
                    public void onSuccess(String value) {

                    }

                    @Override
                    public void onError(int error, String errorMsg) {
                        // On failure the same URL is queued for asyncRequest to replay.
                        String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/marketing-tasks/%3$s/delivered",
                                ChatClient.getInstance().kefuRestServer(),ChatClient.getInstance().tenantId(),taskId);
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

    /**
     * The opened rows are deleted before sending, which ends local tracking of these ids; a failed
     * send survives only as a queued request.
     */
    static void asyncReplied(final String conversationId){
        if(TextUtils.isEmpty(conversationId)){
            return;
        }
        String toUser = conversationId;
        if(toUser.contains("#|")){
            toUser = toUser.substring(0,toUser.indexOf("#|"));
        }
        final String tempToUser = toUser;
        List<String> marketingIds = KefuDBManager.getInstance().
                getMarketingIdsByConversationId(conversationId,"opened");
        if(marketingIds == null || marketingIds.isEmpty()){
            return;
        }
        KefuDBManager.getInstance().deleteMarketingInfoByConversationId
                (conversationId,"opened");
        for(final String marketingId : marketingIds) {
            sendThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    sendMarketingReplied(marketingId, tempToUser, new ValueCallBack<String>() {
                        @Override
                        public void onSuccess(String value) {

                        }

                        @Override
                        public void onError(int error, String errorMsg) {
                            // On failure the same URL is queued for asyncRequest to replay.
                            String remoteUrl = String.format("%1$s/v1/webimplugin/tenants/%2$s/marketing-tasks/%3$s/replied",
                                    ChatClient.getInstance().kefuRestServer(), ChatClient.getInstance().tenantId(), marketingId);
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

    /**
     * Replays requests queued under the "marketing" key. An entry is deleted only on success; a
     * failure leaves it in place for the next call, and nothing is queued again. Any exception
     * here is swallowed.
     */
    static void asyncRequest(){
        try {
            List<RequestInfo> requestInfos = KefuDBManager.getInstance().getRequestInfoByKey("marketing");
            if(requestInfos == null || requestInfos.isEmpty()){
                return;
            }
            for(final RequestInfo info : requestInfos) {
                // Each replay checks login on this thread; when not logged in it fails at once and
                // the entry stays queued.
                sendMarketingStatusChanged(info.url, info.params, new ValueCallBack<String>() {
                    @Override
                    public void onSuccess(String value) {
                        KefuDBManager.getInstance().deleteRequestInfoById(info.id);
                    }

                    @Override
                    public void onError(int error, String errorMsg) {

                    }
                });
            }
        }catch (Exception ignored){}
    }
}
