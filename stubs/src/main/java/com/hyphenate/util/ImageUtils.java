package com.hyphenate.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the vendor IM SDK's image helpers: an image larger than {@link #MAX_SIDE} pixels on
 * a side is scaled down with BitmapFactory into a JPEG in the cache directory.
 */
public class ImageUtils {
    static final int MAX_SIDE = 1280;

    /** The path of a scaled copy, or the path itself when the image needs no scaling. */
    public static String getScaledImage(Context context, String path) {
        return scale(context, Uri.fromFile(new File(path)), path);
    }

    /** As {@link #getScaledImage}, for a Uri text (or path); gives the text itself when unscaled. */
    public static String getScaledImageByUri(Context context, String uri) {
        return scale(context, UriUtils.getLocalUriFromString(uri), uri);
    }

    public static long getFileLength(Context context, String uri) {
        Uri u = UriUtils.getLocalUriFromString(uri);
        if (u == null) {
            return 0;
        }
        try (InputStream in = UriUtils.open(context, u)) {
            return in.transferTo(OutputStream.nullOutputStream());
        } catch (Exception e) {
            EMLog.e("ImageUtils", "getFileLength: " + e);
            return 0;
        }
    }

    /** The image's bounds (outWidth/outHeight), decoded without the pixels. */
    public static BitmapFactory.Options getBitmapOptions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /** The display name of a content Uri, else the last segment of the path. */
    public static String getFilename(Context context, String uri) {
        Uri u = UriUtils.getLocalUriFromString(uri);
        if (u == null) {
            return null;
        }
        if ("content".equals(u.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(u, new String[]{OpenableColumns.DISPLAY_NAME},
                    null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                EMLog.e("ImageUtils", "getFilename: " + e);
            }
        }
        return u.getLastPathSegment();
    }

    private static String scale(Context context, Uri uri, String unscaled) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = UriUtils.open(context, uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int side = Math.max(options.outWidth, options.outHeight);
            if (side <= MAX_SIDE) {
                return unscaled;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (side / options.inSampleSize > MAX_SIDE * 2) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            try (InputStream in = UriUtils.open(context, uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            float factor = (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight());
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * factor),
                    Math.round(bitmap.getHeight() * factor), true);
            File out = new File(context.getCacheDir(), "scaled_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                scaled.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            }
            return out.getPath();
        } catch (Exception e) {
            EMLog.e("ImageUtils", "scale " + unscaled + ": " + e);
            return unscaled;
        }
    }
}
