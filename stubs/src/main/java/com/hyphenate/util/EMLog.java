package com.hyphenate.util;

import android.util.Log;

/**
 * Stand-in for the vendor IM SDK's logger: writes to android.util.Log.
 */
public class EMLog {
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
