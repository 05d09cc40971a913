/*
 * Drives EMNotificationIntentActivity, the screen a notification event opens, under Robolectric.
 * open() builds the intent from an event type, an optional task id and an optional
 * EMNotificationMessage, runs the screen through setup and returns the intent the screen started.
 * The tests then check which target that intent names. Click reports reach the test server as push
 * actions, which reported() polls for because they are sent in the background.
 */
package com.hyphenate.notification.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.hyphenate.chat.EMClient;
import com.hyphenate.notification.EMNotificationMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class EMNotificationIntentActivityTest {
    private StandinServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new StandinServer().start();
        app = RuntimeEnvironment.getApplication();
        // EMClient sends its push-action reports to this server, so each test starts the server
        // here and tearDown stops it.
        EMClient.getInstance().init(app, server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the screen for a notification; returns the intent it started, or null. */
    private Intent open(int eventType, String taskId, EMNotificationMessage message) {
        Intent intent = new Intent(app, EMNotificationIntentActivity.class).putExtra("event_type", eventType);
        if (taskId != null) {
            intent.putExtra("task_id", taskId);
        }
        if (message != null) {
            intent.putExtra("message", message);
        }
        EMNotificationIntentActivity activity =
                Robolectric.buildActivity(EMNotificationIntentActivity.class, intent).setup().get();
        // Robolectric records started activities instead of launching them; getNextStartedActivity
        // returns that record, or null when the screen started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits for the reported push actions to reach the count. */
    private List<JSONObject> reported(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 s. On timeout it still returns the short list, so the
        // callers' size checks show the shortfall.
        while (server.im.pushActions().size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return server.im.pushActions();
    }

    @Test
    public void clickOpensTheUrlWithTheExtrasAndReportsTheClickWithItsTaskId() throws Exception {
        // Open type 1 with a URL opens it as a VIEW intent, and the JSON extras string becomes
        // string extras on that intent.
        Intent started = open(1, "task-7",
                new EMNotificationMessage(1, "https://example.com/offer", null, null, "{\"coupon\":\"C1\"}"));
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/offer"), started.getData());
        assertEquals("C1", started.getStringExtra("coupon"));
        // The screen starts its target with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        List<JSONObject> actions = reported(1);
        assertEquals(1, actions.size());
        assertEquals("CLICK", actions.get(0).getString("action"));
        JSONObject data = actions.get(0).getJSONObject("data");
        assertEquals("task-7", data.getJSONObject("report").getString("task_id"));
        assertEquals("EASEMOB", data.getString("provider"));
    }

    @Test
    public void openTypeTwoOpensTheActionOrElseTheActivity() {
        // With open type 2, a non-empty action string is used and the activity name passed
        // alongside it is ignored.
        Intent byAction = open(1, null, new EMNotificationMessage(2, null, "com.example.OPEN_OFFER", "x.Ignored", null));
        assertEquals("com.example.OPEN_OFFER", byAction.getAction());
        assertNull(byAction.getComponent());

        Intent byLink = open(1, null, new EMNotificationMessage(2, null, "shop://offer/3", null, null));
        assertEquals(Intent.ACTION_VIEW, byLink.getAction());
        assertEquals(Uri.parse("shop://offer/3"), byLink.getData());

        // Only when that value is empty is the named activity started, with the extras.
        Intent byActivity = open(1, null,
                new EMNotificationMessage(2, null, "", "com.example.OfferActivity", "{\"id\":\"3\"}"));
        assertEquals(new ComponentName(app, "com.example.OfferActivity"), byActivity.getComponent());
        assertEquals("3", byActivity.getStringExtra("id"));
    }

    @Test
    public void otherOpenTypesOpenTheLauncher() throws Exception {
        ComponentName launcher = new ComponentName(app, "com.example.host.MainActivity");
        // Robolectric's package manager knows no launcher activity, so one is registered with a
        // MAIN and LAUNCHER filter for the screen to resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // Open type 0 ignores the URL and opens the launcher, still passing the extras.
        Intent started = open(1, null, new EMNotificationMessage(0, "https://example.com", null, null, "{\"k\":\"v\"}"));
        assertEquals(launcher, started.getComponent());
        assertEquals("v", started.getStringExtra("k"));
    }

    @Test
    public void aReceivedNotificationOrAClickWithoutAMessageClosesTheScreen() {
        for (int eventType : new int[]{0, 1}) {
            Intent intent = new Intent(app, EMNotificationIntentActivity.class).putExtra("event_type", eventType);
            // Event type 0 and event type 1, both without a message, end with the screen
            // finishing.
            assertTrue(Robolectric.buildActivity(EMNotificationIntentActivity.class, intent).setup().get().isFinishing());
        }
    }

    @Test
    public void clickWithoutAMessageIsReportedWithoutTaskAndOpensNothing() throws Exception {
        assertNull(open(1, null, null));
        List<JSONObject> actions = reported(1);
        assertEquals(1, actions.size());
        // Without a message there is no task id, so the click report carries no report object.
        assertFalse(actions.get(0).getJSONObject("data").has("report"));
    }
}
