package com.hyphenate.chat;

import android.content.Context;
import android.net.Uri;

import com.hyphenate.EMConnectionListener;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.helpdesk.callback.Callback;
import com.hyphenate.util.EMLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's entry point: its settings, the visitor's account (register, login, logout), the
 * connection listeners and the managers. Start it once, before anything else:
 * <pre>
 * ChatClient.Options options = new ChatClient.Options()
 *         .setAppKey("org#app")                        // the IM app key
 *         .setTenantId("12345")                        // the customer-service tenant
 *         .setKefuServerAddress("https://kefu.example") // customer-service REST server, no trailing /
 *         .setImServerUrl("https://im.example")        // IM server
 *         .setMediaServerUrl("https://media.example")  // media server (optional)
 *         .setAesKey("0123456789abcdef");              // key of the signed login check
 * ChatClient.getInstance().init(context, options);
 * </pre>
 * A visitor counts as logged in from a successful login until logout, also across restarts.
 */
public class ChatClient {
    private static final String TAG = "ChatClient";
    private static final String SDK_VERSION = "1.0.0";
    private static final ChatClient instance = new ChatClient();

    /** Set by the host when the server also acks video-session messages over IM. */
    public boolean hasSecondChannel;

    private Context context;
    private Options options = new Options();
    private volatile long reportTimer = 60;
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final EMConnectionListener imConnectionListener = new EMConnectionListener() {
        @Override
        public void onConnected() {
            for (ConnectionListener listener : connectionListeners) {
                listener.onConnected();
            }
        }

        @Override
        public void onDisconnected(int errorCode) {
            for (ConnectionListener listener : connectionListeners) {
                listener.onDisconnected(errorCode);
            }
        }
    };

    /** The SDK's settings. */
    public static class Options {
        private String appKey;
        private String tenantId;
        private String kefuServerAddress;
        private String imServerUrl;
        private String mediaServerUrl;
        private String aesKey;

        public Options setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Options setTenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        public Options setKefuServerAddress(String kefuServerAddress) {
            this.kefuServerAddress = kefuServerAddress;
            return this;
        }

        public Options setImServerUrl(String imServerUrl) {
            this.imServerUrl = imServerUrl;
            return this;
        }

        public Options setMediaServerUrl(String mediaServerUrl) {
            this.mediaServerUrl = mediaServerUrl;
            return this;
        }

        public Options setAesKey(String aesKey) {
            this.aesKey = aesKey;
            return this;
        }
    }

    /** The IM connection: 206 logged in elsewhere, 207 user removed, 2 network. */
    public interface ConnectionListener {
        void onConnected();

        void onDisconnected(int errorCode);
    }

    public static ChatClient getInstance() {
        return instance;
    }

    /** Starts the SDK with the app's context and the settings. */
    public synchronized void init(Context context, Options options) {
        this.context = context.getApplicationContext();
        this.options = options;
        EMClient.getInstance().init(this.context, options.imServerUrl);
        EMClient.getInstance().removeConnectionListener(imConnectionListener);
        EMClient.getInstance().addConnectionListener(imConnectionListener);
        ChatManager.getInstance();
        if (options.mediaServerUrl != null) {
            callManager().setSpecificServerUrl(options.mediaServerUrl, Uri.parse(options.mediaServerUrl).getHost());
        }
    }

    public Context getContext() {
        return context;
    }

    public String appKey() {
        return options.appKey;
    }

    public String tenantId() {
        return options.tenantId;
    }

    /** scheme://host[:port] of the customer-service REST server. */
    public String kefuRestServer() {
        String url = options.kefuServerAddress;
        return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public String aesKey() {
        return options.aesKey;
    }

    public String sdkVersion() {
        return SDK_VERSION;
    }

    public String currentUserName() {
        return context == null ? null : PreferenceUtil.getInstance().getUsername();
    }

    public boolean isLoggedInBefore() {
        String user = currentUserName();
        return user != null && !user.isEmpty();
    }

    /** The token of the visitor's last login. */
    public String accessToken() {
        return PreferenceUtil.getInstance().getToken();
    }

    /** The token of the current IM connection. */
    public String imAccessToken() {
        return EMClient.getInstance().getAccessToken();
    }

    /** The visitor keep-alive interval in seconds (the tenant's option). */
    long reportTimer() {
        return reportTimer;
    }

    void setReportTimer(long optionValue) {
        reportTimer = optionValue;
    }

    public void addConnectionListener(ConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /** Creates the visitor's account; error 203 when the name is taken. */
    public void register(final String user, final String pwd, final Callback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    EMClient.getInstance().createAccount(user, pwd);
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } catch (HyphenateException e) {
                    if (callback != null) {
                        callback.onError(e.getErrorCode(), e.getMessage());
                    }
                }
            }
        }.start();
    }

    /** Logs the visitor in; a success then reports the SDK once for the user, in the background. */
    public void login(String user, String pwd, final Callback callback) {
        chatManager().login(user, pwd, new Callback() {
            @Override
            public void onSuccess() {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            SdkReport.getSdkReport().loginReport();
                        } catch (Exception e) {
                            EMLog.e(TAG, "sdk report: " + e);
                        }
                    }
                }.start();
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int code, String error) {
                if (callback != null) {
                    callback.onError(code, error);
                }
            }

            @Override
            public void onProgress(int progress, String status) {
                if (callback != null) {
                    callback.onProgress(progress, status);
                }
            }
        });
    }

    /** Logs the visitor out at once; the IM logout runs in the background and ends in the callback. */
    public void logout(boolean unbindToken, Callback callback) {
        PreferenceUtil.getInstance().setUsernameAndPassword(null, null);
        chatManager().logout(unbindToken, callback);
    }

    public ChatManager chatManager() {
        return ChatManager.getInstance();
    }

    public CallManager callManager() {
        return CallManager.getInstance();
    }

    public VecChatManager vecChatManager() {
        return VecChatManager.getInstance();
    }
}
