package com.hyphenate.helpdesk.util;

import com.hyphenate.util.EMLog;

/**
 * The SDK's logger for the helpdesk classes; writes through EMLog.
 */
public class Log {

    public static void d(String tag, String msg) {
        EMLog.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        EMLog.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        EMLog.e(tag, msg);
    }
}
