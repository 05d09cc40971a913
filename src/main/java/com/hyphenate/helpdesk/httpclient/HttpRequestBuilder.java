/*
 * Builds and runs one HTTP request over HttpURLConnection. param, header, content and to only
 * collect state; execute opens toString's URL, applies the client's timeouts and the headers,
 * writes any body, then streams a 2xx reply into the target file or reads the whole reply into
 * memory. The connection is disconnected whenever execute returns or throws.
 */
package com.hyphenate.helpdesk.httpclient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request: query parameters (on every method), headers, a body, and an optional file the body
 * of a successful reply is written to.
 */
public class HttpRequestBuilder {
    private final HttpClient client;
    private final String method;
    private final String url;
    private final StringBuilder query = new StringBuilder();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private byte[] content;
    private File target;
    private ProgressListener progressListener;

    HttpRequestBuilder(HttpClient client, String method, String url) {
        this.client = client;
        this.method = method;
        this.url = url;
    }

    /**
     * Names and values are URL-encoded as UTF-8 and joined by "&"; a null value gives an empty
     * one, so param("q", "a b") then param("n", null) yields "q=a+b&n=".
     */
    public HttpRequestBuilder param(String name, String value) {
        try {
            query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8"))
                    .append('=').append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public HttpRequestBuilder header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /**
     * Also sets Content-Type; whichever of this and header("Content-Type", ...) runs last wins.
     */
    public HttpRequestBuilder content(byte[] body, String contentType) {
        content = body;
        headers.put("Content-Type", contentType);
        return this;
    }

    public HttpRequestBuilder to(File file) {
        return to(file, null);
    }

    public HttpRequestBuilder to(File file, ProgressListener listener) {
        target = file;
        progressListener = listener;
        return this;
    }

    public HttpResponse execute() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(toString()).openConnection();
        try {
            conn.setConnectTimeout(client.connectTimeout);
            conn.setReadTimeout(client.readTimeout);
            conn.setRequestMethod(method);
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            if (content != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(content);
                }
            }
            int status = conn.getResponseCode();
            // Statuses from 400 up are read from the error stream, which can be null when there is
            // no body, hence the check below.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            // Only 2xx replies go to the file and return an empty body; other statuses fall
            // through so their body stays in memory.
            if (target != null && status / 100 == 2) {
                try (OutputStream out = new FileOutputStream(target)) {
                    copy(in, out, conn.getContentLengthLong());
                }
                return new HttpResponse(status, new byte[0]);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                copy(in, out, -1);
            }
            return new HttpResponse(status, out.toByteArray());
        } finally {
            conn.disconnect();
        }
    }

    private void copy(InputStream in, OutputStream out, long length) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                if (progressListener != null && length > 0) {
                    // Percent of the reported length, e.g. 8192 of 16384 bytes gives 50; with an
                    // unknown length (-1) nothing is reported.
                    progressListener.loadProgress(done * 100 / length);
                }
            }
        } finally {
            in.close();
        }
    }

    /** The URL with its query. */
    @Override
    public String toString() {
        // The query joins with "&" when the URL already holds "?": "/p?x=1" plus "q=a" becomes
        // "/p?x=1&q=a".
        return query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
    }
}
