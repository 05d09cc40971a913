/*
 * Holds connect and read timeouts and hands out one request builder per HTTP method; each builder
 * reads the timeouts when it executes.
 */
package com.hyphenate.helpdesk.httpclient;

import android.content.Context;

/**
 * A small HTTP client: timeouts, then one request builder per method.
 */
public class HttpClient {
    /**
     * In milliseconds: 20 s to connect and 60 s to read, unless changed before execute.
     */
    int connectTimeout = 20 * 1000;
    int readTimeout = 60 * 1000;

    public HttpClient(Context context) {
    }

    public void setConnectTimeout(int ms) {
        connectTimeout = ms;
    }

    public void setReadTimeout(int ms) {
        readTimeout = ms;
    }

    public HttpRequestBuilder get(String url) {
        return new HttpRequestBuilder(this, "GET", url);
    }

    public HttpRequestBuilder post(String url) {
        return new HttpRequestBuilder(this, "POST", url);
    }

    public HttpRequestBuilder put(String url) {
        return new HttpRequestBuilder(this, "PUT", url);
    }
}
