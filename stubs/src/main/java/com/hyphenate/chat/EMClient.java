package com.hyphenate.chat;

import android.content.Context;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.EMLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the vendor IM SDK's client: accounts, login and logout against the stand-in IM
 * server (its address is a setting, {@link #init}), and, while logged in, a polling thread that
 * takes the user's inbox and hands it to the chat manager's message listeners. A failed poll tells
 * the connection listeners of a disconnection (2), the next good poll of the connection; a login
 * elsewhere gives 206, a removed user 207.
 */
public class EMClient {
    private static final String TAG = "EMClient";
    /** How long the server holds a poll with an empty inbox, and the pause after a failed poll. */
    static final int POLL_WAIT_MS = 1000;
    static final int RETRY_MS = 500;

    private static final EMClient instance = new EMClient();

    private Context context;
    volatile String serverUrl;
    private final EMChatManager chatManager = new EMChatManager();
    private final EMPushManager pushManager = new EMPushManager();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private String currentUser;
    private String token;
    /** Counts logins and logouts; a polling thread runs while its login is the latest. */
    private int generation;

    public static EMClient getInstance() {
        return instance;
    }

    /** Sets the app context and the IM server's base URL (scheme://host:port). */
    public void init(Context context, String imServerUrl) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.serverUrl = imServerUrl;
    }

    public Context getContext() {
        return context;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMPushManager pushManager() {
        return pushManager;
    }

    /** Registers a user (blocking); 203 when the name is taken. */
    public void createAccount(String username, String password) throws HyphenateException {
        try {
            ImHttp.call("POST", "/im/users", null, new JSONObject().put("username", username).put("password", password));
        } catch (JSONException e) {
            throw new HyphenateException(1, e.getMessage());
        }
    }

    /** Logs in on its own thread; 202 for a wrong name or password, 102 for an empty name. */
    public void login(final String username, final String password, final EMCallBack callback) {
        new Thread("EMClient-login") {
            @Override
            public void run() {
                try {
                    JSONObject reply = ImHttp.call("POST", "/im/token", null,
                            new JSONObject().put("username", username).put("password", password));
                    String newToken = reply.getString("access_token");
                    final int current;
                    synchronized (EMClient.this) {
                        current = ++generation;
                        currentUser = username;
                        token = newToken;
                    }
                    new Thread("EMClient-poll") {
                        @Override
                        public void run() {
                            poll(current, newToken);
                        }
                    }.start();
                    for (EMConnectionListener listener : connectionListeners) {
                        listener.onConnected();
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } catch (HyphenateException e) {
                    if (callback != null) {
                        callback.onError(e.getErrorCode(), e.getMessage());
                    }
                } catch (JSONException e) {
                    if (callback != null) {
                        callback.onError(ImHttp.SERVER_NOT_ANSWERING, e.getMessage());
                    }
                }
            }
        }.start();
    }

    public synchronized boolean isLoggedInBefore() {
        return token != null;
    }

    public synchronized String getCurrentUser() {
        return currentUser;
    }

    public synchronized String getAccessToken() {
        return token;
    }

    /**
     * Logs out (blocking) and stops polling; 0 on success. When the server can't be told, only a
     * logout that unbinds the device token fails (with the error code) and stays logged in.
     */
    public int logout(boolean unbindToken) {
        String oldToken = getAccessToken();
        if (oldToken != null) {
            try {
                ImHttp.call("DELETE", "/im/token", oldToken, null);
            } catch (HyphenateException e) {
                if (unbindToken) {
                    return e.getErrorCode();
                }
            }
        }
        synchronized (this) {
            generation++;
            token = null;
            currentUser = null;
        }
        return 0;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    private synchronized boolean isCurrent(int login) {
        return generation == login;
    }

    /** Ends the login if it is still the latest; true when it was. */
    private synchronized boolean end(int login) {
        if (generation != login) {
            return false;
        }
        generation++;
        token = null;
        currentUser = null;
        return true;
    }

    private void poll(int login, String pollToken) {
        boolean connected = true;
        while (isCurrent(login)) {
            try {
                JSONObject reply = ImHttp.call("GET", "/im/messages?wait=" + POLL_WAIT_MS, pollToken, null);
                if (!isCurrent(login)) {
                    break;
                }
                if (!connected) {
                    connected = true;
                    for (EMConnectionListener listener : connectionListeners) {
                        listener.onConnected();
                    }
                }
                JSONArray messages = reply.getJSONArray("messages");
                List<EMMessage> received = new ArrayList<>();
                for (int i = 0; i < messages.length(); i++) {
                    received.add(EMMessage.fromJson(messages.getJSONObject(i)));
                }
                chatManager.received(received);
            } catch (HyphenateException e) {
                int code = e.getErrorCode();
                if (code == 201 || code == 206 || code == 207) {
                    if (end(login) && code != 201) {
                        for (EMConnectionListener listener : connectionListeners) {
                            listener.onDisconnected(code);
                        }
                    }
                    return;
                }
                if (connected && isCurrent(login)) {
                    connected = false;
                    for (EMConnectionListener listener : connectionListeners) {
                        listener.onDisconnected(ImHttp.NETWORK);
                    }
                }
                try {
                    Thread.sleep(RETRY_MS);
                } catch (InterruptedException ie) {
                    return;
                }
            } catch (RuntimeException | JSONException e) {
                EMLog.e(TAG, "poll: " + e);
            }
        }
    }
}
