package com.hyphenate.helpdesk.util;

/**
 * HTML entity decoding.
 */
public class HtmlUtil {

    /** Decodes &amp;lt; &amp;gt; and &amp;amp;, leaving quote entities as they are. */
    public static String htmlspecialchars_decode_END_NOQUOTES(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
