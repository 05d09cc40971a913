package com.example.videocall;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hyphenate.CallClient;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.listener.ApplicationLifecycleCallback;
import com.hyphenate.ui.CallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandinServer;

/**
 * The example host app, run under Robolectric (README: mvn -B -q test -Pexample). It does the host's
 * part: starts the stand-in server with a service number whose agent is online, initialises the SDK
 * with settings pointing at it, registers ApplicationLifecycleCallback, makes a video call, prints
 * each call result and what the call screen shows, and once the call is connected closes it with
 * CallClient.CallManager.closeCallWindow().
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {
    private static final String SERVICE_NUMBER = "kefuchannel";

    private volatile boolean connected;

    @Test
    public void run() throws Exception {
        StandinServer server = new StandinServer().start();
        server.im.addServiceNumber(SERVICE_NUMBER, true);
        System.out.println("stand-in server at " + server.url() + ", service number " + SERVICE_NUMBER);

        Application app = RuntimeEnvironment.getApplication();
        ChatClient.getInstance().init(app, new ChatClient.Options().setAppKey("example#videocall").setTenantId("1")
                .setKefuServerAddress(server.url()).setImServerUrl(server.url()).setMediaServerUrl(server.url()));
        app.registerActivityLifecycleCallbacks(new ApplicationLifecycleCallback(
                activity -> System.out.println("call screen moved to the front")));
        // the user grants the camera and microphone
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int code = intent.getIntExtra(CallClient.CallManager.getCallResultKey(), 0);
                System.out.println("call result " + code
                        + (intent.hasExtra("duration") ? ", duration " + intent.getLongExtra("duration", 0) + " s" : ""));
                connected |= code == CallClient.CallCode.Call_Success;
            }
        }, new IntentFilter(CallClient.CallManager.getCallResultBroadcastAction()));

        CallClient.CallParam param = new CallClient.CallParam();
        param.setSelfNick("Example visitor");
        new CallClient.Builder(app).setIMServiceNumber(SERVICE_NUMBER).setCallParam(param).makeCall();

        // Robolectric records the started screen; the system would start it
        ActivityController<CallActivity> controller =
                Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        CallActivity screen = controller.get();
        // Robolectric keeps windows hidden (which stops the call timer): shown, as on a device
        screen.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        String shown = "";
        long end = System.currentTimeMillis() + 60000;
        int connectedSteps = 0;
        while (!screen.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            String now = shows(screen.getWindow().getDecorView());
            if (!now.equals(shown)) {
                System.out.println("call screen shows: " + now);
                shown = now;
            }
            // after three seconds of the call
            if (connected && ++connectedSteps == 6) {
                System.out.println("closing the call window");
                CallClient.CallManager.closeCallWindow();
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(screen.isFinishing() ? "call screen closed" : "call screen still open after a minute");
        controller.close();
        server.stop();
    }

    /** The texts of the screen's visible text views. */
    private static String shows(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
