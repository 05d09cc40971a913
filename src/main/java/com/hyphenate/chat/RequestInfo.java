package com.hyphenate.chat;

/**
 * A queued HTTP request to retry.
 */
public class RequestInfo {
    public String id;
    public String key;
    public String url;
    public String params;
}
