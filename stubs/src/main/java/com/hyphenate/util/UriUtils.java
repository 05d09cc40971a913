package com.hyphenate.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the vendor IM SDK's Uri helpers: file paths and file/content Uris.
 */
public class UriUtils {

    /** A file Uri (or a plain path) names an existing file; a content Uri can be opened. */
    public static boolean isFileExistByUri(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        try (InputStream in = open(context, uri)) {
            return in != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** A Uri for a Uri text or a plain path; null for an empty text. */
    public static Uri getLocalUriFromString(String s) {
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        Uri uri = Uri.parse(s);
        return uri.getScheme() == null ? Uri.fromFile(new File(s)) : uri;
    }

    /** The path of an existing local file named by a path or file Uri, else null. */
    public static String getFilePath(Context context, String s) {
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        String path = filePath(Uri.parse(s));
        return path != null && new File(path).isFile() ? path : null;
    }

    /** Opens a file Uri or path directly, any other Uri through the content resolver. */
    static InputStream open(Context context, Uri uri) throws IOException {
        String path = filePath(uri);
        return path != null ? new FileInputStream(path) : context.getContentResolver().openInputStream(uri);
    }

    static String filePath(Uri uri) {
        return uri.getScheme() == null || "file".equals(uri.getScheme()) ? uri.getPath() : null;
    }
}
