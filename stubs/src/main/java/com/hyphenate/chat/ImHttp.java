package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Part of the vendor IM SDK stand-in: one HTTP call to the stand-in IM server (standin.ImService).
 * Failures become the IM error codes: 2 network, 303 server not answering (time-out or a 5xx),
 * else the code the server gives.
 */
final class ImHttp {
    static final int NETWORK = 2;
    static final int SERVER_NOT_ANSWERING = 303;

    private ImHttp() {
    }

    static JSONObject call(String method, String path, String token, JSONObject json) throws HyphenateException {
        return call(method, path, token, json == null ? null : json.toString().getBytes(StandardCharsets.UTF_8),
                "application/json");
    }

    static JSONObject call(String method, String path, String token, byte[] body, String contentType)
            throws HyphenateException {
        String base = EMClient.getInstance().serverUrl;
        if (base == null) {
            throw new HyphenateException(NETWORK, "IM server address not set");
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method);
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            String text;
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JSONObject reply = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
            if (status >= 500) {
                throw new HyphenateException(SERVER_NOT_ANSWERING, reply.optString("error", "HTTP " + status));
            }
            if (status >= 400) {
                throw new HyphenateException(reply.optInt("code", status), reply.optString("error", "HTTP " + status));
            }
            return reply;
        } catch (SocketTimeoutException e) {
            throw new HyphenateException(SERVER_NOT_ANSWERING, "server not answering: " + e.getMessage());
        } catch (IOException e) {
            throw new HyphenateException(NETWORK, "network error: " + e);
        } catch (org.json.JSONException e) {
            throw new HyphenateException(SERVER_NOT_ANSWERING, "bad reply: " + e.getMessage());
        }
    }
}
