/*
 * Checks the marketing and session REST calls against the test server: a logged-in visitor sends
 * text to SERVICE so that a session exists, and the calls must then return what the server holds.
 * The helpers turn the callback-style calls into blocking ones through Result and ValueResult,
 * whose await hands back the value while code keeps the status. Several calls give no callback, so
 * the test polls the server's state with waitFor instead.
 */
package com.hyphenate.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MarketingHttpClientTest extends ChatTestBase {
    private final ChatManager chat = ChatManager.getInstance();

    private void sendText() throws Exception {
        Result result = new Result();
        chat.sendMessage(Message.createTxtSendMessage("hi", SERVICE), result);
        assertEquals(0, result.await());
    }

    /**
     * Returns the whole result rather than its value, because the tests check code when no session
     * is open and value when one is.
     */
    private ValueResult<String> existsCurrentSession() throws Exception {
        ValueResult<String> result = new ValueResult<>();
        chat.existsCurrentSession(SERVICE, result);
        result.await();
        return result;
    }

    @Test
    public void existsCurrentSessionFollowsTheOpenSession() throws Exception {
        String user = loginNewVisitor();
        // Before any message no session is open, so the code is -2, after exactly one visitor
        // lookup.
        assertEquals(-2, existsCurrentSession().code);
        assertEquals(1, server.kefu.visitorLookups());
        sendText();
        assertNotNull(existsCurrentSession().value);
        server.im.closeSession(user, SERVICE);
        assertEquals(-2, existsCurrentSession().code);
        // The count is still one after three calls, so no further visitor lookup was made for the
        // later calls.
        assertEquals(1, server.kefu.visitorLookups());

        // Re-initialising the client with tenant abc turns the same call's code into -1.
        ChatClient.getInstance().init(RuntimeEnvironment.getApplication(), new ChatClient.Options()
                .setAppKey("org#app").setTenantId("abc").setKefuServerAddress(server.url()).setImServerUrl(server.url()));
        assertEquals(-1, existsCurrentSession().code);
    }

    @Test
    public void theChatsRestCallsReachTheServersState() throws Exception {
        String user = loginNewVisitor();
        sendText();
        OfficialAccount account = MarketingHttpClient.getSystemOfficialAccount(SERVICE);
        assertEquals("SYSTEM", account.getType());
        assertEquals(account.getId(), chat.getConversation(SERVICE).getOfficialAccount().getId());
        ConversationInfo info = MarketingHttpClient.getLastestSession(account.getId(), SERVICE);
        assertEquals(server.im.session(user, SERVICE).id, info.session_id);

        server.kefu.setAgentInputState(info.session_id, "typing");
        ValueResult<String> state = new ValueResult<>();
        MarketingHttpClient.asyncGetAgentState(info, state);
        assertEquals("typing", state.await());
        ValueResult<String> waiting = new ValueResult<>();
        MarketingHttpClient.asyncGetWaitCount(info, waiting);
        assertEquals(0, new JSONObject(waiting.await()).getJSONObject("entity").getInt("visitorUserWaitingNumber"));
        ValueResult<String> predict = new ValueResult<>();
        MarketingHttpClient.postMessagePredict("hel", info, predict);
        assertNotNull(predict.await());
        assertEquals("hel", server.kefu.prediction(info.session_id));

        // asyncOpened and asyncReplied take no task id, yet they move task1's state, so the id
        // given to asyncDelivered has to be kept between the calls.
        MarketingHttpClient.asyncDelivered("task1", SERVICE);
        waitFor(() -> "delivered".equals(server.kefu.marketingState("task1", info.visitor_id)));
        MarketingHttpClient.asyncOpened(SERVICE);
        waitFor(() -> "opened".equals(server.kefu.marketingState("task1", info.visitor_id)));
        MarketingHttpClient.asyncReplied(SERVICE);
        waitFor(() -> "replied".equals(server.kefu.marketingState("task1", info.visitor_id)));
        // Once the reply is reported, the database holds no marketing ids for the conversation.
        assertTrue(KefuDBManager.getInstance().getMarketingIdsByConversationId(SERVICE, null).isEmpty());
    }

    @Test
    public void existsCurrentSessionStripsTheSuffixOfTheConversationId() throws Exception {
        loginNewVisitor();
        sendText();
        ValueResult<String> result = new ValueResult<>();
        // The "#|suffix" tail is cut off before the lookup, so the call still finds the session
        // that sendText opened.
        chat.existsCurrentSession(SERVICE + "#|suffix", result);
        assertNotNull(result.await());
    }

    @Test
    public void theVisitorLookupDoesNotWaitForTheClassLock() throws Exception {
        loginNewVisitor();
        // As getSystemOfficialAccount and getLastestSession do while they wait for the lookup's lock.
        synchronized (MarketingHttpClient.class) {
            assertEquals(-2, existsCurrentSession().code);
        }
    }

    @Test
    public void aNon2xxReplyReachesOnError() throws Exception {
        ValueResult<String> waiting = new ValueResult<>();
        // No login is needed here: both ids are unknown to the server, and its non-2xx reply must
        // reach onError as a null value with code -1.
        MarketingHttpClient.getWaitNumber("42", "no-such-rtc-session", waiting);
        assertNull(waiting.await());
        assertEquals(-1, waiting.code);
        ValueResult<String> style = new ValueResult<>();
        MarketingHttpClient.asyncInitStyle("42", "no-such-config", style);
        assertNull(style.await());
        assertEquals(-1, style.code);
    }
}
