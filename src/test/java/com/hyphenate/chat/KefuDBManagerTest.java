/*
 * Tests the local message database. One test builds a version-6 file with the old tables by hand
 * and expects login to upgrade it to version 8 while keeping its rows; another expects the Vec
 * cleanup to drop only messages older than a given number of days; a third expects a stored Vec
 * file path to keep its millisecond time. Private state is reached by reflection: the manager's
 * appContext to find the database file, and FilePathMessage's msgtime to read the stored time.
 */
package com.hyphenate.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class KefuDBManagerTest extends ChatTestBase {

    @Test
    public void anOlderDatabaseIsUpgradedToVersion8() throws Exception {
        // The user is registered directly on the server so the later login succeeds without the
        // SDK's register call.
        server.im.register("oldvisitor", "pw");
        // initDB runs first so that getInstance returns a manager whose context gives the database
        // path.
        KefuDBManager.initDB("oldvisitor");
        Field context = KefuDBManager.class.getDeclaredField("appContext");
        context.setAccessible(true);
        // The test expects the manager to open this "<user>_kefumsg.db" file for the user.
        File file = ((Context) context.get(KefuDBManager.getInstance())).getDatabasePath("oldvisitor_kefumsg.db");
        file.getParentFile().mkdirs();
        // The old schema is written before login, so the manager finds an existing file and must
        // upgrade it rather than create one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table chat (_id integer primary key autoincrement, msgid text, immsgid text, msgtime integer,"
                + " msgdir integer, isacked integer, isdelivered integer, status integer, participant text not null,"
                + " islistened integer, msgbody text not null, msgtype integer, extMsgId text, recalled bit default 0,"
                + " groupname text)");
        old.execSQL("create table conversation_list (username text primary key, official_account text, marketing text, ext text)");
        old.execSQL("create table unreadcount (conversation_id text primary key, count integer)");
        old.execSQL("create table visitor_info (id text primary key, username text, im_number text, ext text)");
        old.execSQL("create table request_info (id text primary key, url text)");
        Message kept = Message.createReceiveMessage(Message.Type.TXT);
        kept.setBody(new EMTextMessageBody("kept"));
        kept.setFrom(SERVICE);
        // Only the columns the old schema requires are filled, plus time, direction and status;
        // the body is in the encoder's JSON form.
        old.execSQL("insert into chat (msgid, msgtime, msgdir, status, participant, msgbody) values (?, 1, 1, 2, ?, ?)",
                new Object[]{"m1", SERVICE, KefuMessageEncoder.getJSONMsg(kept, true)});
        old.execSQL("insert into conversation_list (username) values (?)", new Object[]{SERVICE});
        // The stored version 6 is what makes the open run the upgrade steps.
        old.setVersion(6);
        old.close();

        Result result = new Result();
        ChatClient.getInstance().login("oldvisitor", "pw", result);
        assertEquals(0, result.await());
        // The conversation appears only once login has opened and loaded the upgraded file.
        waitFor(() -> ChatManager.getInstance().getAllConversations().containsKey(SERVICE));
        Message loaded = ChatManager.getInstance().getConversation(SERVICE).getAllMessages().get(0);
        assertEquals("kept", ((EMTextMessageBody) loaded.getBody()).getMessage());
        assertEquals(Message.Status.SUCCESS, loaded.getStatus());

        RequestInfo info = new RequestInfo();
        info.key = "marketing";
        // The old request_info table had no key column and there was no Vec table, so both writes
        // are expected to depend on the upgrade.
        assertTrue(KefuDBManager.getInstance().addRequestInfo(info));
        assertTrue(KefuDBManager.getInstance().saveVecMessage("rtc1", kept));
        // Opened read-only just to read the version the upgrade left.
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(8, upgraded.getVersion());
        upgraded.close();
    }

    /**
     * Builds a received text message whose id, body text and time are all given.
     */
    private static Message vecText(String id, long time) {
        Message message = Message.createReceiveMessage(Message.Type.TXT);
        message.setBody(new EMTextMessageBody(id));
        message.setFrom(SERVICE);
        message.setMsgId(id);
        message.setMessageTime(time);
        return message;
    }

    @Test
    public void theVecCleanupDeletesOnlyMessagesOlderThanTheDayCount() throws Exception {
        loginNewVisitor();
        // Times here are in seconds: eight days back lies past the 7-day cutoff, one hour back
        // lies inside it.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(KefuDBManager.getInstance().saveVecMessage("rtc1", vecText("old", now - 8 * 24 * 60 * 60)));
        assertTrue(KefuDBManager.getInstance().saveVecMessage("rtc1", vecText("recent", now - 60 * 60)));

        KefuDBManager.getInstance().deleteVec7DayBefore(7);
        List<String> ids = new ArrayList<>();
        // Reads at most 20 messages of the rtc1 session to see which survived.
        for (Message m : KefuDBManager.getInstance().findVecMessages("rtc1", 20)) {
            ids.add(m.messageId());
        }
        assertEquals(List.of("recent"), ids);
    }

    @Test
    public void aStoredVecFilePathKeepsItsMillisecondTime() throws Exception {
        loginNewVisitor();
        Message file = Message.createReceiveMessage(Message.Type.FILE);
        file.setFrom(SERVICE);
        file.setMsgId("f1");
        file.setBody(new EMNormalFileMessageBody("/sdcard/terms.pdf", "http://server/terms.pdf"));
        KefuDBManager.getInstance().saveVecPathMessage("rtc1", file);

        // msgtime is private, so reflection reads it; it must equal messageTime() exactly, with no
        // rounding to seconds.
        Field time = FilePathMessage.class.getDeclaredField("msgtime");
        time.setAccessible(true);
        assertEquals(file.messageTime(), time.get(KefuDBManager.getInstance().getVecPathMessage("rtc1", 0).get(0)));
    }
}
