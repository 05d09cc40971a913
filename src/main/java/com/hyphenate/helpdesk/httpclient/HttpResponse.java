package com.hyphenate.helpdesk.httpclient;

import java.nio.charset.StandardCharsets;

/**
 * Status code and body of a finished request.
 */
public class HttpResponse {
    private final int statusCode;
    private final byte[] body;

    HttpResponse(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** Appends the body, read as UTF-8, to out. */
    public void read(StringBuffer out) {
        out.append(new String(body, StandardCharsets.UTF_8));
    }
}
