/*
 * Tests the chat page of a video session: sending and resending an image, pulling the agent's
 * history and parsing each kind of entry, dropping a broken batch, and downloading and deleting
 * attachments. Each test first calls startSession, which sets rtc, visitor and visitorId. Messages
 * go to the server's rtc session and are also stored locally, and stored() reads them back from
 * there. Agent entries are posted straight to the server with agentMessage and reach the client
 * only through pull.
 */
package com.hyphenate.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class VecChatManagerTest extends VecTestBase {
    /**
     * Serves both as the agent's file and as the content of the image the visitor sends; the tests
     * only compare these bytes.
     */
    private static final byte[] PDF = "%PDF-1.4 terms".getBytes();

    /**
     * Looks the stored copy up by message id among the 20 messages findVecMessages returns for the
     * session, so a message beyond those 20 reads as null.
     */
    private Message stored(Message message) {
        for (Message m : KefuDBManager.getInstance().findVecMessages(rtc.id, 20)) {
            if (m.messageId().equals(message.messageId())) {
                return m;
            }
        }
        return null;
    }

    /** Pulls the session's history; returns the chat page's messages. */
    private List<Message> pull() throws Exception {
        ValueResult<String> pulled = new ValueResult<>();
        ChatClient.getInstance().vecChatManager().asyncGetVecChatMessage(rtc.id, visitorId, pulled);
        assertNotNull(pulled.await());
        // Returns the page rather than the pulled JSON, so callers check what the parser added to
        // VecConversation.
        return VecConversation.getInstance().getAllMessages();
    }

    private void agentFile() throws Exception {
        // media returns a path that the server then serves; parsed messages prefix it with
        // server.url(), which pullsAndParsesTextImageFileAndVideoEntries checks.
        String url = server.vec.media("42", "terms.pdf", "application/pdf", PDF);
        server.vec.agentMessage(rtc.id, "agent1", new JSONObject().put("type", "file").put("url", url)
                .put("filename", "terms.pdf").put("file_length", PDF.length));
    }

    /** Downloads the attachment of an agent's file message of the pulled history; returns it. */
    private Message downloadAgentFile() throws Exception {
        agentFile();
        Message file = pull().get(0);
        Result result = new Result();
        // downloadAttachment reports through the message's own status callback, so the Result is
        // hung on the message before the download starts.
        file.messageStatusCallBack = result;
        ChatClient.getInstance().vecChatManager().downloadAttachment(file);
        assertEquals(0, result.await());
        return file;
    }

    @Test
    public void sendsAnImageIntoItsRtcSessionAndResendsItAfterAFailure() throws Exception {
        startSession();
        VecChatManager manager = ChatClient.getInstance().vecChatManager();
        File photo = File.createTempFile("photo", ".png");
        Files.write(photo.toPath(), PDF);
        Message message = Message.createImageSendMessage(photo.getPath(), true, SERVICE);
        Result result = new Result();
        // "someone-else" is not this session's visitor id, so the send must fail: the stored copy
        // is marked FAIL and nothing reaches the server.
        manager.sendMessage(rtc.id, "someone-else", message, result);
        assertTrue(result.await() != 0);
        assertEquals(Message.Status.FAIL, stored(message).status());
        assertTrue(server.vec.messages(rtc.id).isEmpty());

        result = new Result();
        // The same Message object is resent with the right id, so its message id survives and
        // shows up as ext.weichat.msgId in the server's entry.
        manager.resendMessage(rtc.id, visitorId, message, result);
        assertEquals(0, result.await());
        assertEquals(Message.Status.SUCCESS, stored(message).status());
        List<JSONObject> entries = server.vec.messages(rtc.id);
        assertEquals(1, entries.size());
        assertEquals(visitor, entries.get(0).getString("from"));
        assertEquals(message.messageId(), entries.get(0).getJSONObject("ext").getJSONObject("weichat").getString("msgId"));
        // The uploaded file's bytes must come back unchanged from the media store.
        assertArrayEquals(PDF, server.vec.media(entries.get(0).getJSONArray("bodies").getJSONObject(0).getString("url")));
    }

    @Test
    public void pullsAndParsesTextImageFileAndVideoEntries() throws Exception {
        startSession();
        String image = server.vec.media("42", "photo.png", "image/png", new byte[]{1, 2, 3});
        String video = server.vec.media("42", "clip.mp4", "video/mp4", new byte[]{4});
        server.vec.agentMessage(rtc.id, "agent1", new JSONObject().put("type", "txt").put("msg", "welcome"));
        server.vec.agentMessage(rtc.id, "agent1", new JSONObject().put("type", "img").put("url", image)
                .put("filename", "photo.png").put("thumb", image).put("size", new JSONObject().put("width", 4).put("height", 3)));
        agentFile();
        server.vec.agentMessage(rtc.id, "agent1", new JSONObject().put("type", "video").put("url", video)
                .put("filename", "clip.mp4").put("length", 9));
        // Entries come back in the order they were posted: txt, img, file, video.
        List<Message> page = pull();

        assertEquals(4, page.size());
        assertEquals("welcome", ((EMTextMessageBody) page.get(0).body()).getMessage());
        EMImageMessageBody img = (EMImageMessageBody) page.get(1).body();
        assertEquals(server.url() + image, img.getRemoteUrl());
        assertEquals("terms.pdf", ((EMNormalFileMessageBody) page.get(2).body()).getFileName());
        assertEquals(server.url() + video, ((EMVideoMessageBody) page.get(3).body()).getRemoteUrl());
        for (Message m : page) {
            assertEquals(Message.Direct.RECEIVE, m.direct());
            assertEquals("agent1", m.getVecUserName());
            assertEquals(Message.Status.SUCCESS, stored(m).status());
        }
        // The thumbnail is downloaded in the background; three bytes is the full length of the
        // image posted above.
        waitFor(() -> new File(img.thumbnailLocalPath()).length() == 3);
        // A second pull must not add the same four entries again.
        assertEquals(4, pull().size());
    }

    @Test
    public void parsesAVideoEntryThatHasOnlyALocalUrl() throws Exception {
        startSession();
        String video = server.vec.media("42", "clip.mp4", "video/mp4", new byte[]{4});
        server.vec.agentMessage(rtc.id, "agent1", new JSONObject().put("type", "txt").put("msg", "before"));
        // Only localurl is given and thumb is empty: the parser takes localurl as the remote URL
        // and keeps the empty thumbnail URL, and the text entries on either side still parse.
        server.vec.agentMessage(rtc.id, "agent1", new JSONObject().put("type", "video").put("localurl", video)
                .put("filename", "clip.mp4").put("thumb", ""));
        server.vec.agentMessage(rtc.id, "agent1", new JSONObject().put("type", "txt").put("msg", "after"));
        List<Message> page = pull();

        assertEquals(3, page.size());
        EMVideoMessageBody body = (EMVideoMessageBody) page.get(1).body();
        assertEquals(server.url() + video, body.getRemoteUrl());
        assertEquals("", body.getThumbnailUrl());
    }

    @Test
    public void dropsTheRestOfABatchAtABrokenEntry() throws Exception {
        startSession();
        JSONArray entries = new JSONArray();
        // org.json's put with a null value removes the key, so the middle entry has no msgId at
        // all.
        for (String msgId : new String[]{"m1", null, "m3"}) {
            JSONObject weichat = new JSONObject().put("agentUsername", "agent1").put("msgId", msgId)
                    .put("service_session", new JSONObject().put("serviceSessionId", rtc.id));
            entries.put(new JSONObject().put("from", SERVICE).put("timestamp", System.currentTimeMillis())
                    .put("bodies", new JSONArray().put(new JSONObject().put("type", "txt").put("msg", "t")))
                    .put("ext", new JSONObject().put("weichat", weichat)));
        }
        // Fed straight to the parser in the shape of a server reply: status OK and an entities
        // array.
        ChatClient.getInstance().vecChatManager().parseMessage(new JSONObject().put("status", "OK").put("entities", entries).toString());

        List<String> ids = new ArrayList<>();
        for (Message m : KefuDBManager.getInstance().findVecMessages(rtc.id, 20)) {
            ids.add(m.messageId());
        }
        // The entry before the broken one is stored; neither the broken entry nor m3 after it is
        // stored, and the page gets none of the three.
        assertEquals(List.of("m1"), ids);
        assertTrue(VecConversation.getInstance().getAllMessages().isEmpty());
    }

    @Test
    public void downloadsAnAttachment() throws Exception {
        startSession();
        Message file = downloadAgentFile();
        String local = ((EMNormalFileMessageBody) file.body()).getLocalUrl();
        assertArrayEquals(PDF, Files.readAllBytes(new File(local).toPath()));
        // The local path is also kept in the database's path records for the session.
        assertEquals(local, KefuDBManager.getInstance().getVecPathMessage(rtc.id, 0).get(0).getLocalurl());
    }

    @Test
    public void deletesDownloadedFilesOlderThanTheCutOff() throws Exception {
        startSession();
        Message file = downloadAgentFile();
        File local = new File(((EMNormalFileMessageBody) file.body()).getLocalUrl());
        // messageTime is compared with seconds here; waiting until it lies in the past makes the
        // downloaded file older than the cut-off of the delete below.
        waitFor(() -> System.currentTimeMillis() / 1000 > file.messageTime());

        ChatClient.getInstance().vecChatManager().deleteFilePath(0, false);
        // The delete runs asynchronously, so the test polls both for the file and for its database
        // record.
        waitFor(() -> !local.exists());
        waitFor(() -> KefuDBManager.getInstance().getVecPathMessage(rtc.id, 0).isEmpty());
        assertFalse(local.exists());
    }
}
