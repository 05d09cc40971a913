/*
 * Runs the video call screen end to end, as a host app starts it through
 * CallClient.Builder.makeCall, against the test server, which plays the IM, desk and media sides.
 * Each test calls call() to turn the start intent into a CallActivity under a Robolectric
 * controller. It then drives the main looper with idle() and until() while it waits for a result
 * code in results, which the local broadcast receiver fills, or for a message at a service number.
 * SERVICE has an agent that answers, while NO_AGENT leaves the call waiting. tearDown closes every
 * screen still alive and then stops the server.
 */
package com.hyphenate.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hyphenate.CallClient;
import com.hyphenate.chat.CallManager;
import com.hyphenate.chat.CallSurfaceView;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.MediaStream;
import com.hyphenate.listener.ApplicationLifecycleCallback;
import com.hyphenate.utils.ToastUtil;
import com.quaveren.sdk.VideoViewRenderer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.ImService;
import standin.StandinServer;

/** The video call as a host app starts it (CallClient.Builder.makeCall), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    /**
     * Registered in setUp with an agent, so calls to it connect.
     */
    static final String SERVICE = "kefuchannel";
    /**
     * Registered without an agent, so calls to it stay unanswered until they are cancelled or time
     * out.
     */
    static final String NO_AGENT = "nightchannel";
    /**
     * Granted in setUp; aPermissionRefusalOpensTheSettingsDialog denies them again and answers the
     * request with four denials, one for each entry.
     */
    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    StandinServer server;
    Application app;
    /**
     * Every result code the call broadcasts, in order of arrival; the tests wait with contains, so
     * an earlier code does not hide a later one.
     */
    final List<Integer> results = new CopyOnWriteArrayList<>();
    /**
     * Duration extra of the latest result broadcast, or -1 until a broadcast carries one.
     */
    volatile long duration = -1;
    /**
     * Activities reported by ApplicationLifecycleCallback; tests clear the list and then check
     * which screen came back to the front.
     */
    final List<Activity> fronted = new CopyOnWriteArrayList<>();
    /**
     * Every screen that call() built, so that tearDown can close the ones a test left open.
     */
    final List<ActivityController<CallActivity>> screens = new ArrayList<>();
    String visitor;
    String confrId;
    final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            duration = intent.getLongExtra("duration", -1);
            results.add(intent.getIntExtra(CallClient.CallManager.getCallResultKey(), 0));
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new StandinServer().start();
        server.im.addServiceNumber(SERVICE, true);
        server.im.addServiceNumber(NO_AGENT, false);
        app = RuntimeEnvironment.getApplication();
        // All three server URLs point at the test server, so login, desk and media traffic all
        // reach it.
        ChatClient.getInstance().init(app, new ChatClient.Options().setAppKey("org#app").setTenantId("123")
                .setKefuServerAddress(server.url()).setImServerUrl(server.url()).setMediaServerUrl(server.url()));
        app.registerActivityLifecycleCallbacks(new ApplicationLifecycleCallback(fronted::add));
        shadowOf(app).grantPermissions(PERMISSIONS);
        // A minimised call shows a floating window, which needs overlay permission.
        ShadowSettings.setCanDrawOverlays(true);
        LocalBroadcastManager.getInstance(app).registerReceiver(resultReceiver,
                new IntentFilter(CallClient.CallManager.getCallResultBroadcastAction()));
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<CallActivity> screen : screens) {
            // Only live screens are closed; aScreenRecreatedByTheSystemFinishesAndIsDestroyed has
            // already destroyed its own.
            if (!screen.get().isDestroyed()) {
                screen.close();
            }
        }
        // Runs the work the closing screens posted before the server they talk to goes away.
        idle();
        server.stop();
    }

    /** The host's makeCall, and the call screen it starts. */
    ActivityController<CallActivity> call(CallClient.Builder builder) {
        builder.makeCall();
        // Robolectric records the intent that makeCall starts instead of launching it, so the
        // screen is built from that intent here.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, intent).setup();
        // the window is shown (Robolectric leaves it hidden, which stops the chronometer's ticks)
        screen.get().getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        screens.add(screen);
        return screen;
    }

    CallClient.Builder builder(String service) {
        return new CallClient.Builder(app).setIMServiceNumber(service);
    }

    /** A call to the agent, connected: result 10010 and the agent's stream subscribed. */
    CallActivity connect() throws Exception {
        CallActivity screen = call(builder(SERVICE)).get();
        // 10010 is the connected result; the conference id found on the desk is then used to wait
        // for the one subscribed agent stream.
        until(() -> results.contains(10010));
        visitor = ChatClient.getInstance().currentUserName();
        confrId = server.desk.confrId(visitor);
        until(() -> server.media.subscriptions(confrId, visitor).size() == 1);
        return screen;
    }

    /** A call to the service number without an agent, once its invite is there. */
    CallActivity callUnanswered() throws Exception {
        CallActivity screen = call(builder(NO_AGENT)).get();
        // The call is ready for the tests once this text message has reached NO_AGENT; visitor is
        // read only afterwards, once the call has logged a user in.
        until(() -> atAgent(NO_AGENT, "\u9080\u8bf7\u60a8\u8fdb\u884c\u5b9e\u65f6\u89c6\u9891") != null);
        visitor = ChatClient.getInstance().currentUserName();
        return screen;
    }

    void idle() {
        // Runs every task due on the main looper without moving its clock; idleFor is used where
        // time has to pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds. */
    void until(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 40 s of real time. The looper is idled before each check so that posted
        // callbacks and broadcasts run, and the failure message lists the results seen so far.
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out; results " + results);
            }
            Thread.sleep(20);
        }
    }

    /** The text message the service number received, or null. */
    JSONObject atAgent(String service, String text) {
        for (JSONObject m : server.im.received(service)) {
            if (text.equals(m.optJSONObject("body").optString("msg"))) {
                return m;
            }
        }
        return null;
    }

    /** The floating window of a minimised call (a Chronometer), or null. */
    static View floatWindow(ShadowWindowManagerImpl windows) {
        // Scans the views that Robolectric's window manager holds; the floating window is told
        // apart only by being a Chronometer.
        return windows.getViews().stream().filter(v -> v instanceof Chronometer).findFirst().orElse(null);
    }

    static String streamShown(FrameLayout container) {
        // Expects a CallSurfaceView as the container's first child; with an empty container
        // getChildAt gives null and this call throws.
        return ((CallSurfaceView) container.getChildAt(0)).getRenderer().getStreamId();
    }

    @Test
    public void connectsAndTheVisitorHangsUp() throws Exception {
        CallActivity screen = connect();
        TextView chronometer = screen.findViewById(R.id.chronometer);
        assertEquals(View.VISIBLE, chronometer.getVisibility());
        // idleFor moves the looper clock by 3.5 s, so the chronometer's ticks show 00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("00:03", chronometer.getText().toString());

        screen.findViewById(R.id.hangup).performClick();
        until(() -> results.contains(10008) && screen.isFinishing());
        // The broadcast duration is in whole seconds and matches the chronometer's three.
        assertEquals(3, duration);
        // After the hangup, the agent's side receives a text message from the call.
        until(() -> atAgent(SERVICE, "\u8bbf\u5ba2\u5df2\u6302\u65ad\u89c6\u9891\u901a\u8bdd") != null);
    }

    @Test
    public void theAgentHangingUpEndsTheCall() throws Exception {
        CallActivity screen = connect();
        List<CallManager.CallManagerDelegate> ended = new CopyOnWriteArrayList<>();
        // leaving removes itself inside onCallEnd while the end is being handed out, and staying
        // must still be called.
        CallManager.CallManagerDelegate leaving = new EndRecorder(ended, true);
        CallManager.CallManagerDelegate staying = new EndRecorder(ended, false);
        ChatClient.getInstance().callManager().addDelegate(leaving);
        ChatClient.getInstance().callManager().addDelegate(staying);
        server.media.hangup(confrId);
        until(() -> results.contains(10008) && screen.isFinishing());
        until(() -> ended.size() == 2);
        // The call manager outlives the test, so the delegate that is still registered is removed
        // before the order is checked.
        ChatClient.getInstance().callManager().removeDelegate(staying);
        // Both delegates ran in the order they were added, although the first removed itself
        // during the dispatch.
        assertEquals(Arrays.asList(leaving, staying), ended);
    }

    /** Records the end of the call; a leaving one removes itself from the delegates meanwhile. */
    static class EndRecorder implements CallManager.CallManagerDelegate {
        final List<CallManager.CallManagerDelegate> ended;
        final boolean leaves;

        EndRecorder(List<CallManager.CallManagerDelegate> ended, boolean leaves) {
            this.ended = ended;
            this.leaves = leaves;
        }

        @Override
        public void onCallEnd(int reason, String desc) {
            ended.add(this);
            if (leaves) {
                // Removing itself from inside the callback puts a removal in the middle of the
                // dispatch.
                ChatClient.getInstance().callManager().removeDelegate(this);
            }
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onUpdateStream(MediaStream stream) {
        }

        @Override
        public void onNotice(CallManager.HMediaNoticeCode code, String user, String desc, Object ext) {
        }
    }

    @Test
    public void backBeforeConnectingCancels() throws Exception {
        CallActivity screen = callUnanswered();
        // Back before an agent answers cancels the call: the result is 10009, and the agent gets a
        // message whose ext.visitorClose is 1.
        screen.onBackPressed();
        until(() -> results.contains(10009) && screen.isFinishing());
        until(() -> atAgent(NO_AGENT, "\u8bbf\u5ba2\u5df2\u7ecf\u53d6\u6d88\u89c6\u9891\u9080\u8bf7") != null);
        assertEquals(1, atAgent(NO_AGENT, "\u8bbf\u5ba2\u5df2\u7ecf\u53d6\u6d88\u89c6\u9891\u9080\u8bf7")
                .getJSONObject("ext").getInt("visitorClose"));
    }

    @Test
    public void noAnswerTimesOutAfterFiveMinutes() throws Exception {
        CallActivity screen = callUnanswered();
        until(() -> {
            // Each round moves the looper clock by 10 s, so five minutes of waiting pass in about
            // thirty rounds with no real delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return results.contains(10006);
        });
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The timeout shows a dialog with this title.
        assertEquals("\u7b49\u5f85\u8d85\u65f6", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        until(() -> atAgent(NO_AGENT, "\u8bbf\u5ba2\u89c6\u9891\u9080\u8bf7\u5df2\u8d85\u65f6") != null);
        // visitorClose is 2 here, against 1 when the visitor cancels.
        assertEquals(2, atAgent(NO_AGENT, "\u8bbf\u5ba2\u89c6\u9891\u9080\u8bf7\u5df2\u8d85\u65f6")
                .getJSONObject("ext").getInt("visitorClose"));
        until(() -> {
            // After the dialog, the screen finishes once more looper time has passed, fed in steps
            // of 1 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return screen.isFinishing();
        });
    }

    @Test
    public void anOpenSessionIsReported() throws Exception {
        // The server opens a session for "busy" before the call, so a call started for that user
        // is refused with 10013.
        server.im.openSession("busy", SERVICE);
        CallActivity screen = call(builder(SERVICE).setUsername("busy")).get();
        until(() -> results.contains(10013) && screen.isFinishing());
    }

    @Test
    public void aWrongPasswordIsReported() throws Exception {
        server.im.register("known", "secret");
        // The user exists with another password, so the login fails and the call ends with 10003.
        CallActivity screen = call(builder(SERVICE).setUsername("known").setPassword("guess")).get();
        until(() -> results.contains(10003) && screen.isFinishing());
    }

    @Test
    public void anUnknownServiceNumberIsReported() throws Exception {
        CallActivity screen = call(builder("nosuchchannel")).get();
        until(() -> results.contains(10005) && screen.isFinishing());
    }

    @Test
    public void aCameraFailureNoticeIsReported() throws Exception {
        connect();
        // Notice 201 about the camera from the media server ends up as result 20001 and as a text
        // message to the agent.
        server.media.notice(confrId, visitor, 201, "camera", null);
        until(() -> results.contains(20001));
        until(() -> atAgent(SERVICE, "\u5f53\u524d\u8bbf\u5ba2\u6444\u50cf\u5934\u6ca1\u6709\u6388\u6743") != null);
    }

    @Test
    public void aLoginElsewhereEndsTheCall() throws Exception {
        CallActivity screen = call(builder(NO_AGENT).setUsername("elsewhere").setPassword("pw")).get();
        until(() -> atAgent(NO_AGENT, "\u9080\u8bf7\u60a8\u8fdb\u884c\u5b9e\u65f6\u89c6\u9891") != null);
        // Logging the same user in at the server while the call waits ends the call with 10012.
        server.im.login("elsewhere", "pw");
        until(() -> results.contains(10012) && screen.isFinishing());
    }

    @Test
    public void aRandomVisitorGetsNoSharedDefaultPassword() throws Exception {
        callUnanswered();
        try {
            // The random visitor the call created must not accept 123456 as its password;
            // ImService.Failure is the expected outcome.
            server.im.login(visitor, "123456");
            fail("the default password logged the random visitor in");
        } catch (ImService.Failure expected) {
        }
    }

    @Test
    public void aScreenRecreatedByTheSystemFinishesAndIsDestroyed() {
        builder(SERVICE).makeCall();
        // create with a non-null Bundle is how a recreation by the system looks; the screen must
        // finish at once, and destroy then releases it.
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class,
                shadowOf(app).getNextStartedActivity()).create(new Bundle());
        assertTrue(screen.get().isFinishing());
        screen.destroy();
    }

    @Test
    public void aConnectionLostFor70SecondsEndsTheCall() throws Exception {
        CallActivity screen = callUnanswered();
        // With the server gone, the screen shows its network toast, and the call ends with 10011
        // after about 70 seconds.
        server.stop();
        until(() -> screen.findViewById(R.id.rl_toast).getVisibility() == View.VISIBLE);
        assertEquals("\u7f51\u7edc\u4e0d\u597d\uff0c\u5efa\u8bae\u6302\u65ad\u91cd\u65b0\u53d1\u8d77",
                ((TextView) screen.findViewById(R.id.widget_toaster_tvContent)).getText().toString());
        // Waits up to 90 s of real time by hand, because until() gives up after 40 s.
        long end = System.currentTimeMillis() + 90000;
        while (!(results.contains(10011) && screen.isFinishing()) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(200);
        }
        assertTrue(results.contains(10011) && screen.isFinishing());
    }

    @Test
    public void closeCallWindowEndsTheCall() throws Exception {
        CallActivity screen = connect();
        // Closing the window from the host's side ends a connected call as a hangup does, with
        // 10008.
        CallClient.CallManager.closeCallWindow();
        until(() -> results.contains(10008) && screen.isFinishing());
    }

    @Test
    public void theSharePageOpensAndClosesItself() throws Exception {
        connect();
        String url = server.url() + "/share";
        // A CMD message with action VisitorPreAudit and a callbackUrl in ext makes the screen open
        // that URL in a dialog's WebView.
        server.im.sendFromServiceNumber(SERVICE, visitor, "CMD", new JSONObject().put("type", "cmd")
                .put("action", "VisitorPreAudit"), new JSONObject().put("callbackUrl", url));
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = dialog.findViewById(R.id.webview);
        until(() -> url.equals(shadowOf(page).getLastLoadedUrl()));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "js://closeWeb");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void switchesCameraAndSwapsViews() throws Exception {
        CallActivity screen = connect();
        int facing = ChatClient.getInstance().callManager().getCameraFacing();
        screen.findViewById(R.id.switch_camera).performClick();
        // The camera switch is asynchronous, so the facing is polled until it differs.
        until(() -> ChatClient.getInstance().callManager().getCameraFacing() != facing);

        FrameLayout large = screen.findViewById(R.id.large_preview_container);
        FrameLayout small = screen.findViewById(R.id.small_preview_container);
        String remote = server.media.subscriptions(confrId, visitor).get(0);
        // Once connected, the agent's stream fills the large view and the local camera the small
        // one; a click on the small view swaps them.
        until(() -> remote.equals(streamShown(large)) && VideoViewRenderer.LOCAL.equals(streamShown(small)));
        small.performClick();
        until(() -> remote.equals(streamShown(small)) && VideoViewRenderer.LOCAL.equals(streamShown(large)));
    }

    @Test
    public void minimisesToTheFloatingWindowAndBack() throws Exception {
        connect();
        ActivityController<CallActivity> controller = screens.get(0);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Minimising moves the task to the back; pause and stop then play the part of the system.
        controller.get().findViewById(R.id.iv_mini_video).performClick();
        assertTrue(shadowOf(controller.get()).isTaskMovedToBack());
        controller.pause().stop();

        fronted.clear();
        // A click on the floating window starts CallActivity again. The test restarts the same
        // controller in place of that start, after which the floating window is gone and only this
        // screen has come to the front.
        floatWindow(windows).performClick();
        assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        controller.restart().resume();
        assertEquals(null, floatWindow(windows));
        assertEquals(Collections.singletonList(controller.get()), fronted);
    }

    @Test
    public void aSecondCallScreenFinishesTheFirst() throws Exception {
        // The first call waits on NO_AGENT; the second makeCall must finish it, so that only one
        // call screen remains.
        ActivityController<CallActivity> first = call(builder(NO_AGENT).setUsername("first"));
        until(() -> atAgent(NO_AGENT, "\u9080\u8bf7\u60a8\u8fdb\u884c\u5b9e\u65f6\u89c6\u9891") != null);
        ActivityController<CallActivity> second = call(builder(SERVICE).setUsername("second"));
        assertTrue(first.get().isFinishing());
        first.close();
        FrameLayout large = second.get().findViewById(R.id.large_preview_container);
        // The second call connects and shows one view in its large container.
        until(() -> results.contains(10010) && large.getChildCount() == 1);

        // Once the call screen is stopped, its task is moved to the back; restarting it brings
        // only this screen to the front.
        second.pause().stop();
        assertTrue(shadowOf(second.get()).isTaskMovedToBack());
        fronted.clear();
        second.restart();
        assertEquals(Collections.singletonList(second.get()), fronted);
    }

    @Test
    public void toastUtilHidesItselfAfterItsTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ToastUtil toast = new ToastUtil(activity, "saved");
        // The toast stays visible after show(2000) and hides itself once 2 s of looper time have
        // passed.
        toast.show(2000);
        assertTrue(toast.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(toast.isShowing());
    }

    @Test
    public void aPermissionRefusalOpensTheSettingsDialog() throws Exception {
        shadowOf(app).denyPermissions(PERMISSIONS);
        CallActivity screen = call(builder(SERVICE)).get();
        // With the permissions denied, the screen's permission request is recorded with request
        // code 321.
        assertEquals(321, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        int denied = PackageManager.PERMISSION_DENIED;
        // All four permissions are refused, as the system would report them.
        screen.onRequestPermissionsResult(321, PERMISSIONS, new int[]{denied, denied, denied, denied});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's positive button leads to the app's details page in Settings, started for a
        // result with this package's URI.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void aRemoteCameraPictureIsSentAsAnImage() throws Exception {
        connect();
        File picture = new File(app.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 4 by 4 PNG, so that the picture can be read as an image.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Notice 125 carries the picture's path; the screen must send the picture to SERVICE as an
        // IMAGE message.
        server.media.notice(confrId, visitor, 125, "picture", picture.getPath());
        until(() -> server.im.received(SERVICE).stream().anyMatch(m -> "IMAGE".equals(m.optString("type"))));
    }
}
