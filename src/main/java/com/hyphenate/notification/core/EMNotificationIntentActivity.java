/*
 * Handles a notification Intent, reading an event type, a task id and an optional parcelled
 * message from its extras. Event type 0 passes the message to onNotifyMessageArrived. Event type 1
 * reports a CLICK push action through the push manager and, if a message exists, hands it to
 * onNotificationClick, which builds and starts an Intent chosen by the message's open type. Both
 * callbacks are public so subclasses can override them, and the activity finishes once handling is
 * done.
 */
package com.hyphenate.notification.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMPushManager;
import com.hyphenate.notification.EMNotificationMessage;
import com.hyphenate.util.EMLog;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * An Activity to receive notification Intents
 */
public class EMNotificationIntentActivity extends AppCompatActivity {

    private static final String TAG = "em_notification";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        try {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }

            // A missing event_type defaults to 0, so an Intent carrying only a message is treated
            // as an arrival, not a click.
            int eventType = bundle.getInt("event_type", 0);
            String taskId = bundle.getString("task_id", "");
            EMNotificationMessage message = null;
            boolean containsMessage = bundle.containsKey("message");
            if (containsMessage) {
                try {
                    // A value of another Parcelable type under "message" throws here; the catch
                    // calls finish but onCreate keeps running with message still null.
                    message = bundle.getParcelable("message");
                } catch (ClassCastException e) {
                    EMLog.e(TAG, "Failed to cast EMNotificationMessage the Parcelable: " + e.getMessage());
                    finish();
                }
            }

            // received notification
            if (eventType == 0) {
                // The message can be null here, either because there was no "message" key or
                // because the cast failed, so overriders must allow for null.
                onNotifyMessageArrived(this, message);
            }

            // clicked notification
            if (eventType == 1) {
                try{
                    // Builds a payload such as {"report":{"task_id":"t1"},"provider":"EASEMOB"};
                    // with the default empty task id, the "report" object is left out.
                    JSONObject pushObject = new JSONObject();
                    if (!(taskId == null || taskId.isEmpty())) {
                        JSONObject report = new JSONObject();
                        report.put("task_id", taskId);
                        pushObject.put("report", report);
                    }
                    pushObject.put("provider", "EASEMOB");
                    // The report is asynchronous and its callback only logs, so the click handling
                    // below neither waits for it nor depends on its outcome.
                    EMClient.getInstance().pushManager().reportPushAction(pushObject,
                            EMPushManager.EMPushAction.CLICK, new EMCallBack(){
                        @Override
                        public void onSuccess() {
                            EMLog.d(TAG, "report success");

                        }

                        @Override
                        public void onError(int code, String error) {
                            EMLog.d(TAG, "report failed: " + code + " : " + error);

                        }

                        @Override
                        public void onProgress(int progress, String status) {

                        }
                    });

                    // onNotificationClick dereferences the message straight away, so it is called
                    // only when a message exists.
                    if (message != null) {
                        onNotificationClick(this, message);
                    }

                }catch (Exception e){
                    EMLog.d(TAG, e.getMessage());

                }

            }
        } catch (Exception e) {
            EMLog.d(TAG, e.getMessage());

        }
        // the screen shows nothing of its own: it closes once the notification is handled
        finish();
    }

    /**
     * Callback method for subclasses to overwrite when received message
     */
    public void onNotifyMessageArrived(Context context, EMNotificationMessage message) {
        EMLog.d(TAG, "onNotifyMessageArrived");
    }

    /**
     * Callback method for subclasses to overwrite when message was clicked
     */
    public void onNotificationClick(Context context, EMNotificationMessage message) {
        EMLog.d(TAG, "onNotificationClick openType:" + message.getOpenType());
        Intent intent = null;

        try {
            // Open type 1 opens a web URL, type 2 opens an action or an activity, and any other
            // value opens the app's launcher activity.
            switch (message.getOpenType()) {
                case 1:
                    // Only http: or https: URLs are accepted; any other scheme leaves intent null,
                    // so nothing is started.
                    if (!TextUtils.isEmpty(message.getOpenUrl()) && (message.getOpenUrl().startsWith("http:") || message.getOpenUrl().startsWith("https:"))) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.getOpenUrl()));
                    }
                    break;
                case 2:
                    if (!TextUtils.isEmpty(message.getOpenAction())) {
                        if (message.getOpenAction().contains("://")){
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.getOpenAction()));

                        }else {
                            intent = new Intent(message.getOpenAction());
                        }

                    } else if (!TextUtils.isEmpty(message.getOpenActivity())) {
                        // The activity class name is used only when no action is given.
                        intent = new Intent();
                        intent.setComponent(new ComponentName(context, message.getOpenActivity()));
                    }

                    break;
                default:
                    // open the launcher activity
                    intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    break;
            }

            // Each key of the extras JSON string becomes a string extra on the Intent. Malformed
            // JSON throws, and the catch below then skips the launch.
            if (!TextUtils.isEmpty(message.getExtras()) && intent != null) {
                JSONObject jsonObj = new JSONObject(message.getExtras());
                for (Iterator iterator = jsonObj.keys(); iterator.hasNext(); ) {
                    String key = (String) iterator.next();
                    intent.putExtra(key, jsonObj.getString(key));
                }
            }

            if (intent != null) {
                // NEW_TASK together with CLEAR_TOP brings the target to the front and removes the
                // activities stacked above an existing instance of it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
            }
            finish();
        } catch (Exception e) {
            // Any failure is logged and this activity still closes, so it never stays on screen.
            EMLog.d(TAG, "onNotificationClick:" + e.getMessage());
            finish();
        }
    }
}
