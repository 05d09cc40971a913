/*
 * Runs every send and download as a task on one cached thread pool, while received batches arrive
 * from the caller's thread and are split into chat and CMD lists before each listener gets them. A
 * send first uploads a local attachment that has no remote URL, then posts the message and takes
 * the message time from the server's reply. Any failure that is not a HyphenateException is
 * reported with code 1, and a failed download deletes the partly written file.
 */
package com.hyphenate.chat;

import android.net.Uri;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.EMLog;
import com.hyphenate.util.UriUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the vendor IM SDK's chat manager: sends messages through the stand-in IM server
 * (uploading a local attachment first) and reports SUCCESS/FAIL through each message's status
 * callback; hands received messages to the listeners; downloads files over HTTP. It keeps no
 * local conversations (the helpdesk store keeps them).
 */
public class EMChatManager {
    private static final String TAG = "EMChatManager";
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    EMChatManager() {
    }

    public void addMessageListener(EMMessageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Sends on a background thread; 201 when not logged in, else the server's code and text. */
    public void sendMessage(final EMMessage message) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = EMClient.getInstance().getAccessToken();
                    if (token == null) {
                        throw new HyphenateException(201, "not logged in");
                    }
                    if (message.body instanceof EMFileMessageBody) {
                        upload((EMFileMessageBody) message.body, token);
                    }
                    JSONObject reply = ImHttp.call("POST", "/im/messages", token, message.toJson());
                    message.setMsgTime(reply.getLong("time"));
                    if (message.statusCallback != null) {
                        message.statusCallback.onSuccess();
                    }
                } catch (Exception e) {
                    int code = e instanceof HyphenateException ? ((HyphenateException) e).getErrorCode() : 1;
                    EMLog.e(TAG, "send " + message.getMsgId() + " failed: " + code + " " + e.getMessage());
                    if (message.statusCallback != null) {
                        message.statusCallback.onError(code, e.getMessage());
                    }
                }
            }
        });
    }

    /** Puts a local attachment that has no remote URL yet on the server. */
    private void upload(EMFileMessageBody body, String token) throws Exception {
        if (body.remoteUrl != null && !body.remoteUrl.isEmpty() || body.localUrl == null) {
            return;
        }
        Uri uri = UriUtils.getLocalUriFromString(body.localUrl);
        byte[] data;
        try (InputStream in = "content".equals(uri.getScheme())
                ? EMClient.getInstance().getContext().getContentResolver().openInputStream(uri)
                : new FileInputStream(uri.getPath())) {
            data = in.readAllBytes();
        }
        String name = body.fileName != null ? body.fileName : uri.getLastPathSegment();
        JSONObject reply = ImHttp.call("POST", "/im/files?name=" + URLEncoder.encode(name, "UTF-8"), token, data,
                "application/octet-stream");
        body.remoteUrl = reply.getString("url");
        if (body instanceof EMImageMessageBody && ((EMImageMessageBody) body).getThumbnailUrl() == null) {
            ((EMImageMessageBody) body).setThumbnailUrl(body.remoteUrl);
        }
    }

    /** Called on the polling thread with one batch; CMD messages go to onCmdMessageReceived. */
    void received(List<EMMessage> messages) {
        List<EMMessage> chat = new ArrayList<>();
        List<EMMessage> cmd = new ArrayList<>();
        for (EMMessage message : messages) {
            (message.getType() == EMMessage.Type.CMD ? cmd : chat).add(message);
        }
        for (EMMessageListener listener : listeners) {
            if (!chat.isEmpty()) {
                listener.onMessageReceived(chat);
            }
            if (!cmd.isEmpty()) {
                listener.onCmdMessageReceived(cmd);
            }
        }
    }

    /** Nothing to drop: this stand-in keeps no local conversations. */
    public void deleteConversation(String username, boolean deleteMessages) {
    }

    /** Downloads a URL into a file on a background thread, telling progress in percent. */
    public void downloadFile(final String remoteUrl, final String localPath, final Map<String, String> headers,
                             final EMCallBack callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(localPath);
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(remoteUrl).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(30000);
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    int status = connection.getResponseCode();
                    if (status / 100 != 2) {
                        connection.disconnect();
                        callback.onError(status, "download failed: HTTP " + status);
                        return;
                    }
                    long total = connection.getContentLengthLong();
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (total > 0) {
                                callback.onProgress((int) (done * 100 / total), null);
                            }
                        }
                    }
                    callback.onSuccess();
                } catch (IOException e) {
                    file.delete();
                    callback.onError(ImHttp.NETWORK, "download failed: " + e);
                }
            }
        });
    }
}
