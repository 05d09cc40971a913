/*
 * Reads and writes the SDK's settings in one private SharedPreferences file, fetched afresh from
 * ChatClient's context on each call, so ChatClient must have a context before any method here
 * runs. Writes use apply(), which updates memory at once and saves to disk in the background.
 */
package com.hyphenate.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * The SDK's stored settings: the last visitor's name, password and token, the per-user "SDK
 * reported" flag, the report id and the device id. Kept in the SharedPreferences of ChatClient's
 * context.
 */
class PreferenceUtil {
    private static final PreferenceUtil instance = new PreferenceUtil();
    private static final String NAME = "kefu_sdk";

    static PreferenceUtil getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return ChatClient.getInstance().getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    String getUsername() {
        return prefs().getString("username", null);
    }

    String getPassword() {
        return prefs().getString("password", null);
    }

    void setUsernameAndPassword(String username, String password) {
        prefs().edit().putString("username", username).putString("password", password).apply();
    }

    String getToken() {
        return prefs().getString("token", null);
    }

    void setToken(String token) {
        prefs().edit().putString("token", token).apply();
    }

    /**
     * The flag is kept per user under "sdk_report_" plus the name, so user "v1" uses key
     * "sdk_report_v1"; a user never set reads false.
     */
    boolean getSdkReport(String user) {
        return prefs().getBoolean("sdk_report_" + user, false);
    }

    void setSdkReport(String user, boolean reported) {
        prefs().edit().putBoolean("sdk_report_" + user, reported).apply();
    }

    String getSdkReportUUid() {
        return prefs().getString("sdk_report_uuid", null);
    }

    void setSdkReportUUid(String uuid) {
        prefs().edit().putString("sdk_report_uuid", uuid).apply();
    }

    /** The device's Android id. */
    String getUniqueId() {
        // Read from the system on each call, not kept in these preferences.
        return Settings.Secure.getString(ChatClient.getInstance().getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
