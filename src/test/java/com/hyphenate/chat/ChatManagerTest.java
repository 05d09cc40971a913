/*
 * Exercises ChatManager against the test server: text sends and their acknowledgement, the REST
 * fallback when no ack arrives, failing sends, the length limit, polling while IM is down,
 * filtering of duplicates and acks among incoming messages, conversation bookkeeping, and
 * attachment download. A listener added before and removed after each test collects every
 * published message and command message into one list, and receivedBy reads back what the service
 * number got on the server.
 */
package com.hyphenate.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatManagerTest extends ChatTestBase {
    private final ChatManager chat = ChatManager.getInstance();
    /**
     * Synchronized because the listener callbacks and the test's waitFor checks both read or fill
     * it.
     */
    private final List<Message> published = Collections.synchronizedList(new ArrayList<Message>());
    /**
     * Normal and command messages land in the same list, so the counts in the tests include both
     * kinds.
     */
    private final ChatManager.MessageListener listener = new ChatManager.MessageListener() {
        @Override
        public void onMessage(List<Message> messages) {
            published.addAll(messages);
        }

        @Override
        public void onCmdMessage(List<Message> messages) {
            published.addAll(messages);
        }

        @Override
        public void onMessageStatusUpdate() {
        }

        @Override
        public void onMessageSent() {
        }
    };

    @Before
    public void listen() {
        chat.addMessageListener(listener);
    }

    @After
    public void stopListening() {
        // Removing the listener afterwards keeps the shared manager from holding listeners of
        // finished tests.
        chat.removeMessageListener(listener);
    }

    /**
     * Filters the service number's received messages by their body's msg text; messages without a
     * msg field never match.
     */
    private List<JSONObject> receivedBy(String text) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : server.im.received(SERVICE)) {
            if (text.equals(m.getJSONObject("body").optString("msg"))) {
                out.add(m);
            }
        }
        return out;
    }

    @Test
    public void aTextIsAckedAndStoredWithItsImId() throws Exception {
        loginNewVisitor();
        Message message = Message.createTxtSendMessage("hello", SERVICE);
        Result result = new Result();
        chat.sendMessage(message, result);
        assertEquals(0, result.await());
        assertEquals(Message.Status.SUCCESS, message.getStatus());
        JSONObject sent = receivedBy("hello").get(0);
        assertEquals(sent.getString("id"), message.getIMMsgId());
        // The local message id travels in ext.weichat.msg_id_for_ack, while the id the server gave
        // becomes the message's IM id.
        assertEquals(message.getMsgId(), sent.getJSONObject("ext").getJSONObject("weichat").getString("msg_id_for_ack"));
        // The stored copy must show the same success status and IM id as the message in memory.
        Message stored = KefuDBManager.getInstance().getMessage(message.getMsgId());
        assertEquals(Message.Status.SUCCESS, stored.getStatus());
        assertEquals(message.getIMMsgId(), stored.getIMMsgId());
    }

    @Test
    public void withoutAnAckTheRestSendTakesOver() throws Exception {
        loginNewVisitor();
        // With acks off the IM send is never confirmed, so the REST path sends again: the server
        // ends up with two copies and the send still succeeds.
        server.im.acks = false;
        Message message = Message.createTxtSendMessage("no ack", SERVICE);
        Result result = new Result();
        chat.sendMessage(message, result);
        assertEquals(0, result.await());
        assertEquals(Message.Status.SUCCESS, message.getStatus());
        assertEquals(2, receivedBy("no ack").size());
        assertEquals(Message.Status.SUCCESS, KefuDBManager.getInstance().getMessage(message.getMsgId()).getStatus());
    }

    @Test
    public void aLogoutWhileWaitingForTheAckFailsTheSend() throws Exception {
        loginNewVisitor();
        server.im.acks = false;
        Message message = Message.createTxtSendMessage("then logout", SERVICE);
        Result result = new Result();
        chat.sendMessage(message, result);
        // Waiting for the first copy makes sure the send is waiting for its ack when the logout
        // happens.
        waitFor(() -> server.im.received(SERVICE).size() == 1);
        Result logout = new Result();
        ChatClient.getInstance().logout(false, logout);
        assertEquals(0, logout.await());
        // The logout itself succeeds, while the pending send must fail with a nonzero code and
        // FAIL status.
        assertNotEquals(0, result.await());
        assertEquals(Message.Status.FAIL, message.getStatus());
    }

    @Test
    public void twoFailedRestSendsReachTheMessagesStatusCallback() throws Exception {
        loginNewVisitor();
        // Logging out only the IM client and addressing a channel the server doesn't know makes
        // the REST sends fail.
        EMClient.getInstance().logout(false);
        Message message = Message.createTxtSendMessage("nobody there", "nosuchchannel");
        Result status = new Result();
        // The test expects the failure on the message's own status callback, not on the send
        // callback.
        message.messageStatusCallBack = status;
        chat.sendMessage(message, new Result());
        assertNotEquals(0, status.await());
        assertEquals(Message.Status.FAIL, message.getStatus());
    }

    @Test
    public void aTextOver1500CharactersIsRefused() throws Exception {
        loginNewVisitor();
        // 1501 characters, one over the limit, must fail with 502, be neither stored nor sent.
        Message message = Message.createTxtSendMessage(String.join("", Collections.nCopies(1501, "x")), SERVICE);
        Result result = new Result();
        chat.sendMessage(message, result);
        assertEquals(502, result.await());
        assertNull(KefuDBManager.getInstance().getMessage(message.getMsgId()));
        assertTrue(server.im.received(SERVICE).isEmpty());
    }

    @Test
    public void whileImIsDownSendsGoByRestAndRepliesComeByPolling() throws Exception {
        String user = loginNewVisitor();
        // Binding the chat UI must make the service the current user for AudioUtils; unBind clears
        // it again.
        chat.bindChatUI(SERVICE);
        assertEquals(SERVICE, AudioUtils.currentUsername());
        // Only the IM client is logged out, so the incoming message can arrive only by polling and
        // the send must go by REST.
        EMClient.getInstance().logout(false);

        server.im.sendFromServiceNumber(SERVICE, user, "TXT", new JSONObject().put("type", "txt").put("msg", "polled"), null);
        waitFor(() -> published.size() == 1);
        assertEquals("polled", ((EMTextMessageBody) published.get(0).getBody()).getMessage());
        assertNotNull(KefuDBManager.getInstance().getMessage(published.get(0).getMsgId()));

        Message message = Message.createTxtSendMessage("by rest", SERVICE);
        Result result = new Result();
        chat.sendMessage(message, result);
        assertEquals(0, result.await());
        assertEquals(1, receivedBy("by rest").size());
        // The IM client is expected to log back in by itself; the pause then checks that the
        // polled message is not published a second time.
        waitFor(() -> EMClient.getInstance().isLoggedInBefore());
        Thread.sleep(1500);
        assertEquals(1, published.size());
        chat.unBind();
        assertNull(AudioUtils.currentUsername());
    }

    @Test
    public void receivedMessagesAreFilteredStoredAndPublished() throws Exception {
        String user = loginNewVisitor();
        String id = server.im.sendFromServiceNumber(SERVICE, user, "TXT", text("first"), null).getString("id");
        // A message whose weichat.msgId repeats the first id is a duplicate, and one carrying
        // ack_for_msg_id is an acknowledgement; neither may be published.
        JSONObject again = new JSONObject().put("weichat", new JSONObject().put("msgId", id));
        server.im.sendFromServiceNumber(SERVICE, user, "TXT", text("first, again"), again);
        JSONObject ack = new JSONObject().put("weichat", new JSONObject().put("ack_for_msg_id", "unknown"));
        server.im.sendFromServiceNumber(SERVICE, user, "TXT", text("an ack"), ack);
        server.im.sendFromServiceNumber(SERVICE, user, "TXT", text("last"), null);
        waitFor(() -> published.size() == 2);
        // The extra half second catches any late publication of the two filtered messages.
        Thread.sleep(500);
        assertEquals(2, published.size());
        assertEquals("first", ((EMTextMessageBody) published.get(0).getBody()).getMessage());
        assertEquals("last", ((EMTextMessageBody) published.get(1).getBody()).getMessage());
        // The first message is stored under its server id, as received and from the service.
        Message stored = KefuDBManager.getInstance().getMessage(id);
        assertEquals(Message.Direct.RECEIVE, stored.direct());
        assertEquals(SERVICE, stored.from());
    }

    @Test
    public void conversationsCountUnreadAndAreMarkedClearedAndDeleted() throws Exception {
        String user = loginNewVisitor();
        server.im.sendFromServiceNumber(SERVICE, user, "TXT", text("one"), null);
        server.im.sendFromServiceNumber(SERVICE, user, "TXT", text("two"), null);
        // Waiting on the database ensures both messages are stored before the conversation is
        // read.
        waitFor(() -> KefuDBManager.getInstance().findMessages(SERVICE, null, 10).size() == 2);
        Conversation conversation = chat.getConversation(SERVICE);
        assertEquals(2, conversation.getAllMessages().size());
        assertEquals(2, conversation.getUnreadMsgCount());

        chat.markAllConversationsAsRead();
        assertEquals(0, chat.getUnreadMsgsCount());
        // Clearing the in-memory conversations and reloading them from the database shows the read
        // state was persisted.
        KefuConversationManager.getInstance().clear();
        chat.loadAllConversations();
        assertEquals(2, chat.getAllConversations().get(SERVICE).getAllMessages().size());
        assertEquals(0, chat.getUnreadMsgsCount());

        // Clearing a conversation must empty both the in-memory list and the stored rows.
        chat.clearConversation(SERVICE);
        assertTrue(chat.getConversation(SERVICE).getAllMessages().isEmpty());
        assertTrue(KefuDBManager.getInstance().findMessages(SERVICE, null, 10).isEmpty());
        server.im.sendFromServiceNumber(SERVICE, user, "TXT", text("three"), null);
        waitFor(() -> chat.getUnreadMsgsCount() == 1);
        // deleteConversation must return true, and after a reload no conversation for the service
        // may remain.
        assertTrue(chat.deleteConversation(SERVICE, true));
        KefuConversationManager.getInstance().clear();
        chat.loadAllConversations();
        assertNull(chat.getAllConversations().get(SERVICE));
    }

    @Test
    public void attachmentsDownloadOrFailWith403() throws Exception {
        loginNewVisitor();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File original = new File(dir, "report.txt");
        Files.write(original.toPath(), "attachment".getBytes());
        Message sent = Message.createSendMessage(Message.Type.FILE);
        sent.setTo(SERVICE);
        sent.setBody(new EMNormalFileMessageBody(original.getPath(), null));
        Result result = new Result();
        chat.sendMessage(sent, result);
        assertEquals(0, result.await());
        // The upload during sending gives the body its remote url, which the downloads then use.
        String url = ((EMFileMessageBody) sent.getBody()).getRemoteUrl();

        File copy = new File(dir, "copy.txt");
        Message received = download(url, copy);
        assertEquals(0, ((Result) received.messageStatusCallBack).await());
        assertArrayEquals("attachment".getBytes(), Files.readAllBytes(copy.toPath()));
        // A url the server doesn't know must fail with 403 and must leave no local file behind.
        Message missing = download(url + "-missing", new File(dir, "missing.txt"));
        assertEquals(403, ((Result) missing.messageStatusCallBack).await());
        assertTrue(!new File(dir, "missing.txt").exists());
    }

    /**
     * Builds a received file message whose body holds the target path and remote url;
     * downloadAttachment reports on messageStatusCallBack, so the caller awaits that Result.
     */
    private Message download(String url, File to) {
        Message message = Message.createReceiveMessage(Message.Type.FILE);
        message.setFrom(SERVICE);
        message.setBody(new EMNormalFileMessageBody(to.getPath(), url));
        message.messageStatusCallBack = new Result();
        chat.downloadAttachment(message);
        return message;
    }

    private static JSONObject text(String text) throws Exception {
        return new JSONObject().put("type", "txt").put("msg", text);
    }
}
