/*
 * Runs the visitor side of a video call and reports the outcome to the host app. onCreate reads
 * the service number, extension JSON, credentials and call parameters from the intent, then starts
 * a chain: log in (registering first if needed), check for an existing session, and otherwise send
 * a video invite and wait. A handler on a background HandlerThread is the hub for this work. A
 * successful invite schedules the tip and timeout runnables and the connecting animation. The
 * incoming-call broadcast posts MSG_CALL_ANSWER, and every hang-up path ends in MSG_CALL_END,
 * which finishes the activity, while results go out as local broadcasts carrying a
 * CallClient.CallCode.
 */
package com.hyphenate.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.hyphenate.CallClient;
import com.hyphenate.chat.AudioUtils;
import com.hyphenate.chat.CallManager;
import com.hyphenate.chat.CallOption;
import com.hyphenate.chat.CallSurfaceView;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.ChatManager;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.MediaStream;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.floatwindow.FloatWindowManager;
import com.hyphenate.helpdesk.callback.Callback;
import com.hyphenate.helpdesk.callback.ValueCallBack;
import com.hyphenate.helpdesk.model.ContentFactory;
import com.hyphenate.helpdesk.model.VisitorInfo;
import com.hyphenate.helpdesk.util.Log;
import com.hyphenate.listener.NoDoubleClickListener;
import com.hyphenate.util.EMLog;
import com.hyphenate.utils.NetworkUtils;
import com.hyphenate.utils.StaticToastUtil;
import com.hyphenate.widget.MyChronometer;
import com.quaveren.mediamanager.EMediaEntities;
import com.quaveren.sdk.VideoView;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The call manager reports stream add, remove and update, call end and media notices through this
 * delegate. initListeners registers it and onDestroy removes it.
 */
public class CallActivity extends FragmentActivity implements CallManager.CallManagerDelegate {
    private static final String TAG = "CallActivity";
    private FrameLayout largePreviewContainer;
    private FrameLayout smallPreviewContainer;
    private View btnSwitchCamera;
    private View btnHangup;
    private View llConnContainer;
    private View llSwitchCameraContainer;
    private MyChronometer mChronometer;
    private TextView tvHangup;
    /**
     * Created the first time the incoming-call broadcast arrives. A null value means it was never
     * registered, and onDestroy checks that before unregistering.
     */
    private HeadsetReceiver headsetReceiver = null;
    /**
     * Registered in onCreate at priority 1000 for the call manager's incoming-call broadcast
     * action, and unregistered in onDestroy.
     */
    private InternalCallReceiver callReceiver = new InternalCallReceiver();
    private String toChatUsername;
    /**
     * Parsed from the "extension" extra. It stays null when the extra is missing or is not valid
     * JSON, and then outgoing messages carry no "taibao_ext" attribute.
     */
    private JSONObject extensionJson;
    private AlertView alertView;

    /**
     * Registered with LocalBroadcastManager in initListeners and unregistered in onDestroy inside
     * a try block.
     */
    private EndCallReceiver endCallReceiver = new EndCallReceiver();

    /**
     * Set when the timeout alert is shown. After that, incoming-call broadcasts, stream callbacks
     * and call-end callbacks are ignored, and both timeTip and MSG_CALL_TIP stop producing tips.
     */
    private boolean isAlertedTimeout;
    private String currentUsername;
    private String currentPassword;
    private CallClient.CallParam mCallParam;
    private String customAlertTitle;
    private String customAlertContent;
    /**
     * The order matters: onRequestPermissionsResult reads the results at index 0 and 1 as the
     * audio and camera permissions.
     */
    private String[] permissions = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Becomes true only after acceptCall succeeds, and is cleared on call end and in onDestroy. It
     * gates view swapping on tap, the share dialog and the view rebinding in onRestart.
     */
    private boolean callIsConnected;
    private TextView tvConnecting;
    /**
     * Each connecting-animation frame waits 500 ms before posting the next. The same delay applies
     * before the first frame after a successful invite.
     */
    private final long timeInterval = 500;
    /**
     * 60 * 1 * 1000 = 60000 ms. This is the delay before the first call tip and between repeated
     * tips.
     */
    private int MAKE_CALL_TIP_TIME_INTERVAL = 60 * 1 * 1000;
    /**
     * 60 * 5 * 1000 = 300000 ms, or five minutes after the invite succeeds, until timeoutHangup
     * fires unless the call was answered first.
     */
    private int MAKE_CALL_TIMEOUT = 60 * 5 * 1000;
    /**
     * Set when the call is accepted. It ends the connecting animation and the tips, and it makes
     * hang-ups report Call_End instead of Call_Cancel.
     */
    private boolean connectComplete;
    private RelativeLayout rlToast;
    private TextView tvToast;
    /**
     * Once the counted loss time passes 5000 ms, the loss thread shows the network toast.
     */
    private int NETWORK_LOST_TIME_INTEVAL = 5 * 1000;
    /**
     * Once the counted loss time passes 70000 ms, the loss thread hangs up the call.
     */
    private int NETWORK_LOST_TIMEOUT = 70 * 1000;
    /**
     * The wall-clock time when loss tracking started. Zero, together with a zero networkLostTime,
     * tells onDisconnected that no tracking is in progress.
     */
    private long networkLostInitTime;
    /**
     * Lost time counted in 400 ms steps by NetWorkThread and reset to 0 by
     * destroyNetworkLostThread. Any non-zero value lets sendBroadResult(code, true) report
     * Call_NetworkBad.
     */
    private long networkLostTime;
    /**
     * True from a pre-connection onDisconnected until onConnected. While it is set, the call tip
     * is suppressed and MSG_CALL_TIMEOUT hangs up directly instead of showing the alert.
     */
    private boolean isDisconnect;
    /**
     * Mirrors whether the toast bar is visible, so the loss thread does not post the network toast
     * again on every 400 ms step.
     */
    private boolean isToast;
    private Thread networkLostThread;
    private Dialog shareDialog;
    /**
     * Ends the loss thread's loop once the timeout hang-up has been sent, so that hang-up is sent
     * only once.
     */
    private boolean isDisconnectTimeout;
    /**
     * Together with isMicFailed, this makes each camera or microphone failure notice get reported
     * at most once for the activity's lifetime.
     */
    private boolean isCameraFailed;
    private boolean isMicFailed;
    protected AudioManager audioManager;
    /**
     * onRequestPermissionsResult matches on this request code, which is passed to
     * requestPermissions in initViews.
     */
    private final int REQUEST_CODE_PERMISSION = 321;
    private ImageView ivMiniVideo;

    private ConnectivityManager mConnectivityManager;
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // do not restore a call activity recreated by the system
        if (savedInstanceState != null) {
            finish();
            return;
        }
        // These window flags keep the screen on and let the window show above the keyguard and
        // wake the screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.em_activity_call);

