package com.hyphenate.helpdesk.model;

import org.json.JSONObject;

/**
 * Factory of message content objects.
 */
public class ContentFactory {

    /** A visitor card holding the given fields (none when null). */
    public static VisitorInfo createVisitorInfo(JSONObject content) {
        return new VisitorInfo(content == null ? new JSONObject() : content);
    }
}
