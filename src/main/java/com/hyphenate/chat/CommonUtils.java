package com.hyphenate.chat;

import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * File helpers.
 */
public class CommonUtils {

    /** The MIME type of the file, from its extension; "application/octet-stream" when unknown. */
    public static String getMIMEType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        return type == null ? "application/octet-stream" : type;
    }
}