        // A null intent finishes the activity before any network callback, receiver or SDK
        // listener is registered.
        Intent gIntent = getIntent();
        if (null == gIntent) {
            finish();
            return;
        }

        // The network callback exists only on API 21 and above. onDestroy checks the same
        // condition before unregistering it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // listen for network changes
            mNetworkCallback = new NetworkCallbackImpl();
            NetworkRequest request = new NetworkRequest.Builder().build();
            mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mConnectivityManager != null) {
                mConnectivityManager.registerNetworkCallback(request, mNetworkCallback);
            }
        }

        toChatUsername = gIntent.getStringExtra("im_service_number");
        String strExtension = gIntent.getStringExtra("extension");
        // A parse failure is printed and leaves extensionJson null, so the call still goes ahead
        // without the extension attribute.
        if (strExtension != null) {
            try {
                extensionJson = new JSONObject(strExtension);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentUsername = gIntent.getStringExtra("username");
        currentPassword = gIntent.getStringExtra("password");
        // May be null. Every later reader (getSelfNick, initViews) checks for null before use.
        mCallParam = gIntent.getParcelableExtra("call_params");

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // initViews must run before initListeners and initData, because both use the views it
        // looks up, such as smallPreviewContainer and the buttons.
        initViews();
        initListeners();
        IntentFilter callFilter = new IntentFilter();
        // Priority 1000 places this receiver ahead of lower-priority receivers for the same
        // broadcast.
        callFilter.setPriority(1000);
        callFilter.addAction(ChatClient.getInstance().callManager().getIncomingCallBroadcastAction());
        registerReceiver(callReceiver, callFilter);

        // initData starts the chain randomRegister, internalLogin, existsCurrentSession and
        // sendInviteMessage, each step running only when the one before it succeeds.
        initData();
    }

    /**
     * Puts the local camera preview into the small container and hands it to the call manager
     * before any call exists. It then selects the front camera and starts the login chain.
     */
    private void initData() {
        CallSurfaceView localSurfaceView = new CallSurfaceView(CallActivity.this);
        localSurfaceView.setScaleMode(VideoView.EMCallViewScaleMode.EMCallViewScaleModeAspectFill);
        smallPreviewContainer.addView(localSurfaceView);

        // These flags draw the small surface above the large one. toggleLargerView swaps the flags
        // whenever it swaps the two surfaces between containers.
        localSurfaceView.setZOrderOnTop(true);
        localSurfaceView.setZOrderMediaOverlay(true);
        ChatClient.getInstance().callManager().setLocalView(localSurfaceView);

        CallOption callOption = new CallOption();
        callOption.useBackCamera = false;
        ChatClient.getInstance().callManager().setCallOption(callOption);

        randomRegister(currentUsername);

        // A long toast is shown as soon as the login chain starts.
        Toast.makeText(this, getString(R.string.em_please_keep_user_login), Toast.LENGTH_LONG).show();
        EMLog.d(TAG, "sdk version 1.2.1");
    }

    /**
     * Does the same thing as tapping the mini-video button: it asks FloatWindowManager to show the
     * float window.
     */
    public void moveToBack() {
        startVideoService();
    }

    /**
     * Answers automatically: each incoming-call broadcast posts MSG_CALL_ANSWER unless the timeout
     * alert has already been shown. Headset tracking is registered only at this point, so speaker
     * routing follows the headset only once a call arrives.
     */
    class InternalCallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            EMLog.d("callreceiver", "app receiver");
            if (isAlertedTimeout) {
                return;
            }
            handler.sendEmptyMessage(MSG_CALL_ANSWER);
            if (headsetReceiver == null) {
                headsetReceiver = new HeadsetReceiver();
            }
            registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }
    }

    /**
     * The host app's end-call broadcast is handled like the hang-up button: report the result,
     * send the text message, then finish through MSG_CALL_END.
     */
    class EndCallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            EMLog.d(TAG, "receive close call window");
            sendBroadResultHangUp();
            handler.sendEmptyMessage(MSG_CALL_END);
        }
    }

    /**
     * A headset "state" extra of 1 turns the speaker off and 0 turns it on. Any other state value
     * is ignored.
     */
    class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_HEADSET_PLUG:
                    int state = intent.getIntExtra("state", 0);
                    if (state == 1) {
                        // headset plugged in
                        closeSpeakerOn();
                    } else if (state == 0) {
                        // headset unplugged
                        openSpeakerOn();
                    }
                    break;
            }
        }
    }

    /**
     * Message codes handled only by the handler below. The values run from 2 to 12, and no code is
     * defined for 1 or 4.
     */
    protected final int MSG_CALL_ANSWER = 2;
    protected final int MSG_CALL_END = 3;
    protected final int MSG_CALL_SWITCH_CAMERA = 5;
    protected final int MSG_CALL_TIMEOUT = 6;
    protected final int MSG_CALL_TIP = 7;
    protected final int MSG_CONNECT_0 = 8;
    protected final int MSG_CONNECT_1 = 9;
    protected final int MSG_CONNECT_2 = 10;
    protected final int MSG_CONNECT_3 = 11;
    protected final int MSG_TOAST = 12;
    /**
     * The thread is started in the instance initializer, so the handler exists before onCreate
     * runs. handleMessage runs on this background thread, which is why every case does its UI work
     * through runOnUiThread.
     */
    HandlerThread callHandlerThread = new HandlerThread("callHandlerThread");
    protected Handler handler;

    {
        // The thread must be started first, because getLooper returns null for a thread that was
        // never started.
        callHandlerThread.start();
        handler = new Handler(callHandlerThread.getLooper()) {
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    // Removing the pending tip and timeout runnables means an answered call is not
                    // hung up at the five-minute mark. The speaker is switched on before the call
                    // is accepted with the visitor's nick.
                    case MSG_CALL_ANSWER:
                        EMLog.d(TAG, "MSG_CALL_ANSWER");
                        handler.removeCallbacks(timeTip);
                        handler.removeCallbacks(timeoutHangup);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openSpeakerOn();
                                // getSelfNick returns the nick from the call parameters when one
                                // is set, and otherwise the logged-in user name.
                                ChatClient.getInstance().callManager().acceptCall(getSelfNick(), new com.hyphenate.helpdesk.callback.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Setting connectComplete stops the connecting
                                                // animation at its next frame and makes later
                                                // hang-ups report Call_End. The chronometer's base
                                                // set here is what sendBroadResult later uses for
                                                // the duration.
                                                connectComplete = true;
                                                llConnContainer.setVisibility(View.GONE);
                                                ivMiniVideo.setVisibility(View.VISIBLE);
                                                startChronometer();
                                                callIsConnected = true;
                                                sendBroadResult(CallClient.CallCode.Call_Success);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(int code, String s) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A failed accept reports Call_Failure, sends a text
                                                // message to the service number and finishes.
                                                sendBroadResult(CallClient.CallCode.Call_Failure);
                                                sendExtraMessage("\u8bbf\u5ba2\u5df2\u6302\u65ad\u89c6\u9891\u901a\u8bdd");
                                                finish();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onProgress(int i, String s) {

                                    }
                                });
                            }
                        });
                        break;
                    // Every hang-up path ends here. The timer is stopped and the activity
                    // finished, and onDestroy does the actual cleanup.
                    case MSG_CALL_END:
                        EMLog.d(TAG, "MSG_CALL_END");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopChronometer();
                                finish();
                            }
                        });

                        break;
                    case MSG_CALL_SWITCH_CAMERA:
                        EMLog.d(TAG, "MSG_CALL_SWITCH_CAMERA");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ChatClient.getInstance().callManager().switchCamera();
                            }
                        });

                        break;
                    // Posted by timeoutHangup. While disconnected it acts as a plain hang-up.
                    // Otherwise it sends a text message with the "visitorClose" attribute set to
                    // 2, stops the tips, sets isAlertedTimeout and shows the alert.
                    case MSG_CALL_TIMEOUT:
                        EMLog.d(TAG, "MSG_CALL_TIMEOUT");
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (isDisconnect) {
                                    sendBroadResultHangUp();
                                    handler.sendEmptyMessage(MSG_CALL_END);
                                } else {
                                    sendExtraMessage("\u8bbf\u5ba2\u89c6\u9891\u9080\u8bf7\u5df2\u8d85\u65f6", "visitorClose", 2);
                                    handler.removeCallbacks(timeTip);
                                    isAlertedTimeout = true;
                                    // The built-in title and message are used only when the call
                                    // parameters supplied none. initViews copies any supplied
                                    // values into customAlertTitle and customAlertContent.
                                    String title = customAlertTitle == null ? "\u7b49\u5f85\u8d85\u65f6" : customAlertTitle;
                                    String message = customAlertContent == null ? "\u5c0a\u656c\u7684\u5ba2\u6237\uff0c\u611f\u8c22\u60a8\u5bf9\u793a\u4f8b\u4fdd\u9669\u7684\u4fe1\u4efb\uff0c\u7531\u4e8e\u76ee\u524d\u7ebf\u8def\u7e41\u5fd9\uff0c\u60a8\u7684\u4e1a\u52a1\u6682\u65f6\u65e0\u6cd5\u529e\u7406\uff0c\u8bf7\u60a8\u7a0d\u540e\u518d\u8bd5\u6216\u5230\u6211\u53f8\u67dc\u9762\u529e\u7406\u3002" : customAlertContent;
                                    String button = "\u9000\u51fa";
                                    alertView = new AlertView(title, message, null,
                                            new String[]{button}, null, CallActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                                        @Override
                                        public void onItemClick(Object o, int position) {
                                            handler.sendEmptyMessage(MSG_CALL_END);
                                        }
                                    });
                                    // The alert cannot be cancelled, so it closes only through its
                                    // single button or the 3-second timer posted below, both of
                                    // which end the call.
                                    alertView.setCancelable(false);
                                    alertView.show();
                                    // end the call automatically after 3 seconds
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            handler.sendEmptyMessage(MSG_CALL_END);
                                        }
                                    }, 3000);
                                }
                            }
                        });
                        break;
                    // Repeats every 60000 ms while the call is neither connected nor timed out.
                    // Each round shows the tip, unless disconnected, and hides it again 5 s later.
                    case MSG_CALL_TIP:
                        if (!connectComplete && !isAlertedTimeout) {
                            // the network-lost tip takes precedence while disconnected
                            if (!isDisconnect) {
                                Message message = handler.obtainMessage(MSG_TOAST, getString(R.string.em_call_tip));
                                message.sendToTarget();
                                // An empty message carries a null obj, and MSG_TOAST treats null
                                // content as a request to hide the toast bar.
                                sendEmptyMessageDelayed(MSG_TOAST, 5000);
                            }
                            // The tip is rescheduled even while disconnected, so tips resume after
                            // the connection returns.
                            sendEmptyMessageDelayed(MSG_CALL_TIP, MAKE_CALL_TIP_TIME_INTERVAL);
                        }
                        break;
                    // The four connect messages form a loop, 0 to 1 to 2 to 3 and back to 0, with
                    // 500 ms per frame, so one full cycle takes 2 s. Once connectComplete is set,
                    // the next frame shows the plain connecting text and schedules nothing
                    // further.
                    case MSG_CONNECT_0:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (connectComplete) {
                                    tvConnecting.setText(getString(R.string.em_connecting));
                                } else {
                                    tvConnecting.setText(getString(R.string.em_connecting_0));
                                    sendEmptyMessageDelayed(MSG_CONNECT_1, timeInterval);
                                }
                            }
                        });
                        break;
                    case MSG_CONNECT_1:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (connectComplete) {
                                    tvConnecting.setText(getString(R.string.em_connecting));
                                } else {
                                    tvConnecting.setText(getString(R.string.em_connecting_1));
                                    sendEmptyMessageDelayed(MSG_CONNECT_2, timeInterval);
                                }
                            }
                        });
                        break;
                    case MSG_CONNECT_2:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (connectComplete) {
                                    tvConnecting.setText(getString(R.string.em_connecting));
                                } else {
                                    tvConnecting.setText(getString(R.string.em_connecting_2));
                                    sendEmptyMessageDelayed(MSG_CONNECT_3, timeInterval);
                                }
                            }
                        });
                        break;
                    case MSG_CONNECT_3:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (connectComplete) {
                                    tvConnecting.setText(getString(R.string.em_connecting));
                                } else {
                                    tvConnecting.setText(getString(R.string.em_connecting));
                                    sendEmptyMessageDelayed(MSG_CONNECT_0, timeInterval);
                                }
                            }
                        });
                        break;
                    case MSG_TOAST:
                        // an empty message hides the toast bar
                        final String content = (String) msg.obj;
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // isToast is kept in step with the bar's visibility, and the loss
                                // thread reads it to decide whether to post again.
                                if (TextUtils.isEmpty(content)) {
                                    isToast = false;
                                    rlToast.setVisibility(View.GONE);
                                } else {
                                    isToast = true;
                                    tvToast.setText(content);
                                    rlToast.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        break;
                }
            }
        };
    }

    /**
     * Counts loss time in 400 ms steps instead of reading the clock. For example, after 13 steps
     * (5200 ms) it passes 5000 ms and shows the toast, and after 176 steps (70400 ms) it passes
     * 70000 ms and hangs up.
     */
    private class NetWorkThread extends Thread {
        @Override
        public void run() {
            synchronized (this) {
                while (!isInterrupted() && !isDisconnectTimeout) {
                    try {
                        // An interrupt during the sleep, such as the one from
                        // destroyNetworkLostThread when the connection returns, resets the
                        // counters and ends the thread.
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        Log.d(TAG, "networkLostThread Interrupted");
                        destroyNetworkLostThread();
                        return;
                    }
                    networkLostTime = networkLostTime + 400;
                    // hang up once the connection has been lost for too long
                    if (networkLostTime > NETWORK_LOST_TIMEOUT) {
                        isDisconnectTimeout = true;
                        // Passing true makes sendBroadResult report Call_NetworkBad, because
                        // networkLostTime is non-zero at this point.
                        sendBroadResultHangUp(true);
                        handler.sendEmptyMessage(MSG_CALL_END);
                        // The loop condition is checked again, and because isDisconnectTimeout is
                        // now true the loop exits.
                        continue;
                    }
                    // If MSG_CALL_TIP later hides the bar and clears isToast, the next step shows
                    // the network message again.
                    if (networkLostTime > NETWORK_LOST_TIME_INTEVAL && !isToast) {
                        Message message = handler.obtainMessage(MSG_TOAST, "\u7f51\u7edc\u4e0d\u597d\uff0c\u5efa\u8bae\u6302\u65ad\u91cd\u65b0\u53d1\u8d77");
                        message.sendToTarget();
                    }
                }
            }
        }
    }

    /**
     * Added to ChatClient once the user is logged in, and removed in onDestroy.
     */
    private ChatClient.ConnectionListener connectionListener = new ChatClient.ConnectionListener() {
        @Override
        public void onConnected() {
            Log.d(TAG, "\u8fde\u63a5\u6210\u529f");
            synchronized (CallActivity.this) {
                if (isDisconnect) {
                    isDisconnect = false;
                    // The message carries no obj, so MSG_TOAST hides the bar. The loss thread is
                    // then stopped and its counters reset.
                    Message message = handler.obtainMessage(MSG_TOAST);
                    message.sendToTarget();
                    destroyNetworkLostThread();
                }
            }
        }

        @Override
        public void onDisconnected(final int errorCode) {
            Log.d(TAG, "\u8fde\u63a5\u65ad\u5f00\uff1a" + errorCode + " networkLostInitTime :" + networkLostInitTime + " networkLostTime :" + networkLostTime);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (errorCode == 206) {
                        sendBroadResult(CallClient.CallCode.Call_LoginFromOtherDevice);
                        finish();
                    } else if (errorCode == 207) {
                        Toast.makeText(CallActivity.this, getString(R.string.em_user_remove), Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (!isDisconnect && !connectComplete) {
                        synchronized (CallActivity.this) {
                            isDisconnect = true;
                            // The thread is created and started only when both counters are zero,
                            // meaning no tracking run is in progress.
                            if (networkLostInitTime == 0 || networkLostTime == 0) {
                                networkLostInitTime = System.currentTimeMillis();
                                if (networkLostThread == null) {
                                    networkLostThread = new NetWorkThread();
                                }
                                networkLostThread.start();
                            }
                        }
                    }
                }
            });

        }
    };

    /**
     * Only cmd messages are handled. An action of "VisitorPreAudit", matched case-insensitively,
     * carrying a non-empty "callbackUrl" opens the share dialog, but only while the call is
     * connected.
     */
    private ChatManager.MessageListener messageListener = new ChatManager.MessageListener() {
        @Override
        public void onMessage(List<com.hyphenate.chat.Message> msgs) {
        }

        @Override
        public void onCmdMessage(List<com.hyphenate.chat.Message> msgs) {
            for (final com.hyphenate.chat.Message msg : msgs) {
                EMCmdMessageBody emCmdMessageBody = (EMCmdMessageBody) msg.body();
                final String action = emCmdMessageBody.action();
                if ("VisitorPreAudit".equalsIgnoreCase(action)) {
                    EMLog.d(TAG, "\u900f\u4f20\u6d88\u606f\uff1a" + action);
                    try {
                        final String callbackUrl = msg.getStringAttribute("callbackUrl");
                        EMLog.d(TAG, "callIsConnected\uff1a" + callIsConnected + " & share H5 url\uff1a" + callbackUrl);
                        if (callIsConnected && !TextUtils.isEmpty(callbackUrl)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showShareScreenDialog(callbackUrl);
                                }
                            });

                        }

                    } catch (HyphenateException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onMessageSent() {
        }

        @Override
        public void onMessageStatusUpdate() {

        }
    };
    /**
     * False means the remote stream is in the large container. toggleLargerView flips it on every
     * swap.
     */
    private boolean selfIsLargerView;

    /**
     * Returns the nick from the call parameters when one is set, and otherwise falls back to the
     * logged-in user name.
     */
    private String getSelfNick() {
        if (mCallParam != null && mCallParam.getSelfNick() != null) {
            return mCallParam.getSelfNick();
        }
        return ChatClient.getInstance().currentUserName();
    }

    private void initListeners() {

        ChatClient.getInstance().callManager().addDelegate(this);
        IntentFilter endCallFilter = new IntentFilter("com.easemob.callclient.endcall");
        LocalBroadcastManager.getInstance(this).registerReceiver(endCallReceiver, endCallFilter);
        ChatClient.getInstance().chatManager().addMessageListener(messageListener);
        // Taps are ignored until the call is connected, because toggleLargerView needs a remote
        // surface in the large container.
        smallPreviewContainer.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                if (callIsConnected) {
                    toggleLargerView();
                }
            }


        });
        btnSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(MSG_CALL_SWITCH_CAMERA);
            }
        });
        btnHangup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A short toast is shown, then the result is reported and the activity ends
                // through the same MSG_CALL_END path as the other hang-ups.
                StaticToastUtil.showToast(CallActivity.this, "\u70b9\u51fb\u4e86\u6302\u65ad");
                sendBroadResultHangUp();
                handler.sendEmptyMessage(MSG_CALL_END);
            }
        });

        ivMiniVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVideoService();
            }
        });
    }

    /**
     * Unbinds both renderers first, with the local view set to null and the remote subscription
     * given no view, before moving any surface. It then swaps the single child of each container,
     * where fromView was small and toView was large, and binds whichever surface is now large to
     * the stream that selfIsLargerView says belongs there.
     */
    private void toggleLargerView() {
        ChatClient.getInstance().callManager().setLocalView(null);
        ChatClient.getInstance().callManager().updateSubscribe(remoteStreamId, null, null);
        CallSurfaceView fromView = (CallSurfaceView) smallPreviewContainer.getChildAt(0);
        CallSurfaceView toView = (CallSurfaceView) largePreviewContainer.getChildAt(0);
        largePreviewContainer.removeAllViews();
        smallPreviewContainer.removeAllViews();

        fromView.setZOrderOnTop(false);
        fromView.setZOrderMediaOverlay(false);
        largePreviewContainer.addView(fromView);

        toView.setZOrderOnTop(true);
        toView.setZOrderMediaOverlay(true);
        smallPreviewContainer.addView(toView);

        selfIsLargerView = !selfIsLargerView;
        if (selfIsLargerView) { // local preview in the large container
            ChatClient.getInstance().callManager().updateSubscribe(remoteStreamId, toView, null);
            ChatClient.getInstance().callManager().setLocalView(fromView);
        } else { // remote stream in the large container
            ChatClient.getInstance().callManager().updateSubscribe(remoteStreamId, fromView, null);
            ChatClient.getInstance().callManager().setLocalView(toView);
        }
    }

    private void sendBroadResultHangUp() {
        sendBroadResultHangUp(false);
    }

    /**
     * Before connection this reports Call_Cancel and sends a text message with the "visitorClose"
     * attribute set to 1. After connection it reports Call_End and sends a plain text message.
     * Passing true turns either code into Call_NetworkBad when loss time has been counted.
     */
    private void sendBroadResultHangUp(boolean isNetWorkBad) {
        if (connectComplete) {
            sendBroadResult(CallClient.CallCode.Call_End, isNetWorkBad);
            sendExtraMessage("\u8bbf\u5ba2\u5df2\u6302\u65ad\u89c6\u9891\u901a\u8bdd");
        } else {
            sendBroadResult(CallClient.CallCode.Call_Cancel, isNetWorkBad);
            sendExtraMessage("\u8bbf\u5ba2\u5df2\u7ecf\u53d6\u6d88\u89c6\u9891\u9080\u8bf7", "visitorClose", 1);
        }
    }

    /**
     * The float window shown here is dismissed in onRestart and in resetRemoteCallState.
     */
    public void startVideoService() {
        EMLog.d(TAG, "startVideoService");
        FloatWindowManager.getInstance().applyOrShowFloatWindow(this);
    }

    /**
     * Zeroing both counters lets a later onDisconnected start a new tracking run. It also means
     * sendBroadResult no longer reports Call_NetworkBad.
     */
    private void destroyNetworkLostThread() {
        if (networkLostThread != null) {
            networkLostThread.interrupt();
            networkLostThread = null;
        }
        networkLostInitTime = 0;
        networkLostTime = 0;
    }

    private void sendExtraMessage(String content) {
        sendExtraMessage(content, null, 0);
    }

    /**
     * Sends a text message to the service number, adding the extension JSON when present. The
     * extra attribute is added only when the key is non-null and the value is above zero, so
     * (text, null, 0) from the single-argument overload adds none.
     */
    private void sendExtraMessage(String content, String key, int value) {
        String imServerNum = toChatUsername;
        if (TextUtils.isEmpty(imServerNum)) {
            EMLog.d(TAG, "sendExtraMessage imServiceNum is null");
            // With no service number there is nowhere to send, so the activity is finished without
            // a broadcast.
            finish();
            return;
        }
        com.hyphenate.chat.Message message = com.hyphenate.chat.Message.createTxtSendMessage(content, imServerNum);
        if (extensionJson != null) {
            message.setAttribute("taibao_ext", extensionJson);
        }
        if (key != null && value > 0) {
            message.setAttribute(key, value);
        }
        ChatClient.getInstance().chatManager().sendMessage(message, null);
    }

    /**
     * Builds the visitor info attached to the invite, carrying only the nick from getSelfNick.
     */
    public VisitorInfo createVisitorInfo() {
        VisitorInfo info = ContentFactory.createVisitorInfo(null);
        info.nickName(getSelfNick());
        return info;
    }

    /**
     * Sends the video invite to the service number, first binding the chat UI to it when
     * AudioUtils reports no current user. A successful send starts the waiting phase, and a failed
     * send maps the error to a call code and finishes.
     */
    private void sendInviteMessage(String imServerNum) {
        if (TextUtils.isEmpty(AudioUtils.currentUsername())) {
            ChatClient.getInstance().chatManager().bindChatUI(this.toChatUsername);
        }
        com.hyphenate.chat.Message message = com.hyphenate.chat.Message.createVideoInviteSendMessage("\u9080\u8bf7\u60a8\u8fdb\u884c\u5b9e\u65f6\u89c6\u9891", imServerNum);
        if (extensionJson != null) {
            message.setAttribute("taibao_ext", extensionJson);
        }
        message.addContent(createVisitorInfo());
        ChatClient.getInstance().chatManager().sendMessage(message, new Callback() {
            @Override
            public void onSuccess() {
                if (handler != null) {
                    // Three timers start from the moment the invite is sent: the tip at 60 s, the
                    // timeout at 5 minutes and the first animation frame at 500 ms.
                    handler.postDelayed(timeTip, MAKE_CALL_TIP_TIME_INTERVAL);
                    handler.postDelayed(timeoutHangup, MAKE_CALL_TIMEOUT);
                    handler.sendEmptyMessageDelayed(MSG_CONNECT_0, timeInterval);
                }
            }

            @Override
            public void onError(int code, String error) {
                Log.d(TAG, "error : code =" + code + "\uff0cinfo =" + error);
                // Code 2 maps to Call_NetworkUnavailable and 201 to Call_Failure. An error text
                // containing "Can not find channel" maps to Call_NotFindChannel, and anything else
                // to Call_ServerUnKnow.
                if (code == 2) {
                    sendBroadResult(CallClient.CallCode.Call_NetworkUnavailable);
                } else if (code == 201) {
                    sendBroadResult(CallClient.CallCode.Call_Failure);
                } else if (!TextUtils.isEmpty(error) && error.contains("Can not find channel")) {
                    sendBroadResult(CallClient.CallCode.Call_NotFindChannel);
                } else {
                    sendBroadResult(CallClient.CallCode.Call_ServerUnKnow);
                }
                finish();
            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
    }

    /**
     * Logs in with the given user, registering it first; an empty name gets a random one.
     */
    private void randomRegister(String username) {
        // When a user is already logged in, registration is skipped if no name was given or if the
        // name matches the logged-in one ignoring case. A different name is logged out and then
        // registered.
        if (ChatClient.getInstance().isLoggedInBefore()) {
            boolean isSelf = true;
            if (!TextUtils.isEmpty(username)) {
                String oldLoginUser = ChatClient.getInstance().currentUserName();
                if (!username.equalsIgnoreCase(oldLoginUser)) { // another user is logged in: log out and log in again
                    isSelf = false;
                }
            }
            if (isSelf) { // same user already logged in: go straight to the session check

                // The connection listener is added here because this path skips internalLogin,
                // where it would otherwise be added.
                if (connectionListener != null) {
                    ChatClient.getInstance().addConnectionListener(connectionListener);
                }
                // The check stops the session lookup and invite when the activity is already
                // finishing, for example after an early back press.
                if (!isFinishing()) {
                    existsCurrentSession();
                } else {
                    EMLog.d(TAG, "CallActivity is finish before send");
                }
                return;
            } else {
                ChatClient.getInstance().logout(false, null);
            }
        }
        // A missing name becomes the first 8 characters of a UUID with its dashes removed,
        // lowercased. For example, 123e4567-e89b-... becomes "123e4567".
        final String randomUName = TextUtils.isEmpty(username) ? UUID.randomUUID().toString().replace("-", "").substring(0, 8).toLowerCase() : username;
        EMLog.d(TAG, "random name:" + randomUName);
        if (TextUtils.isEmpty(currentPassword)) {
            // a random visitor gets a random password; a given name keeps the default, to log in again
            currentPassword = TextUtils.isEmpty(username) ? UUID.randomUUID().toString() : "123456";
        }
        // Registration errors are handled as follows: 203 goes on to log in with the same
        // credentials, 2 reports Call_NetworkUnavailable, 303 reports Call_ServerUnKnow, and
        // anything else reports Call_Failure. Every outcome other than success or 203 finishes the
        // activity.
        ChatClient.getInstance().register(randomUName, currentPassword, new Callback() {
            @Override
            public void onSuccess() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        internalLogin(randomUName, currentPassword);
                    }
                });

            }

            @Override
            public void onError(int code, final String error) {
                Log.d(TAG, "error : " + code + "\uff0cerrorMsg : " + error);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (code == 2) {
                            sendBroadResult(CallClient.CallCode.Call_NetworkUnavailable);
                            finish();
                        } else if (code == 203) { // user already registered: just log in
                            internalLogin(randomUName, currentPassword);
                        } else if (code == 303) {
                            sendBroadResult(CallClient.CallCode.Call_ServerUnKnow);
                            finish();
                        } else {
                            sendBroadResult(CallClient.CallCode.Call_Failure);
                            finish();
                        }
                    }
                });
            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
    }

    /**
     * A successful login adds the connection listener and moves on to the session check. Errors
     * 202 and 102 report Call_InvalidPassword, 303 reports Call_ServerUnKnow, and any other error
     * reports Call_Failure, and every error finishes the activity.
     */
    private void internalLogin(String username, String password) {
        ChatClient.getInstance().login(username, password, new Callback() {
            @Override
            public void onSuccess() {
                if (connectionListener != null) {
                    ChatClient.getInstance().addConnectionListener(connectionListener);
                }
                if (!isFinishing()) {
                    existsCurrentSession();
                } else {
                    EMLog.d(TAG, "CallActivity is finish before login");
                }

            }

            @Override
            public void onError(final int code, final String error) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (code == 202 || code == 102) {
                            sendBroadResult(CallClient.CallCode.Call_InvalidPassword);
                            finish();
                        } else if (code == 303) {
                            sendBroadResult(CallClient.CallCode.Call_ServerUnKnow);
                            finish();
                        } else {
                            sendBroadResult(CallClient.CallCode.Call_Failure);
                            finish();
                        }
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {

            }
        });
    }

    /**
     * A success from existsCurrentSession means a session with the service number is already open,
     * so the activity reports Call_ExistsCurrentSession and finishes without inviting. An error is
     * taken as no session, and the invite is sent.
     */
    private void existsCurrentSession() {
        final String imServerNum = toChatUsername;
        if (TextUtils.isEmpty(imServerNum)) {
            EMLog.d(TAG, "sendInviteMessage imServiceNum is null");
            // An empty service number is reported as Call_NotFindChannel before any lookup is
            // made.
            sendBroadResult(CallClient.CallCode.Call_NotFindChannel);
            finish();
            return;
        }
        ChatClient.getInstance().chatManager().existsCurrentSession(imServerNum, new ValueCallBack<String>() {
            @Override
            public void onSuccess(String value) {
                EMLog.d(TAG, "exists current session");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendBroadResult(CallClient.CallCode.Call_ExistsCurrentSession);
                        finish();
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                EMLog.d(TAG, "code\uff1a" + code + "\uff0cerrorMsg\uff1a" + error);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendInviteMessage(imServerNum);
                    }
                });
            }
        });
    }

    /**
     * Looks up the views and sets the pre-call state: the camera switch is hidden, the chronometer
     * invisible and the hang-up label set to cancel until a stream arrives. It then applies any
     * overrides from the call parameters and requests missing permissions.
     */
    private void initViews() {

        largePreviewContainer = (FrameLayout) findViewById(R.id.large_preview_container);
        smallPreviewContainer = (FrameLayout) findViewById(R.id.small_preview_container);
        btnHangup = findViewById(R.id.hangup);
        btnSwitchCamera = findViewById(R.id.switch_camera);
        llConnContainer = findViewById(R.id.ll_conn_container);
        llSwitchCameraContainer = findViewById(R.id.ll_switchcamera_container);
        llSwitchCameraContainer.setVisibility(View.GONE);
        mChronometer = (MyChronometer) findViewById(R.id.chronometer);
        mChronometer.setVisibility(View.INVISIBLE);
        tvHangup = (TextView) findViewById(R.id.tv_hangup);
        tvHangup.setText(R.string.em_cancel);
        ImageView ivAgentAvatar = (ImageView) findViewById(R.id.iv_agent_avatar);
        TextView tvAgentNick = (TextView) findViewById(R.id.tv_agent_nick);
        tvAgentNick.setText("\u793a\u4f8b\u4fdd\u9669\u4e91\u67dc\u5458");
        tvConnecting = (TextView) findViewById(R.id.tv_connecting);
        rlToast = (RelativeLayout) findViewById(R.id.rl_toast);
        tvToast = (TextView) findViewById(R.id.widget_toaster_tvContent);
        ivMiniVideo = (ImageView) findViewById(R.id.iv_mini_video);

        if (mCallParam != null) {
            if (mCallParam.getDefaultAgentNick() != null)
                tvAgentNick.setText(mCallParam.getDefaultAgentNick());
            // The avatar resource is applied only when its id is above zero.
            if (mCallParam.getDefaultAgentAvatar() > 0)
                ivAgentAvatar.setImageResource(mCallParam.getDefaultAgentAvatar());
            // The bitmap is applied after the resource id, so it wins when both are supplied.
            if (mCallParam.getDefaultAgentBitmap() != null) {
                ivAgentAvatar.setImageBitmap(mCallParam.getDefaultAgentBitmap());
            }

            // Custom timeout texts are only stored here. MSG_CALL_TIMEOUT reads them when it
            // builds the alert.
            if (mCallParam.getTimeoutTitle() != null)
                customAlertTitle = mCallParam.getTimeoutTitle();
            if (mCallParam.getTimeoutContent() != null)
                customAlertContent = mCallParam.getTimeoutContent();
        }

        // check permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // runtime permissions are only needed on Android 6.0 and above
            if (!hasPermissions(permissions)) {
                // The result arrives in onRequestPermissionsResult with REQUEST_CODE_PERMISSION.
                ActivityCompat.requestPermissions(CallActivity.this, permissions, REQUEST_CODE_PERMISSION);
            }
        }

    }

    /**
     * check if app has the permission to access camera or record audio
     *
     * @param permissions
     * @return
     */
    private boolean hasPermissions(String... permissions) {
        // Returns false at the first permission not granted. An empty list returns true.
        for (String per : permissions) {
            if (ContextCompat.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && grantResults.length > 1) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                boolean showAudioRationale = shouldShowRequestPermissionRationale(permissions[0]);
                boolean showCameraRationale = shouldShowRequestPermissionRationale(permissions[1]);
                if (!showAudioRationale || !showCameraRationale) {
                    showDialogTipUserGoToAppSetting();
                } else {
                    EMLog.d(TAG, "user refuse permission tip");

                }
            }
        }
    }

    private AlertDialog dialog;

    /**
     * The dialog cannot be cancelled. Its positive button opens the app's settings page and its
     * negative button just closes it. It is stored in dialog so onDestroy can dismiss it.
     */
    private void showDialogTipUserGoToAppSetting() {

        dialog = new AlertDialog.Builder(this)
                .setTitle("\u6743\u9650\u4e0d\u53ef\u7528")
                .setMessage("\u8bf7\u5728-\u5e94\u7528\u8bbe\u7f6e-\u6743\u9650-\u4e2d\uff0c\u5141\u8bb8\u4f7f\u7528\u76f8\u673a\u548c\u9ea6\u514b\u98ce\u6743\u9650")
                .setPositiveButton("\u7acb\u523b\u5f00\u542f", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToAppSetting();
                    }
                })
                .setNegativeButton("\u53d6\u6d88", null)
                .setCancelable(false)
                .show();
    }

    // open the app's system settings page
    private void goToAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);

        startActivityForResult(intent, 123);
    }

    private void info(String msg) {
        Log.d(TAG, msg + "");
    }

    /**
     * Set in onAddStream and used by toggleLargerView to rebind the remote subscription.
     * resetRemoteCallState clears it.
     */
    private String remoteStreamId;

    @Override
    public void onAddStream(final MediaStream stream) {
        if (isAlertedTimeout) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                sendExtraMessage("\u4e3a\u60a8\u63a5\u901a\u89c6\u9891\u901a\u8bdd");


                CallSurfaceView remoteSurfaceView = new CallSurfaceView(CallActivity.this);
                remoteSurfaceView.setScaleMode(VideoView.EMCallViewScaleMode.EMCallViewScaleModeAspectFill);
                largePreviewContainer.addView(remoteSurfaceView);

                remoteStreamId = stream.streamId;

                ChatClient.getInstance().callManager().subscribe(stream, remoteSurfaceView, null);
                llSwitchCameraContainer.setVisibility(View.VISIBLE);
                tvHangup.setText(R.string.em_hangup);

            }
        });
    }


    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        if (isAlertedTimeout) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onUpdateStream(MediaStream mediaStream) {

    }

    @Override
    public void onCallEnd(final int reason, String error) {
        callIsConnected = false;
        if (isAlertedTimeout) {
            return;
        }
        sendBroadResult(CallClient.CallCode.Call_End);
        EMLog.d(TAG, "onCallEnd-reason:" + reason + ",desc:" + error);
        handler.sendEmptyMessage(MSG_CALL_END);
    }

    @Override
    public void onNotice(CallManager.HMediaNoticeCode noticeCode, String tip, String from, Object extraInfo) {
        switch (noticeCode) {
            case HMediaNoticeOpenCameraFail:
                if (!isCameraFailed) {
                    isCameraFailed = true;
                    EMLog.d(TAG, "onNotice:HMediaNoticeOpenCameraFail");
                    sendExtraMessage("\u5f53\u524d\u8bbf\u5ba2\u6444\u50cf\u5934\u6ca1\u6709\u6388\u6743");
                    sendBroadResult(CallClient.CallCode.Call_Open_Camera_Failed);
                }
                break;
            case HMediaNoticeOpenMicFail:
                if (!isMicFailed) {
                    isMicFailed = true;
                    EMLog.d(TAG, "onNotice:HMediaNoticeOpenMicFail");
                    sendExtraMessage("\u5f53\u524d\u8bbf\u5ba2\u9ea6\u514b\u98ce\u6ca1\u6709\u6388\u6743");
                    sendBroadResult(CallClient.CallCode.Call_Open_Mic_Failed);
                }
                break;
            case HMediaNoticeTakeCameraPictureFailed:
                ChatClient.getInstance().chatManager().sendMessage(com.hyphenate.chat.Message.createTxtSendMessage("\u8bbf\u5ba2\u62cd\u7167\u5931\u8d25", toChatUsername));
                break;
            case HMediaNoticeDisconn:
                EMLog.d(TAG, "onNotice:HMediaNoticeDisconn");
                break;
            case HMediaNoticeReconn:
                EMLog.d(TAG, "onNotice:HMediaNoticeReconn");
                break;
            case HMediaNoticePoorQuality:
                EMLog.d(TAG, "onNotice:HMediaNoticePoorQuality");
                break;
            case HMediaNoticeNoRemoteAudio:
                EMLog.d(TAG, "onNotice:HMediaNoticeNoRemoteAudio");
                break;
            case HMediaNoticeNoRemoteVideo:
                EMLog.d(TAG, "onNotice:HMediaNoticeNoRemoteVideo");
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // back hangs up the call
        sendBroadResultHangUp();
        handler.sendEmptyMessage(MSG_CALL_END);
        super.onBackPressed();

    }

    /**
     * Dismisses the float window. When connected, selfIsLargerView is flipped before
     * toggleLargerView flips it back, so the renderers are reattached with the same surface still
     * in the large container.
     */
    protected void onRestart() {
        super.onRestart();
        EMLog.d(TAG, "onRestart");
        FloatWindowManager.getInstance().dismissWindow();
        if (callIsConnected) {
            selfIsLargerView = !selfIsLargerView;
            toggleLargerView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EMLog.d(TAG, "onDestroy");
        if (EMClient.getInstance().isLoggedInBefore()) {
            ChatClient.getInstance().chatManager().uploadLogOnEndCall();
        }
        destroyNetworkLostThread();
        // Passing null removes every pending runnable and message, including timeTip,
        // timeoutHangup and the animation frames, so none of them runs after destroy.
        handler.removeCallbacksAndMessages(null);
        connectComplete = false;
        if (alertView != null && alertView.isShowing()) {
            alertView.dismiss();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }
        callIsConnected = false;
        try {
            if (endCallReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(endCallReceiver);
            }
        } catch (Exception e) {
        }

        if (connectionListener != null) {
            ChatClient.getInstance().removeConnectionListener(connectionListener);
        }
        ChatClient.getInstance().callManager().removeDelegate(this);
        ChatClient.getInstance().chatManager().unBind();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mConnectivityManager != null) {
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        }
        if (headsetReceiver != null)
            unregisterReceiver(headsetReceiver);
        if (audioManager != null) // null when onCreate finished before registering
            unregisterReceiver(callReceiver);
        ChatClient.getInstance().chatManager().removeMessageListener(messageListener);
        resetRemoteCallState();
        ChatClient.getInstance().callManager().endCall();
        if (audioManager != null) {
            // Switching back to MODE_NORMAL and unmuting undoes the communication mode set by
            // openSpeakerOn and closeSpeakerOn.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setMicrophoneMute(false);
        }
        // Quitting the thread ends its looper, and messages posted afterwards are not delivered.
        callHandlerThread.quit();
        callHandlerThread = null;

    }

    /**
     * Posted five minutes after the invite and removed when the call is answered. It reports
     * Call_Timeout, and MSG_CALL_TIMEOUT then shows the alert or hangs up.
     */
    Runnable timeoutHangup = new Runnable() {
        @Override
        public void run() {
            sendBroadResult(CallClient.CallCode.Call_Timeout);
            handler.sendEmptyMessage(MSG_CALL_TIMEOUT);
        }
    };
    /**
     * Fires once, 60 s after the invite. MSG_CALL_TIP then reschedules itself, so this runnable
     * only starts the cycle.
     */
    Runnable timeTip = new Runnable() {
        @Override
        public void run() {
            if (!connectComplete && !isAlertedTimeout) {
                handler.sendEmptyMessage(MSG_CALL_TIP);
            }
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    private void showShareScreenDialog(final String protocolUrl) {
        if (shareDialog != null && shareDialog.isShowing()) {
            return;
        }
        EMLog.d(TAG, "showShareScreenDialog");
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_share_screen, null);
        final ProgressBar pb = (ProgressBar) view.findViewById(R.id.pb);
        pb.setProgress(0);
        final WebView mWebView = (WebView) view.findViewById(R.id.webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(protocolUrl);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                EMLog.d(TAG, "closeWeb\uff1auri=" + url);
                // the page closes the dialog by loading js://closeWeb
                if (uri != null && "js".equals(uri.getScheme())) {
                    if ("closeWeb".equals(uri.getAuthority())) {
                        EMLog.d(TAG, "js\u8c03\u7528\u4e86Android\u7684\u65b9\u6cd5");
                        if (shareDialog != null && shareDialog.isShowing()) {
                            shareDialog.dismiss();
                        }
                    }
                    // Every js: URL is consumed here, including ones other than closeWeb, so the
                    // WebView never tries to load them.
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar is hidden. Below 100 a bar that is already hidden stays hidden,
                // so after the first full load later pages show no bar.
                if (newProgress >= 100) {
                    pb.setVisibility(View.GONE);
                } else {
                    int visibility = pb.getVisibility();
                    if (visibility == View.GONE)
                        pb.setVisibility(View.GONE);
                    else
                        pb.setVisibility(View.VISIBLE);
                    pb.setProgress(newProgress);
                }
            }
        });
        // The dialog can be closed with back or by touching outside it. The reference is kept for
        // the duplicate check above and for onDestroy.
        shareDialog = new AlertDialog.Builder(this).setCancelable(true).setView(view).create();
        shareDialog.setCanceledOnTouchOutside(true);
        shareDialog.show();
    }

    /**
     * Only onAvailable does anything: when the available network is not Wi-Fi it shows a toast.
     * The other overrides only call the superclass.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            boolean isWifi = NetworkUtils.isWifiConnected(CallActivity.this);
            if (!isWifi) {
                Toast.makeText(getBaseContext(), "当前为移动网络，可能会影响视频通话质量，并产生手机流量！", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            super.onLosing(network, maxMsToLive);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
        }
    }

    /**
     * Clears the remote stream id and the connected flag, and dismisses the float window, so
     * nothing is left showing after destroy.
     */
    private void resetRemoteCallState() {
        EMLog.d(TAG, "resetRemoteCallState");
        remoteStreamId = null;
        callIsConnected = false;
        FloatWindowManager.getInstance().dismissWindow();
    }

    /**
     * Returns the "nickname" field from the member's extension JSON. It falls back to memberName
     * when the member is unknown, the extension is empty, the JSON is invalid or the field is
     * missing.
     */
    public String getNickName(String memberName) {
        final String NICK_NAME = "nickname";
        EMediaEntities.EMediaMember publisher = ChatClient.getInstance().callManager().getEMediaMember(memberName);
        if (publisher != null && !TextUtils.isEmpty(publisher.extension)) {
            try {
                JSONObject jsonObject = new JSONObject(publisher.extension);
                return jsonObject.getString(NICK_NAME);
            } catch (Exception e) {
            }
        }
        return memberName;
    }

    public void startChronometer() {
        mChronometer.setVisibility(View.VISIBLE);
        // The base is elapsedRealtime at connection, which sendBroadResult subtracts to compute
        // the call duration.
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.start();
    }

    public void stopChronometer() {
        mChronometer.stop();
    }

    /**
     * Turns the speaker on if it is off and sets MODE_IN_COMMUNICATION, printing any exception
     * instead of throwing it. closeSpeakerOn below does the reverse and also checks for null.
     */
    protected void openSpeakerOn() {
        try {
            if (!audioManager.isSpeakerphoneOn())
                audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void closeSpeakerOn() {
        try {
            if (audioManager != null) {
                if (audioManager.isSpeakerphoneOn())
                    audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendBroadResult(int errorCode) {
        sendBroadResult(errorCode, false);
    }

    /**
     * Broadcasts the code under the call-result key. When showNetWorkBad is true and loss time was
     * counted, the code becomes Call_NetworkBad.
     */
    private void sendBroadResult(int errorCode, boolean showNetWorkBad) {
        // a hang-up after a lost connection is reported as a network timeout
        if (showNetWorkBad && networkLostTime > 0) {
            errorCode = CallClient.CallCode.Call_NetworkBad;
        }
        Intent intent = new Intent(CallClient.CallManager.getCallResultBroadcastAction());
        intent.putExtra(CallClient.CallManager.getCallResultKey(), errorCode);
        // Only Call_End carries "duration", in whole seconds. For example, 95500 ms since the
        // chronometer base gives 95.
        if (errorCode == CallClient.CallCode.Call_End) {
            long time_used = SystemClock.elapsedRealtime() - mChronometer.getBase();
            intent.putExtra("duration", time_used / 1000);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
