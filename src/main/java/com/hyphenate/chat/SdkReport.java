/*
 * Reports device and SDK details for the logged-in user to a marketing endpoint, at most once per
 * user name, by storing a success flag in preferences that later logins check first. loginReport
 * makes one attempt on the calling thread, and if it fails, queues a background task that waits
 * and retries up to twice more. Before each retry the task confirms the client is still logged in.
 * getContent builds the JSON payload that every attempt sends, and getSdkReport hands out the
 * single shared instance.
 */
package com.hyphenate.chat;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.hyphenate.helpdesk.util.Log;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

class SdkReport {

    private static SdkReport sSdkReport;
    /**
     * Runs the background retry tasks; two threads let retries from repeated logins proceed side
     * by side.
     */
    private final ExecutorService mSendThreadPool;
    /**
     * Written by loginReport on the caller thread and read by the retry task on a pool thread,
     * hence volatile.
     */
    private volatile String mUserName;
    private static final String TAG="SdkReport";
    /**
     * Pause in milliseconds before each retry, so a failed report is tried again after 2 s and
     * then after 4 s in total.
     */
    private static final int sTime = 2000;

    private SdkReport () {
        mSendThreadPool = Executors.newFixedThreadPool(2);
    }

    /**
     * Lazily builds the instance, re-checking under the class lock so two threads racing on the
     * first call still create only one.
     */
    public static SdkReport getSdkReport() {
        if (sSdkReport == null) {
            synchronized (SdkReport.class) {
                if (sSdkReport == null) {
                    sSdkReport = new SdkReport();
                }
            }
        }
        return sSdkReport;

    }
    /**
     * Throws if the first synchronous attempt or payload building throws; failures inside the
     * retry task are only logged.
     */
    void loginReport() throws Exception{
        mUserName = PreferenceUtil.getInstance().getUsername();
        // A true flag means this user was already reported, so nothing is sent.
        boolean sdkReport = PreferenceUtil.getInstance().getSdkReport(mUserName);
        if (sdkReport) {
            return;
        }
        final String tenantId =  ChatClient.getInstance().tenantId();
        final String content = getContent();
        boolean isOK = MarketingHttpClient.reportSdk(tenantId, content);
        if (isOK) {
            PreferenceUtil.getInstance().setSdkReport(mUserName, isOK);
            return;
        }

        // The retries run off the caller's thread, because each one sleeps and makes a network
        // call.
        if (mSendThreadPool != null) {
            mSendThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        //判断是否已登录过
                        // 未登录 不上报sdk
                        if (!ChatClient.getInstance().isLoggedInBefore()) {
                            com.hyphenate.helpdesk.util.Log.e(TAG, "loginReport isLoggedInBefore = false");
                            return;
                        }
                        final String userName = mUserName;

                        // Skips the retries if another attempt recorded success while this task
                        // waited in the queue.
                        boolean sdkReport = PreferenceUtil.getInstance().getSdkReport(mUserName);
                        if (sdkReport) {
                            return;
                        }
                        //前面第一次上报失败 等待一段时间 在进行重试一次
                        SystemClock.sleep(sTime);
                        if (!ChatClient.getInstance().isLoggedInBefore()) {
                            com.hyphenate.helpdesk.util.Log.e(TAG, "loginReport isLoggedInBefore = false");
                            return;
                        }
                        String tenantId = ChatClient.getInstance().tenantId();
                        // Tenant and payload are rebuilt for the second attempt, and the third
                        // attempt reuses them.
                        String content = getContent();
                        boolean isOK = MarketingHttpClient.reportSdk(tenantId, content);
                        com.hyphenate.helpdesk.util.Log.e(TAG, "loginReport setSdkReport 2 mame = " + userName+"，isOK = " + isOK);
                        if (isOK) {
                            PreferenceUtil.getInstance().setSdkReport(userName, isOK);
                            return;
                        }
                        // 再重试一次
                        SystemClock.sleep(sTime);
                        if (!ChatClient.getInstance().isLoggedInBefore()) {
                            com.hyphenate.helpdesk.util.Log.e(TAG, "loginReport isLoggedInBefore = false");
                            return;
                        }
                        isOK = MarketingHttpClient.reportSdk(tenantId, content);
                        com.hyphenate.helpdesk.util.Log.e(TAG, "loginReport setSdkReport 3 mame = " + userName +"，isOK = " + isOK);
                        if (isOK) {
                            PreferenceUtil.getInstance().setSdkReport(userName, isOK);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        com.hyphenate.helpdesk.util.Log.e(TAG, "loginReport setSdkReport error = " + e.getMessage());
                    }
                }
            });
        }

    }

    /**
     * Returns an empty string when no user name is stored, and still sends that as the report
     * body.
     */
    public String getContent() throws Exception {
        String username = PreferenceUtil.getInstance().getUsername();
        if (TextUtils.isEmpty(username)) {
            com.hyphenate.helpdesk.util.Log.e(TAG, "SdkReport getContent username = null.");
            return  "";
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sys_version", Build.VERSION.SDK_INT);
        if (ChatClient.getInstance().getContext() != null) {
            jsonObject.put("packageName", ChatClient.getInstance().getContext().getPackageName());
        }
        jsonObject.put("platform_id", 10);
        if (ChatClient.getInstance() != null) {
            jsonObject.put("sdk_versions", ChatClient.getInstance().sdkVersion());
        }
        // Milliseconds since device boot, not wall-clock time.
        jsonObject.put("timestamp", SystemClock.elapsedRealtime());

        if (PreferenceUtil.getInstance() != null) {
            // The device id is the stored report UUID, else the SDK's unique id, else a fresh
            // random UUID. Only the random UUID is saved back, so later payloads reuse it.
            String uniqueId = PreferenceUtil.getInstance().getSdkReportUUid();
            if (TextUtils.isEmpty(uniqueId)) {
                uniqueId = PreferenceUtil.getInstance().getUniqueId();
                if (TextUtils.isEmpty(uniqueId)) {
                    uniqueId = UUID.randomUUID().toString();
                    PreferenceUtil.getInstance().setSdkReportUUid(uniqueId);
                }
            }
            jsonObject.put("platform_uuid", uniqueId);
        }
        jsonObject.put("equipment", Build.MODEL);
        jsonObject.put("visitorUserName", username);
        jsonObject.put("appKey", ChatClient.getInstance().appKey());
        com.hyphenate.helpdesk.util.Log.e(TAG, "content = " + jsonObject);

        return jsonObject.toString();
    }

}
