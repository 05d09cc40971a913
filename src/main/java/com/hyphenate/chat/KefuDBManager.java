/*
 * Keeps a per-user SQLite store for chat messages, the conversation list, unread counts, visitor
 * ids, marketing records, queued requests, emoji info, command messages, and the VEC message and
 * file tables. initDB and getInstance bind a process-wide KefuDBManager to a user name. Each data
 * method then asks the nested EMChatDBOpenHelper for a database, and the helper builds its file
 * name from that user name the first time it is created. Messages are saved as a few columns plus
 * a JSON body. They are rebuilt by loadMsgFromCursor or loadVecMsgFromCursor, which restore
 * from/to using the stored direction and the current user. closeDatabase discards the helper, so
 * the next access reopens the store, possibly for a different user.
 */
package com.hyphenate.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.hyphenate.chat.Message.Direct;
import com.hyphenate.chat.Message.Status;
import com.hyphenate.util.EMLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Process-wide store accessed through getInstance. The only shared state is appContext and
 * currentUserName, which every query passes to the open helper, and the helper's own static
 * instance, which holds the open database.
 */
class KefuDBManager {
    private static final String TAG = "KefuDBManager";

    /**
     * Instances are created only by initDB, so there is never more than the one held in instance.
     */
    private KefuDBManager() {}
    /**
     * Filled once in initDB from EMClient and handed to the open helper on every call; it is never
     * reset when the user changes.
     */
    private Context appContext = null;
    private boolean isDBClosed = true;

    private static KefuDBManager instance = null;
    /**
     * Names the database file on first helper creation, decides which side of a message is the
     * participant when saving, and fills from/to when rows are turned back into messages.
     */
    private String currentUserName = null;

    /**
     * Rebinds the singleton to a user. Calling it again with the same name does nothing. A
     * different name first closes the open helper, then keeps the existing KefuDBManager object
     * and only swaps the name, so later queries open the file for the new user.
     */
    static synchronized void initDB(String username){
        EMLog.e(TAG, "initDB : " + username);
        if(instance != null) {
            if(instance.currentUserName != null && instance.currentUserName.equals(username)) {
                return;
            }else {
                // The helper singleton ignores the user name once it exists. Without closing it
                // here, queries would keep reading the previous user's file.
                closeDatabase();
            }
        }

        if (instance == null) {
            instance = new KefuDBManager();
            instance.appContext = EMClient.getInstance().getContext();
        }

        // The new name takes effect only for a helper created after this point, which the close
        // above guarantees when switching users.
        instance.currentUserName = username;
        instance.isDBClosed = false;
    }

    /**
     * Lazily binds to the last logged-in user on first access. When neither preferences nor the
     * client know a user, it throws a RuntimeException instead of returning null, so callers never
     * receive an unbound manager.
     */
    public static synchronized KefuDBManager getInstance() {
        if(instance ==  null){
            String lastLoginUser = getLastLoginUser();
            if(TextUtils.isEmpty(lastLoginUser)){
                EMLog.e(TAG, "Please login first!");
                throw new RuntimeException("Please login first");
            }
            initDB(lastLoginUser);
        }
        return instance;
    }

    /**
     * Prefers the user name stored in PreferenceUtil and falls back to EMClient's current user
     * only when that is empty. Either way the result may still be empty, which getInstance checks.
     */
    private static String getLastLoginUser() {
        String result = PreferenceUtil.getInstance().getUsername();
        if(TextUtils.isEmpty(result)){
            result = EMClient.getInstance().getCurrentUser();
        }
        return result;
    }

    /**
     * Only the helper is closed. The KefuDBManager instance and its currentUserName remain, and
     * any failure while closing is printed and swallowed.
     */
    static synchronized void closeDatabase() {
        try {
            EMChatDBOpenHelper.closeDB();
            EMLog.d(TAG, "close msg db");
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the "msgId" field of the message's "weichat" JSON attribute. It returns null when the
     * attribute is absent, when the field is empty or the literal text "null", or when any
     * exception occurs. For example, a missing key makes getString throw, which ends up here as
     * null.
     */
    private String getEMMessageExtMsgId(Message emMsg) {
        try {
            JSONObject emExt = emMsg.getJSONObjectAttribute("weichat");
            if(emExt == null) {
                return null;
            }

            String msgid = emExt.getString("msgId");
            if(TextUtils.isEmpty(msgid) || msgid.equals("null")) {
                return null;
            }

            return msgid;
        }catch (Exception e) {
            return null;
        }
    }

    /**
     * save message
     */
    boolean saveMessage(Message message) {
        try {
            // getWritableDatabase may create or upgrade the file on first use, so this call can
            // run onCreate or onUpgrade of the helper.
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            if (! db.isOpen()) {
                return false;
            }

            ContentValues values = new ContentValues();
            values.put(COLUMN_MSG_ID, message.messageId());
            values.put(COLUMN_IM_MSG_ID, message.getIMMsgId());
            values.put(COLUMN_MSG_TIME, message.messageTime());
            values.put(COLUMN_MSG_ISACKED, message.isAcked);
            values.put(COLUMN_MSG_ISDELIVERED, message.kefuReceived());
            values.put(COLUMN_MSG_DIR, message.direct().ordinal());
            // The chat table's message type column is always written as 0 by this method, whatever
            // the message's real type.
            values.put(COLUMN_MSG_TYPE, 0);

            // The external id column is filled only when the weichat attribute carries one;
            // otherwise it stays null. getMessageIdByExtMsgId and isMessageExistedByExtMsgId look
            // up rows through this column.
            String extMsgId = getEMMessageExtMsgId(message);
            if(extMsgId != null) {
                values.put(COLUMN_MSG_EXT_MSG_ID, extMsgId);
            }

            Status msgStatus = message.status();
            // INPROGRESS is stored as CREATE, so rows written here never hold the INPROGRESS
            // ordinal.
            if(msgStatus == Status.INPROGRESS){
                msgStatus = Status.CREATE;
            }

            values.put(COLUMN_MSG_STATUS, msgStatus.ordinal());

            // The participant is the other side of the chat. With current user "alice", a message
            // from "alice" to "bob" stores "bob", and a message from "bob" to "alice" also stores
            // "bob". The comparison is exact and case-sensitive.
            String participate = (message.from().equals(currentUserName)) ? message.to() : message.from();
            values.put(COLUMN_PARTICIPANT, participate);

            values.put(COLUMN_MSG_BODY, KefuMessageEncoder.getJSONMsg(message, true));

            // The group column is always null here, which deleteChatMsgs depends on when it
            // removes a participant's rows.
            values.putNull(COLUMN_MSG_GROUP);
            values.put(COLUMN_MSG_ISLISTENED, ((message.isListened()) ? 1 : 0));

            // Messages whose participant is exactly "bot" are never inserted. The conversation
            // step below still runs for them, so a "bot" conversation row can exist with no
            // messages.
            if (! participate.equals("bot"))
            {
                db.insert(CHAT_TABLE_NAME, null, values);
            }

            OfficialAccount officialAccount = message.getOfficialAccount();
            String marketings = message.getMarketings();
            // Runs after the insert. For an existing conversation, only received messages refresh
            // its official account and marketing data; sent messages leave the row untouched.
            addConversation(participate, officialAccount, marketings, (message.direct() == Message.Direct.SEND));
            EMLog.d(TAG, "save msg to db");
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.e(TAG, "save msg has error: " + e);
            return false;
        }
        // True means no exception was thrown. A skipped "bot" insert or an insert that reports -1
        // without throwing still returns true.
        return true;
    }

    /**
     * update message body
     * @return true - success; false - failed
     */
    boolean updateMessageBody(Message message) {
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            if (! db.isOpen()) {
                return false;
            }

            ContentValues values = new ContentValues();
            String msgId = message.messageId();
            String body = KefuMessageEncoder.getJSONMsg(message, true);
            values.put(COLUMN_MSG_BODY, body);
            // Only the body column changes, on every row whose msgid matches. No match updates
            // nothing and still returns true.
            db.update(CHAT_TABLE_NAME, values, COLUMN_MSG_ID + " = ?", new String[]{msgId});

            EMLog.d(TAG, "update msg:"+msgId + " messagebody:" + body);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * delete message
     */
    void deleteMessage(String messageId){
        // Removes one message by id and, when that leaves its participant with no chat rows, the
        // participant's conversation_list row too.
        Cursor cursor = null;
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            if (! db.isOpen()) {
                return;
            }
            String username = "";
            // The participant has to be read before the delete, because afterwards the row that
            // holds it is gone.
            cursor = db.rawQuery("select " + COLUMN_PARTICIPANT + ", " + COLUMN_MSG_GROUP + " from "+ CHAT_TABLE_NAME
                    + " where " + COLUMN_MSG_ID + " =? limit 1", new String[]{ messageId });
            if(cursor.moveToFirst()) {
                username = cursor.getString(0);
            }

            int count = db.delete(CHAT_TABLE_NAME, COLUMN_MSG_ID + " = ?", new String[]{messageId});
            EMLog.d(TAG, "delete msg:" + messageId + " return:" + count);
            // An unknown id leaves username empty, so no conversation cleanup is attempted.
            if(! TextUtils.isEmpty(username)) {
                deleteConversationIfNoMessages(username);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Builds one Conversation per participant, holding at most LIMIT of its newest non-recalled
     * messages in oldest-first order. Example with LIMIT 3 and participant "bob" having 5 rows:
     * the 3 newest are decoded, reversed to oldest-first, and the count passed to Conversation is
     * 5.
     */
    Hashtable<String, Conversation> loadAllParticipantsWithMsgs(final int LIMIT) {
        Hashtable<String, Conversation> conversations = new Hashtable<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            if (! db.isOpen()) {
                return conversations;
            }

            // Recalled rows are excluded, and only participants with a conversation_list row
            // qualify. Sorting by participant and then time descending keeps each participant's
            // rows together, newest first, which the grouping loop below needs.
            String sql = "select * from " + CHAT_TABLE_NAME +  " where " + COLUMN_MSG_RECALLED + "=0 "
                    + " and " + COLUMN_PARTICIPANT + " in (select " + COLUMN_CONVERSATION_LIST_USERNAME + " from " + CONVERSATION_LIST_TABLE_NAME + ")"
                    + " order by " + COLUMN_PARTICIPANT + ", " + COLUMN_MSG_TIME  + " desc";
            cursor = db.rawQuery(sql, null);

            String prevParticipate = null;
            List<Message> msgList = null;
            long unReadCnt = 0;
            Message msg = null;
            while (cursor.moveToNext()) {
                String participate = cursor.getString(cursor.getColumnIndex(COLUMN_PARTICIPANT));
                // Still inside the current participant's run of rows. Messages are added only
                // while the list is below LIMIT.
                if(prevParticipate != null && prevParticipate.equals(participate)) {
                    if(msgList.size() < LIMIT) {
                        msg = loadMsgFromCursor(cursor);
                        if(msg != null) {
                            msgList.add(msg);
                        }
                    }

                    // Counts every row of the group, including those past LIMIT and those whose
                    // body failed to decode.
                    unReadCnt ++;
                } else if(prevParticipate == null || !prevParticipate.equals(participate)) {
                    if (prevParticipate != null) {
                        // Rows arrive newest first, so reversing gives the conversation its
                        // messages in chronological order.
                        Collections.reverse(msgList);
                        Conversation conversation = new Conversation(prevParticipate, msgList, unReadCnt);
                        attachExtToConversation(conversation);
                        conversations.put(prevParticipate, conversation);
                    }

                    msgList = new LinkedList<>();
                    Message msgtemp = loadMsgFromCursor(cursor);
                    if (msgtemp != null) {
                        msgList.add(msgtemp);
                    }

                    prevParticipate = participate;
                    // Starts at 1 because the row just read belongs to the new group, whether or
                    // not its body decoded.
                    unReadCnt = 1;
                }
            }

            // The last group is never followed by a new participant inside the loop, so it has to
            // be flushed here.
            if (prevParticipate != null) {
                Collections.reverse(msgList);
                Conversation conversation = new Conversation(prevParticipate, msgList, unReadCnt);
                attachExtToConversation(conversation);
                conversations.put(prevParticipate, conversation);
            }
        } catch (Exception e) {
            // Conversations completed before the failure stay in the returned table; the one being
            // built is lost.
            e.printStackTrace();
        }finally {
            if(cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
        return conversations;
    }

    /**
     * Copies the official_account and marketing strings from the conversation's conversation_list
     * row onto the Conversation object. With no row, both are left as they were.
     */
    private void attachExtToConversation(Conversation conversation) {
        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getReadableDatabase();
        if (! db.isOpen()) {
            return;
        }

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " + CONVERSATION_LIST_TABLE_NAME +" where " + COLUMN_CONVERSATION_LIST_USERNAME + "=? ",
                    new String[]{conversation.conversationId()});
            String strOffAcc = null;
            if (cursor.moveToFirst()) {
                strOffAcc = cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSATION_OFFICIAL_ACCOUNT));
                conversation.setOfficialAccount(strOffAcc);

                String strMarketings=cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSATION_MARKETING));
                conversation.setMarketings(strMarketings);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Counts every row for the id in the participant column, or in the group column when isGroup
     * is true. Recalled rows are included because there is no recalled filter. A closed database,
     * an empty result or an error all return 0.
     */
    long getConversationMessageCount(String conversationId, boolean isGroup) {
        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
        if (! db.isOpen()) {
            return 0;
        }

        Cursor cursor = null;
        try {
            String column = (!isGroup) ? COLUMN_PARTICIPANT : COLUMN_MSG_GROUP;
            cursor = db.rawQuery("select count(*) as msgCount from " + CHAT_TABLE_NAME +" where " + column + " = ?",
                    new String[]{conversationId});
            if (! cursor.moveToFirst()) {
                return 0;
            }

            return cursor.getLong(0);
        }catch (Exception e) {
            e.printStackTrace();
            return 0;
        }finally {
            if(cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Maps an external message id to the local msgid. With several matching rows, whichever SQLite
     * returns first wins, since the query has no ordering.
     */
    String getMessageIdByExtMsgId(String extMsgId) {
        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getReadableDatabase();
        if (!db.isOpen()) {
            return null;
        }

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select " + COLUMN_MSG_ID + " from " + CHAT_TABLE_NAME + " where " + COLUMN_MSG_EXT_MSG_ID + "=?",
                    new String[]{extMsgId});
            if (!cursor.moveToFirst()) {
                return null;
            }

            return cursor.getString(0);
        }catch (Exception e) {
            e.printStackTrace();
            EMLog.d(TAG, "exitMsgId: " + extMsgId +", error:" + e.getMessage());
            return null;
        }finally {
            if(cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Recall only sets the flag; the row stays. Flagged rows drop out of
     * loadAllParticipantsWithMsgs and findMessages, and loadAllRecalledMessageIds picks them up.
     */
    void recallMessage(String messageId) {
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            if (! db.isOpen()) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put(COLUMN_MSG_RECALLED, 1);
            db.update(CHAT_TABLE_NAME, values, COLUMN_MSG_ID + " = ?", new String[]{messageId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks a message up by local msgid, recalled or not. It returns null for a closed database, a
     * missing row, an undecodable body or an error.
     */
    public Message getMessage(String msgId) {
        Message result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getReadableDatabase();
            if (!db.isOpen()) {
                return null;
            }

            String sql = "select * from " + CHAT_TABLE_NAME +  " where " + COLUMN_MSG_ID + " =?";
            cursor = db.rawQuery(sql, new String[]{msgId});
            if (cursor.moveToFirst()) {
                result = loadMsgFromCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
        EMLog.d(TAG, "load msg msgId:"+ msgId);
        return result;
    }

    /**
     * Unlike most lookups here, a closed database or a failed query reports true, so callers treat
     * those cases the same as finding a duplicate.
     */
    boolean isMessageExistedByExtMsgId(String extMsgId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getReadableDatabase();
            if (!db.isOpen()) {
                return true;
            }

            String sql = "select * from " + CHAT_TABLE_NAME +  " where " + COLUMN_MSG_EXT_MSG_ID + " =?";
            cursor = db.rawQuery(sql, new String[]{extMsgId});
            if (cursor.moveToFirst()) {
                return true;
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } finally {
            if(cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns up to count recalled msgids in ascending time order, oldest first. The limit is
     * bound as a string parameter, which SQLite applies as the row cap.
     */
    List<String> loadAllRecalledMessageIds(int count) {
        List<String> idList = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getReadableDatabase();
            if (!db.isOpen()) {
                return idList;
            }

            String sql = "select * from " + CHAT_TABLE_NAME +  " where " + COLUMN_MSG_RECALLED + "=1 order by " + COLUMN_MSG_TIME + " limit ?";
            cursor = db.rawQuery(sql, new String[]{String.valueOf(count)});
            while (cursor.moveToNext()) {
                String msgId = cursor.getString(cursor.getColumnIndex(COLUMN_MSG_ID));
                idList.add(msgId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return idList;
        } finally {
            if(cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
        return idList;
    }

    /**
     * Pages backwards through a participant's non-recalled messages, newest first. With a null
     * start id it returns the newest pagesize rows. Otherwise it returns rows strictly older than
     * the start message. For example, start time 1000 and pagesize 20 returns up to 20 rows with
     * msgtime below 1000, so rows sharing exactly time 1000 are skipped along with the start
     * message itself.
     */
    public List<Message> findMessages(String participate, String timeStartMsgId, int pagesize){
        ArrayList<Message> msgList = new ArrayList<Message>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getReadableDatabase();
            if (!db.isOpen()) {
                return msgList;
            }

            if(timeStartMsgId != null) {
                // The start message is resolved through ChatManager rather than this table. If it
                // cannot be found, an empty page is returned instead of restarting from the newest
                // message.
                Message startMessage = ChatManager.getInstance().getMessage(timeStartMsgId);
                if(startMessage == null) {
                    EMLog.e(TAG, "can't find message for startMsgId");
                    return msgList;
                }

                String sql = "select * from " + CHAT_TABLE_NAME +  " where " + COLUMN_PARTICIPANT + " =?"
                        + " and " + COLUMN_MSG_RECALLED + "=0"
                        + " and " + COLUMN_MSG_TIME + " <?"
                        + " order by " + COLUMN_MSG_TIME + " desc limit ?";
                cursor = db.rawQuery(sql, new String[]{participate, String.valueOf(startMessage.messageTime()), String.valueOf(pagesize)});
            } else {
                String sql = "select * from " + CHAT_TABLE_NAME +  " where " + COLUMN_PARTICIPANT + " =?"
                        + " and " + COLUMN_MSG_RECALLED + "=0"
                        + " order by " + COLUMN_MSG_TIME + " desc limit ?";
                cursor = db.rawQuery(sql, new String[]{participate, String.valueOf(pagesize)});
            }

            while (cursor.moveToNext()) {
                Message msg = loadMsgFromCursor(cursor);
                if (msg != null) {
                    msgList.add(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
        EMLog.d(TAG, "load msgs size:"+msgList.size() + " for participate:"+participate );
        return msgList;
    }

    /**
     * Decodes the JSON body first, then overwrites id, time, IM id, direction, status and flags
     * from the row's columns, so the columns win over anything stored in the body. An undecodable
     * body gives null, and callers skip those rows.
     */
    private Message loadMsgFromCursor(Cursor cursor) {
        String jsonMsg = cursor.getString(cursor.getColumnIndex(COLUMN_MSG_BODY));
        Message msg = KefuMessageEncoder.getMsgFromJson(jsonMsg);
        if (msg == null) {
            return null;
        }

        msg.setMsgId(cursor.getString(cursor.getColumnIndex(COLUMN_MSG_ID)));
        msg.setMessageTime(cursor.getLong(cursor.getColumnIndex(COLUMN_MSG_TIME)));
        msg.setIMMsgId(cursor.getString(cursor.getColumnIndex(COLUMN_IM_MSG_ID)));

        // Only the participant is stored, so from/to are rebuilt with the current user. With
        // current user "alice" and participant "bob", a SEND row becomes alice→bob and any other
        // direction value becomes bob→alice.
        int dir = cursor.getInt(cursor.getColumnIndex(COLUMN_MSG_DIR));
        if(dir == Direct.SEND.ordinal()) {
            msg.setDirection(Direct.SEND);
            msg.setTo(cursor.getString(cursor.getColumnIndex(COLUMN_PARTICIPANT)));
            msg.setFrom(currentUserName);
        }else {
            msg.setDirection(Direct.RECEIVE);
            msg.setFrom(cursor.getString(cursor.getColumnIndex(COLUMN_PARTICIPANT)));
            msg.setTo(currentUserName);
        }

        // The status is matched by ordinal. A value matching none of the four branches keeps
        // whatever status the decoded body produced.
        int status = cursor.getInt(cursor.getColumnIndex(COLUMN_MSG_STATUS));
        if(status == Status.CREATE.ordinal()) {
            msg.setStatus(Status.CREATE);
        }else if(status == Status.INPROGRESS.ordinal()) {
            msg.setStatus(Status.INPROGRESS);
        }else if(status == EMMessage.Status.SUCCESS.ordinal()) {
            msg.setStatus(Status.SUCCESS);
        }else if(status == EMMessage.Status.FAIL.ordinal()) {
            msg.setStatus(Status.FAIL);
        }

        int isAcked = cursor.getInt(cursor.getColumnIndex(COLUMN_MSG_ISACKED));
        // Any nonzero value counts as acked, and the same holds for delivered just below.
        msg.isAcked = (isAcked == 0) ? false : true;

        int isDelivered = cursor.getInt(cursor.getColumnIndex(COLUMN_MSG_ISDELIVERED));
        msg.setKefuReceived((isDelivered == 0) ? false : true);

        int isListened = cursor.getInt(cursor.getColumnIndex(COLUMN_MSG_ISLISTENED));
        // Listened is true only for exactly 1, unlike the acked and delivered flags above.
        msg.setListened((isListened == 1) ? true : false);
        // Every message loaded from this table comes back marked as read.
        msg.setUnread(false);

        return msg;
    }

    /**
     * Deletes the participant's rows that have a null group, which is every row saveMessage
     * writes. The conversation_list row and unread record are not touched.
     */
    void deleteChatMsgs(String participate) {
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            if (!db.isOpen()) {
                return;
            }

            int count = db.delete(CHAT_TABLE_NAME, COLUMN_PARTICIPANT + " = ?" + " and " + COLUMN_MSG_GROUP + " is null", new String[]{participate});
            EMLog.d(TAG, "delete chat msgs with:" + participate + " return:" + count);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether the id has a conversation_list row. A closed database or an error reports
     * false, which makes addConversation try an insert.
     */
    private boolean conversationExists(String username) {
        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getReadableDatabase();
        if (!db.isOpen()) {
            return false;
        }

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "select " + COLUMN_CONVERSATION_LIST_USERNAME +" from " + CONVERSATION_LIST_TABLE_NAME + " where " + COLUMN_CONVERSATION_LIST_USERNAME + "=?",
                    new String[]{username});
            if (!cursor.moveToFirst()) {
                return false;
            }

            return true;
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {
            if(cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * CONFLICT_IGNORE makes an existing username yield -1 instead of an exception, so a duplicate
     * returns false. Null official account or marketing values are left out and stored as NULL.
     */
    private boolean insertConversation(String conversationId, OfficialAccount officialAccount, String marketings) {
        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
        if (!db.isOpen()) {
            return false;
        }

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_CONVERSATION_LIST_USERNAME, conversationId);
        if(officialAccount != null) {
            cv.put(COLUMN_CONVERSATION_OFFICIAL_ACCOUNT, officialAccount.toString());
        }
        if(marketings != null) {
            cv.put(COLUMN_CONVERSATION_MARKETING,marketings);
        }
        // With CONFLICT_IGNORE, SQLite returns -1 instead of a row id when the username already
        // exists.
        long rowId = db.insertWithOnConflict(CONVERSATION_LIST_TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        if (rowId <= 0) {
            return false;
        }

        return true;
    }

    /**
     * Only non-null arguments are written, so passing null for official account or marketing keeps
     * the stored value. The result is the number of rows changed, and 0 means no row had this
     * username.
     */
    private boolean updateConversation(String conversationId, OfficialAccount officialAccount, String marketings) {
        if(conversationId == null) {
            return false;
        }

        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
        if (!db.isOpen()) {
            return false;
        }

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_CONVERSATION_LIST_USERNAME, conversationId);
        if(officialAccount != null) {
            cv.put(COLUMN_CONVERSATION_OFFICIAL_ACCOUNT, officialAccount.toString());
        }
        if (marketings != null) {
            cv.put(COLUMN_CONVERSATION_MARKETING, marketings);
        }
        long rowId = db.updateWithOnConflict(CONVERSATION_LIST_TABLE_NAME, cv,
                COLUMN_CONVERSATION_LIST_USERNAME + "=? ", new String[]{conversationId}, SQLiteDatabase.CONFLICT_IGNORE);
        if (rowId <= 0) {
            return false;
        }

        return true;
    }

    /**
     * A new conversation is inserted for both directions. An existing one is refreshed only for
     * received messages. Any exception is logged rather than thrown, so saveMessage still
     * succeeds.
     */
    void addConversation(String conversationId, OfficialAccount officialAccount, String marketings, boolean isSend) {
        try {
            if (conversationExists(conversationId)) {
                if (!isSend) {
                    boolean isSuccess = updateConversation(conversationId, officialAccount, marketings);
                    EMLog.d(TAG, "update conversation is " + isSuccess);
                }
            } else {
                boolean isSuccess = insertConversation(conversationId, officialAccount, marketings);
                EMLog.d(TAG, "insert conversation is " + isSuccess);
            }
        }catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "addConversation-error:" + e.getMessage());
        }
    }

    /**
     * Both ids must be non-empty. The marketing id is the table's primary key, so adding the same
     * id again is ignored and returns false without changing its status.
     */
    boolean addMarketingInfo(String marketingId, String conversationId, String status){
        if(TextUtils.isEmpty(marketingId) || TextUtils.isEmpty(conversationId)) {
            EMLog.e(TAG, "marketing or conversationId is null");
            return false;
        }

        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
        if (!db.isOpen()) {
            return false;
        }

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_MARKETING_INFO_ID,marketingId);
        cv.put(COLUMN_MARKETING_INFO_CONVERSATIONID,conversationId);
        cv.put(COLUMN_MARKETING_INFO_STATUS,status);
        long rowId = db.insertWithOnConflict(MARKETING_INFO_TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        if (rowId <= 0) {
            return false;
        }

        return true;
    }

    /**
     * tenantId is the primary key and duplicates are ignored. Replacing a tenant's stored JSON
     * therefore needs deleteEmojiconInfo first, or this call returns false and keeps the old data.
     */
    boolean addEmojiconInfo(String tenantId, String icons_json, String packages_json) {
        if(TextUtils.isEmpty(tenantId)) {
            EMLog.e(TAG, "tenantId is null");
            return false;
        }

        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
        if (!db.isOpen()) {
            return false;
        }

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_EMOJICON_INFO_TENANTID,tenantId);
        cv.put(COLUMN_EMOJICON_INFO_ICONS_JSON,icons_json);
        cv.put(COLUMN_EMOJICON_INFO_PACKAGES_JSON,packages_json);

        long rowId = db.insertWithOnConflict(EMOJICON_INFO_TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        if (rowId <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when at least one row for the tenant was removed.
     */
    boolean deleteEmojiconInfo(String tenantId) {
        if(TextUtils.isEmpty(tenantId)) {
            EMLog.e(TAG, "tenantId is null");
            return false;
        }

        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
        if (!db.isOpen()) {
            return false;
        }

        long result = db.delete(EMOJICON_INFO_TABLE_NAME, COLUMN_EMOJICON_INFO_TENANTID + "=?", new String[]{tenantId});
        if(result <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Scans every row and compares tenant ids in Java rather than in the WHERE clause. No match
     * gives null, and so does any exception, such as a row whose tenant id is null.
     */
    String getEmojiconInfoIconsJson(String tenantId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getReadableDatabase();
            String sql = "select * from " + EMOJICON_INFO_TABLE_NAME;
            cursor = db.rawQuery(sql, new String[]{});
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(COLUMN_EMOJICON_INFO_TENANTID));
                if(id.equals(tenantId)) {
                    return cursor.getString(cursor.getColumnIndex(COLUMN_EMOJICON_INFO_ICONS_JSON));
                }
            }

            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if(cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Same full scan as getEmojiconInfoIconsJson, but returns the packages JSON column.
     */
    String getEmojiconInfoPackagesJson(String tenantId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getReadableDatabase();
            String sql = "select * from " + EMOJICON_INFO_TABLE_NAME;
            cursor = db.rawQuery(sql, new String[]{});
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(COLUMN_EMOJICON_INFO_TENANTID));
                if(id.equals(tenantId)) {
                    return cursor.getString(cursor.getColumnIndex(COLUMN_EMOJICON_INFO_PACKAGES_JSON));
                }
            }

            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if(cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Sets a new status on the conversation's marketing rows, optionally only those currently in
     * marketingStatus. For example, "c1" with "sent" builds conversation_id=? and status=? with
     * args ["c1", "sent"], while an empty marketingStatus updates every row of "c1". True means at
     * least one row changed.
     */
    boolean updateMarketingInfoStatusByConversationId(String conversationId, String marketingStatus, String status) {
        if(TextUtils.isEmpty(conversationId))
        {
            EMLog.e(TAG, "conversationId is null");
            return false;
        }

        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
        if (!db.isOpen()) {
            return false;
        }

        StringBuilder condition = new StringBuilder();
        List<String> argList = new ArrayList<>();
        condition.append(COLUMN_MARKETING_INFO_CONVERSATIONID).append("=? ");
        argList.add(conversationId);
        if(!TextUtils.isEmpty(marketingStatus)) {
            condition.append(" and ").append(COLUMN_MARKETING_INFO_STATUS).append("=? ");
            argList.add(marketingStatus);
        }

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_MARKETING_INFO_STATUS, status);
        long rowId = db.updateWithOnConflict(MARKETING_INFO_TABLE_NAME, cv, condition.toString(), argList.toArray(new String[argList.size()]), SQLiteDatabase.CONFLICT_IGNORE);
        if (rowId <= 0) {
            return false;
        }

        return true;
    }

    /**
     * Uses the same optional status filter as the update above. True only when something was
     * deleted.
     */
    boolean deleteMarketingInfoByConversationId(String conversationId, String status) {
        if(TextUtils.isEmpty(conversationId))
        {
            EMLog.e(TAG, "conversationId is null");
            return false;
        }

        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
        if (!db.isOpen()) {
            return false;
        }

        StringBuilder condition = new StringBuilder();
        List<String> argList = new ArrayList<>();
        condition.append(COLUMN_MARKETING_INFO_CONVERSATIONID).append("=? ");
        argList.add(conversationId);
        if(!TextUtils.isEmpty(status)) {
            condition.append(" and ").append(COLUMN_MARKETING_INFO_STATUS).append("=? ");
            argList.add(status);
        }

        long result = db.delete(MARKETING_INFO_TABLE_NAME, condition.toString(), argList.toArray(new String[argList.size()]));
        if(result <= 0) {
            return false;
        }
        return true;
    }

    /**
     * With no status filter, every marketing row of the conversation is removed.
     */
    boolean deleteMarketingInfoByConversationId(String conversationId) {
        return deleteMarketingInfoByConversationId(conversationId, null);
    }

    /**
     * Collects marketing ids for the conversation, filtered by status when one is given. An empty
     * id, a closed database or an error gives an empty or partial list.
     */
    List<String> getMarketingIdsByConversationId(String conversationId, String status) {
        List<String> marketingIds = new ArrayList<>();
        if(TextUtils.isEmpty(conversationId))
        {
            EMLog.e(TAG, "conversationId is null");
            return marketingIds;
        }

        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getReadableDatabase();
        if (!db.isOpen()) {
            return marketingIds;
        }

        Cursor cursor = null;
        try {
            StringBuilder condition = new StringBuilder();
            List<String> argList = new ArrayList<>();
            condition.append(COLUMN_MARKETING_INFO_CONVERSATIONID).append("=? ");
            argList.add(conversationId);
            if(!TextUtils.isEmpty(status)) {
                condition.append(" and ").append(COLUMN_MARKETING_INFO_STATUS).append("=? ");
                argList.add(status);
            }

            String sql = "select * from " + MARKETING_INFO_TABLE_NAME +  " where " + condition.toString();
            cursor = db.rawQuery(sql,  argList.toArray(new String[argList.size()]));
            while (cursor.moveToNext()) {
                String marketingId = cursor.getString(cursor.getColumnIndex(COLUMN_MARKETING_INFO_ID));
                marketingIds.add(marketingId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return marketingIds;
    }

    /**
     * Stores a request for later retrieval by key. A missing id is filled with a random UUID on
     * the passed object itself, so the caller can later delete by that id. An id already present
     * is ignored and returns false.
     */
    boolean addRequestInfo(RequestInfo info) {
        if(info == null) {
            return false;
        }

        if(info.id == null) {
            info.id = UUID.randomUUID().toString();
        }

        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
        if (!db.isOpen()) {
            return false;
        }

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_REQUEST_INFO_ID, info.id);
        cv.put(COLUMN_REQUEST_INFO_URL, info.url);
        cv.put(COLUMN_REQUEST_INFO_PARAMS,info.params);
        cv.put(COLUMN_REQUEST_INFO_KEY,info.key);
        long rowId = db.insertWithOnConflict(REQUEST_INFO_TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        if (rowId <= 0) {
            return false;
        }

        return true;
    }

    /**
     * Returns every stored request whose key matches, in no specified order. Rows read before an
     * error are kept.
     */
    List<RequestInfo> getRequestInfoByKey(String key) {
        List<RequestInfo> requestInfos = new ArrayList<>();
        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getReadableDatabase();
        if (!db.isOpen()) {
            return requestInfos;
        }

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " + REQUEST_INFO_TABLE_NAME + " where " + COLUMN_REQUEST_INFO_KEY + "=? ",
                    new String[]{key});
            while(cursor.moveToNext()) {
                RequestInfo info = new RequestInfo();
                info.id = cursor.getString(cursor.getColumnIndex(COLUMN_REQUEST_INFO_ID));
                info.url = cursor.getString(cursor.getColumnIndex(COLUMN_REQUEST_INFO_URL));
                info.params = cursor.getString(cursor.getColumnIndex(COLUMN_REQUEST_INFO_PARAMS));
                info.key = cursor.getString(cursor.getColumnIndex(COLUMN_REQUEST_INFO_KEY));

                requestInfos.add(info);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return requestInfos;
    }

    /**
     * An empty id is rejected before the database is opened. True only when a row was removed.
     */
    boolean deleteRequestInfoById(String id) {
        if(TextUtils.isEmpty(id)) {
            EMLog.e(TAG, "id cannot is null");
            return false;
        }

        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
        if (!db.isOpen()) {
            return false;
        }

        long result = db.delete(REQUEST_INFO_TABLE_NAME, COLUMN_REQUEST_INFO_ID + "=?", new String[]{id});
        if(result <= 0) {
            return false;
        }
        return true;
    }

    /**
     * A single statement removes the conversation row only when no chat row for the participant
     * remains. Recalled rows count as remaining. The participant is bound twice, once for each
     * placeholder.
     */
    private void deleteConversationIfNoMessages(String participate) {
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            db.execSQL("delete from " + CONVERSATION_LIST_TABLE_NAME + " where " + COLUMN_CONVERSATION_LIST_USERNAME + " =?"
                    + " and " + " not exists (select null from " + CHAT_TABLE_NAME + " where " + COLUMN_PARTICIPANT + " =? )", new String[]{participate, participate});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the conversation_list row; its messages stay. Because
     * loadAllParticipantsWithMsgs joins against this table, those messages no longer appear in the
     * conversation load.
     */
    void deleteConversation(String participate) {
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            if (!db.isOpen()) {
                return;
            }

            db.execSQL("delete from " + CONVERSATION_LIST_TABLE_NAME +" where " + COLUMN_CONVERSATION_LIST_USERNAME + " =?", new String[]{participate});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ContentValues stores the boolean as integer 1 or 0, which loadMsgFromCursor reads back by
     * comparing with 1.
     */
    void updateMessageListened(String msgId, boolean isListened) {
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            if (! db.isOpen()) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put(COLUMN_MSG_ISLISTENED, isListened);
            db.update(CHAT_TABLE_NAME, values, COLUMN_MSG_ID + " = ?", new String[]{msgId});
            EMLog.d(TAG, "update msg:" + msgId + " isListened:" + isListened);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Concatenating with "" turns a null newId into the text "null". The update goes through
     * getInstance(), which can lazily bind the manager if needed.
     */
    public void updateMessageId(String oldId, String newId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MSG_ID, newId + "");
        getInstance().updateMessage(oldId, values);
    }

    /**
     * Applies arbitrary column values to every row with this msgid. Unlike most methods here,
     * exceptions are not caught and reach the caller.
     */
    void updateMessage(String msgId, ContentValues values) {
        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
        if (! db.isOpen()) {
            return;
        }
        db.update(CHAT_TABLE_NAME, values, COLUMN_MSG_ID + " = ?", new String[]{msgId});
    }

    /**
     * A missing row gives 0, and a stored negative count is also reported as 0, so the result is
     * never negative.
     */
    int getConversationUnreadCount(String conversationId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getReadableDatabase();
            if (!db.isOpen()) {
                return 0;
            }

            int count = 0;
            cursor = db.rawQuery("select " + COLUMN_UNREAD_COUNT + " from " + UNREAD_TABLE_NAME + " where " + COLUMN_UNREAD_CONVERSATION_ID + " =? ",
                    new String[]{conversationId});
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex(COLUMN_UNREAD_COUNT));
            }
            if (count >= 0) {
                return count;
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if(cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * conversation_id is the primary key, so replace overwrites any earlier count for the
     * conversation. Every exception is silently dropped.
     */
    void saveConversationUnreadCount(String conversationId, int count) {
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            if (!db.isOpen()) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put(COLUMN_UNREAD_CONVERSATION_ID, conversationId);
            values.put(COLUMN_UNREAD_COUNT, count);
            db.replace(UNREAD_TABLE_NAME, null, values);
        } catch (Exception e) {}
    }

    void deleteConversationUnreadrecord(String conversationId) {
        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
        if (!db.isOpen()) {
            return;
        }
        // No exception handling here, so database errors reach the caller.
        db.delete(UNREAD_TABLE_NAME, COLUMN_UNREAD_CONVERSATION_ID + " = ?", new String[]{conversationId});
    }

    /**
     * Columns are read by position, 0 for the conversation id and 1 for the count, matching the
     * order in the unread table's create statement. Only conversations whose count is above zero
     * are returned.
     */
    public List<String> getConversationsUnread() {
        ArrayList<String> conversations = new ArrayList<String>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getReadableDatabase();
            cursor = db.rawQuery("select * from " + UNREAD_TABLE_NAME, new String[]{});
            while (cursor.moveToNext()) {
                String conversationId = cursor.getString(0);
                int count = cursor.getInt(1);
                if (count > 0) {
                    conversations.add(conversationId);
                }
            }
        } catch (Exception e) {
            return conversations;
        } finally {
            if(cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
        return conversations;
    }

    /**
     * Only updates an existing conversation_list row and never inserts one. A null ext is stored
     * as an empty string.
     */
    void setExtField(String username, String ext) {
        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
        if (!db.isOpen()) {
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_CONVERSATION_LIST_EXT, ext == null ? "" : ext);
            db.update(CONVERSATION_LIST_TABLE_NAME, values, COLUMN_CONVERSATION_LIST_USERNAME + " = ?", new String[]{username});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A closed database, a missing row or an error each give "". A row whose ext column is NULL
     * returns null.
     */
    String getExtField(String conversationId) {
        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getReadableDatabase();
        if (!db.isOpen()) {
            return "";
        }

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select " + COLUMN_CONVERSATION_LIST_EXT + " from " + CONVERSATION_LIST_TABLE_NAME + " where " + COLUMN_CONVERSATION_LIST_USERNAME + " =? ",
                    new String[]{conversationId});
            if (!cursor.moveToFirst()) {
                return "";
            }

            return cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if(cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * The visitor id is the primary key, so replace overwrites any row with the same id. The row
     * also records the client's current user name and the target, which getVisitorUserId matches
     * on.
     */
    boolean saveVisitorInfo(String toUser, String visitorUserId) {
        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
        if (!db.isOpen()) {
            return false;
        }

        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_VISITOR_INFO_ID, visitorUserId);
            values.put(COLUMN_VISITOR_INFO_USERNAME, ChatClient.getInstance().currentUserName());
            values.put(COLUMN_VISITOR_INFO_TO, toUser);
            long rowId = db.replace(VISITOR_INFO_TABLE_NAME, null, values);
            if (rowId <= 0) {
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Looks up by the pair of the client's current user and toUser, and returns "" when there is
     * no row or on error.
     */
    String getVisitorUserId(String toUser) {
        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getReadableDatabase();
        if (!db.isOpen()) {
            return "";
        }

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select " + COLUMN_VISITOR_INFO_ID + " from " + VISITOR_INFO_TABLE_NAME + " where " + COLUMN_VISITOR_INFO_USERNAME + "=? and " + COLUMN_VISITOR_INFO_TO + "=? ",
                    new String[]{ChatClient.getInstance().currentUserName(), toUser});
            if (!cursor.moveToFirst()) {
                return "";
            }

            return cursor.getString(cursor.getColumnIndex(COLUMN_VISITOR_INFO_ID));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if(cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * An empty id reports true, so blank ids are treated as already seen. A closed database or a
     * query error reports false.
     */
    boolean isExistCmdMessage(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return true;
        }

        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getReadableDatabase();
        if (!db.isOpen()) {
            return false;
        }

        boolean isExist = false;
        String sql = "select " + COLUMN_CMD_MSG_ID + " from " + CMD_MSG_TABLE_NAME + " where " + COLUMN_CMD_MSG_ID + "=? ";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, new String[]{messageId});
            if (cursor.moveToNext()) {
                isExist = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
        return isExist;
    }

    /**
     * Records a command message once. Non-CMD messages are rejected, a non-positive time is
     * replaced with the current time, and a msgid already present is ignored with CONFLICT_IGNORE,
     * which makes the method return false.
     */
    boolean insertCmdMessage(Message message) {
        if (message == null) {
            return false;
        }

        if (message.getType() != Message.Type.CMD) {
            EMLog.d(TAG, "Non-command message,msgid->" + message.messageId());
            return false;
        }

        EMCmdMessageBody cmdBody = (EMCmdMessageBody) message.body();
        String messageId = message.messageId();
        // The full message is kept as JSON in the ext column, encoded with the second argument
        // false, in contrast with the true used for chat bodies.
        String ext = KefuMessageEncoder.getJSONMsg(message, false);
        long timestamp = message.messageTime();
        if (timestamp <= 0) {
            timestamp = System.currentTimeMillis();
        }

        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
        if (!db.isOpen()) {
            return false;
        }

        ContentValues cvs = new ContentValues();
        cvs.put(COLUMN_CMD_MSG_ID, messageId);
        cvs.put(COLUMN_CMD_MSG_ACTION, cmdBody.action());
        cvs.put(COLUMN_CMD_MSG_FROM, message.from());
        cvs.put(COLUMN_CMD_MSG_TO, message.to());
        cvs.put(COLUMN_CMD_MSG_EXT, ext);
        cvs.put(COLUMN_CMD_MSG_TIMESTAMP, timestamp);
        long rowId = db.insertWithOnConflict(CMD_MSG_TABLE_NAME, null, cvs, SQLiteDatabase.CONFLICT_IGNORE);
        if (rowId <= 0) {
            EMLog.e(TAG, "cmd Message insert failed:msgid:" + messageId);
            return false;
        }

        return true;
    }

    /**
     * Removes command messages older than the given number of days. For example, 3 gives a cutoff
     * of now minus 259,200,000. Zero or negative values delete nothing, and any exception is
     * silently dropped.
     */
    void deleteCmdMessages(int numberDayBefore) {
        if (numberDayBefore <= 0) {
            return;
        }

        try {
            long currentTime = System.currentTimeMillis();
            // timestamps are stored in milliseconds
            long oneDay = 24L * 60 * 60 * 1000;
            // The long literal in oneDay keeps this multiplication in long arithmetic, so large
            // day counts do not overflow int.
            long theDateTime = currentTime - oneDay * numberDayBefore;
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            if (!db.isOpen()) {
                return;
            }
            db.delete(CMD_MSG_TABLE_NAME, COLUMN_CMD_MSG_TIMESTAMP + "<? ", new String[]{String.valueOf(theDateTime)});
        } catch (Exception e) {}
    }

    /* package */ static final String DATABASE_NAME = "_kefumsg.db";
    /**
     * onUpgrade branches on versions below 5 and below 7. Raising this number runs onUpgrade on
     * the next open of an existing file.
     */
    private static final int DATABASE_VERSION = 8;

    private static final String COLUMN_ID = "_id";
    /**
     * Local message id. It is not a unique column, so updates and deletes keyed on it affect every
     * matching row.
     */
    private static final String COLUMN_MSG_ID = "msgid";
    /** IM message id */
    static final String COLUMN_IM_MSG_ID = "immsgid";
    static final String COLUMN_MSG_TIME = "msgtime";
    private static final String COLUMN_MSG_DIR = "msgdir";
    private static final String COLUMN_PARTICIPANT = "participant";
    private static final String COLUMN_MSG_BODY = "msgbody";
    /**
     * Written as null by saveMessage. Queried by getConversationMessageCount when isGroup is true
     * and by deleteChatMsgs.
     */
    private static final String COLUMN_MSG_GROUP = "groupname";
    private static final String COLUMN_MSG_ISACKED = "isacked";
    private static final String COLUMN_MSG_ISDELIVERED = "isdelivered";
    static final String COLUMN_MSG_STATUS = "status";
    private static final String COLUMN_MSG_ISLISTENED = "islistened";
    private static final String COLUMN_MSG_TYPE = "msgtype";
    private static final String COLUMN_MSG_EXT_MSG_ID = "extMsgId";
    /**
     * Declared as bit with default 0. saveMessage never sets it, so new rows start unrecalled, and
     * recallMessage sets it to 1.
     */
    private static final String COLUMN_MSG_RECALLED = "recalled";


    /**
     * the table name to save message
     */
    private static final String CHAT_TABLE_NAME = "chat";

    /**
     * the table name to save unread count for each participant
     */
    private static final String UNREAD_TABLE_NAME = "unreadcount";
    /**
     * Primary key of the unread table, which lets saveConversationUnreadCount use replace.
     */
    private static final String COLUMN_UNREAD_CONVERSATION_ID = "conversation_id";
    private static final String COLUMN_UNREAD_COUNT = "count";

    private static final String CONVERSATION_LIST_TABLE_NAME="conversation_list";
    /**
     * Primary key of conversation_list. Chat rows join to it through the participant column.
     */
    private static final String COLUMN_CONVERSATION_LIST_USERNAME="username";
    private static final String COLUMN_CONVERSATION_OFFICIAL_ACCOUNT="official_account";
    private static final String COLUMN_CONVERSATION_MARKETING="marketing";
    private static final String COLUMN_CONVERSATION_LIST_EXT="ext";

    private static final String VISITOR_INFO_TABLE_NAME="visitor_info";
    /**
     * Holds the client's current user name, while COLUMN_VISITOR_INFO_ID holds the visitor id used
     * as the primary key.
     */
    private static final String COLUMN_VISITOR_INFO_USERNAME="username";
    private static final String COLUMN_VISITOR_INFO_TO="im_number";
    private static final String COLUMN_VISITOR_INFO_ID="id";
    private static final String COLUMN_VISITOR_INFO_EXT="ext";


    private static final String MARKETING_INFO_TABLE_NAME="marketing_info";
    /**
     * Primary key of marketing_info. Duplicates are ignored on insert.
     */
    private static final String COLUMN_MARKETING_INFO_ID="id";
    private static final String COLUMN_MARKETING_INFO_CONVERSATIONID="conversation_id";
    private static final String COLUMN_MARKETING_INFO_STATUS="status";

    private static final String REQUEST_INFO_TABLE_NAME = "request_info";
    private static final String COLUMN_REQUEST_INFO_ID="id";
    private static final String COLUMN_REQUEST_INFO_URL="url";
    private static final String COLUMN_REQUEST_INFO_PARAMS ="params";
    /**
     * Requests are grouped under this column, and getRequestInfoByKey selects by it.
     */
    private static final String COLUMN_REQUEST_INFO_KEY = "keyname";

    private static final String EMOJICON_INFO_TABLE_NAME = "emojicon_info";
    /**
     * Primary key of emojicon_info, and the only lookup field for the JSON columns.
     */
    private static final String COLUMN_EMOJICON_INFO_TENANTID ="tenantId";
    private static final String COLUMN_EMOJICON_INFO_ICONS_JSON ="icons_json";
    private static final String COLUMN_EMOJICON_INFO_PACKAGES_JSON ="packages_json";


    private static final String CMD_MSG_TABLE_NAME ="cmdMessages";
    /**
     * Primary key of the command table, so each command message id is stored at most once.
     */
    private static final String COLUMN_CMD_MSG_ID ="msgid";
    private static final String COLUMN_CMD_MSG_ACTION ="actionname";
    private static final String COLUMN_CMD_MSG_FROM ="msgfrom";
    private static final String COLUMN_CMD_MSG_TO ="msgto";
    private static final String COLUMN_CMD_MSG_EXT ="ext";
    private static final String COLUMN_CMD_MSG_TIMESTAMP ="timestamp";


    /**
     * VEC messages live in their own table, keyed for lookups by rtc session id together with
     * msgid rather than by participant alone.
     */
    private static final String VEC_CHAT_TABLE_NAME = "vecmessages";
    private static final String COLUMN_IM_SERVICE_NUM = "imservicenum";
    private static final String COLUMN_BODY_TYPE = "bodytype";
    /**
     * saveVecMessage fills this with the same value as the message time column.
     */
    public static final String COLUMN_SERVER_TIME = "servertime";
    private static final String COLUMN_CALL_ID = "callid";
    private static final String COLUMN_RTC_SESSION_ID = "rtcsessionid";
    private static final String COLUMN_RTC_FROM_USER_NAME = "from_user_name";
    /**
     * the create sql for the vec message table
     */
    private static final String CREATE_VEC_CHAT_TABLE = "create table if not exists " + VEC_CHAT_TABLE_NAME + " ("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_MSG_ID + " text, "
            + COLUMN_MSG_TIME + " integer, "
            + COLUMN_MSG_DIR + " integer, "
            + COLUMN_PARTICIPANT + " text, "
            + COLUMN_IM_SERVICE_NUM + " text, "
            + COLUMN_MSG_STATUS + " integer, "
            + COLUMN_MSG_BODY + " text, "
            + COLUMN_MSG_TYPE + " integer, "
            + COLUMN_BODY_TYPE + " text, "
            + COLUMN_RTC_FROM_USER_NAME + " text, "
            + COLUMN_SERVER_TIME + " integer, "
            + COLUMN_CALL_ID + " integer, "
            + COLUMN_RTC_SESSION_ID + " text"
            + ");";

    /**
     * File records for VEC messages, written by saveVecPathMessage and read back as
     * FilePathMessage objects.
     */
    private static final String VEC_FILE_TABLE_NAME = "vecfiles";
    private static final String VEC_COLUMN_MSG_ID = "msgid";
    private static final String VEC_COLUMN_MSG_TIME = "msgtime";
    private static final String VEC_COLUMN_MSG_DIR = "msgdir";
    private static final String VEC_COLUMN_URL = "url";
    private static final String VEC_COLUMN_LOCAL_URL = "localurl";
    private static final String VEC_COLUMN_FILE_NAME = "filename";
    private static final String VEC_COLUMN_FILE_TYPE = "filetype";
    private static final String VEC_COLUMN_TYPE = "type";
    private static final String VEC_COLUMN_THUMB_URL = "thumburl";
    private static final String VEC_COLUMN_LOCAL_THUMB_URL = "localthumburl";
    /**
     * Reuses the "imservicenum" column name, but saveVecPathMessage stores the message participant
     * in it.
     */
    private static final String VEC_COLUMN_USER_NAME = "imservicenum";
    private static final String VEC_COLUMN_SESSION_ID = "rtcsessionid";
    private static final String VEC_COLUMN_LOCAL_TYPE = "localtype";
    /**
     * saveVecPathMessage always writes "" to this column and 0 to the next one.
     */
    private static final String VEC_COLUMN_ONE = "columnone";
    private static final String VEC_COLUMN_TWO = "columntwo";




    /**
     * Column types matter on read: the type columns are read with getInt, while the integer
     * columntwo is read with getString.
     */
    private static final String  CREATE_VEC_FILE_TABLE = "create table if not exists " + VEC_FILE_TABLE_NAME + " ("
            + COLUMN_ID + " integer primary key autoincrement, "
            + VEC_COLUMN_MSG_ID + " text, "
            + VEC_COLUMN_MSG_TIME + " integer, "
            + VEC_COLUMN_MSG_DIR + " integer, "
            + VEC_COLUMN_URL + " text, "
            + VEC_COLUMN_LOCAL_URL + " text, "
            + VEC_COLUMN_FILE_NAME + " text, "
            + VEC_COLUMN_FILE_TYPE + " text, "
            + VEC_COLUMN_TYPE + " integer, "
            + VEC_COLUMN_LOCAL_TYPE + " integer, "
            + VEC_COLUMN_THUMB_URL + " text, "
            + VEC_COLUMN_LOCAL_THUMB_URL + " text, "
            + VEC_COLUMN_USER_NAME + " text, "
            + VEC_COLUMN_ONE + " text, "
            + VEC_COLUMN_TWO + " integer, "
            + VEC_COLUMN_SESSION_ID + " text"
            + ");";

    /**
     * the create sql for the message table
     */
    private static final String CREATE_CHAT_TABLE = "create table if not exists " + CHAT_TABLE_NAME + " ("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_MSG_ID + " text, "
            + COLUMN_IM_MSG_ID + " text, "
                + COLUMN_MSG_TIME + " integer, "
                + COLUMN_MSG_DIR + " integer, "
            + COLUMN_MSG_ISACKED + " integer, "
            + COLUMN_MSG_ISDELIVERED + " integer, "
            + COLUMN_MSG_STATUS + " integer,"
            + COLUMN_PARTICIPANT + " text not null, "
            + COLUMN_MSG_ISLISTENED + " integer, "
                + COLUMN_MSG_BODY + " text not null,"
            + COLUMN_MSG_TYPE + " integer, "
            + COLUMN_MSG_EXT_MSG_ID + " text, "
            + COLUMN_MSG_RECALLED + " bit default 0, "
            + COLUMN_MSG_GROUP + " text"
            + ");";

    /**
     * the create sql for the unread count table
     */
    private static final String CREATE_UNREAD_COUNT_TABLE = "create table if not exists " + UNREAD_TABLE_NAME + " ("
            + COLUMN_UNREAD_CONVERSATION_ID + " text primary key, "
            + COLUMN_UNREAD_COUNT + " integer);";

    /**
     * the table create sql for the conversation list.
     */
    private static final String CREATE_CONVERSATION_LIST_TABLE = "create table if not exists " +
            CONVERSATION_LIST_TABLE_NAME +" ("
            + COLUMN_CONVERSATION_LIST_USERNAME+" text primary key, "
            + COLUMN_CONVERSATION_OFFICIAL_ACCOUNT+" text, "
            + COLUMN_CONVERSATION_MARKETING+ " text, "
            + COLUMN_CONVERSATION_LIST_EXT+" text"
            + ");";

    /**
     * The visitor id is the primary key, so each visitor id maps to one user/target pair.
     */
    private static final String CREATE_VISITOR_INFO_TABLE="create table if not exists "+
            VISITOR_INFO_TABLE_NAME +" ("
            + COLUMN_VISITOR_INFO_ID+" text primary key, "
            + COLUMN_VISITOR_INFO_USERNAME+" text, "
            + COLUMN_VISITOR_INFO_TO+ " text, "
            + COLUMN_VISITOR_INFO_EXT+" text"
            + ");";

    /**
     * A marketing id belongs to one conversation and one status string at a time.
     */
    private static final String CREATE_MARKETING_INFO_TABLE="create table if not exists "+
            MARKETING_INFO_TABLE_NAME+ " ("
            + COLUMN_MARKETING_INFO_ID+" text primary key, "
            + COLUMN_MARKETING_INFO_CONVERSATIONID+" text, "
            + COLUMN_MARKETING_INFO_STATUS+" text"
            + ");";

    /**
     * Recreated empty by onUpgrade for files older than version 7, which discards any stored
     * requests.
     */
    private static final String CREATE_REQUEST_INFO_TABLE="create table if not exists "+
            REQUEST_INFO_TABLE_NAME+ " ("
            + COLUMN_REQUEST_INFO_ID +" text primary key, "
            + COLUMN_REQUEST_INFO_URL+" text, "
            + COLUMN_REQUEST_INFO_PARAMS +" text, "
            + COLUMN_REQUEST_INFO_KEY +" text"
            + ");";

    /**
     * One row per tenant, holding two JSON strings.
     */
    private static final String CREATE_EMOJIICON_INFO_TABLE= "create table if not exists "+
            EMOJICON_INFO_TABLE_NAME +" ("
            + COLUMN_EMOJICON_INFO_TENANTID +" text primary key, "
            + COLUMN_EMOJICON_INFO_ICONS_JSON+" text, "
            + COLUMN_EMOJICON_INFO_PACKAGES_JSON +" text"
            + ");";


    /**
     * Dropped and recreated by onUpgrade for versions 5 and 6, and kept by the drop done for
     * versions below 5.
     */
    private static final String CREATE_CMD_MSG_TABLE= "create table if not exists "+
            CMD_MSG_TABLE_NAME +" ("
            + COLUMN_CMD_MSG_ID +" text primary key, "
            + COLUMN_CMD_MSG_ACTION +" text, "
            + COLUMN_CMD_MSG_FROM +" text, "
            + COLUMN_CMD_MSG_TO +" text, "
            + COLUMN_CMD_MSG_EXT +" text, "
            + COLUMN_CMD_MSG_TIMESTAMP +" integer"
            + ");";



    /**
     * Single shared open helper. It fixes the user name at construction and reuses that database
     * file until closeDB clears the instance.
     */
    private static class EMChatDBOpenHelper extends SQLiteOpenHelper {
        private static EMChatDBOpenHelper instance = null;

        private String username;

        private EMChatDBOpenHelper(Context context, String username) {
            // The file name is the lowercased user name followed by DATABASE_NAME. For example,
            // "Alice" opens "alice_kefumsg.db", so user names differing only by case share one
            // file.
            super(context, username.toLowerCase() + DATABASE_NAME, null, DATABASE_VERSION);
            this.username = username.toLowerCase();
            EMLog.e(TAG, "create kefu chatdb for:" + this.username);
        }

        /**
         * The username argument only matters when no helper exists. Later calls with a different
         * name still return the helper for the first name.
         */
        public synchronized static EMChatDBOpenHelper getInstance(Context context, String username) {
            if (instance == null) {
                instance = new EMChatDBOpenHelper(context, username);
            }

            return instance;
        }

        /**
         * Opening a writable database just to close it means a helper that was never used still
         * creates or opens its file here. The instance is cleared even if closing fails.
         */
        static synchronized void closeDB() {
            if(instance != null) {
                try {
                    SQLiteDatabase db = instance.getWritableDatabase();
                    db.close();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                instance = null;
            }
        }

        /**
         * Drops the auxiliary tables but keeps chat and cmdMessages, so message history survives
         * the upgrade path below version 5.
         */
        private void dropTableDB(SQLiteDatabase db) {
            db.execSQL("drop table if exists " + UNREAD_TABLE_NAME);
            db.execSQL("drop table if exists " + CONVERSATION_LIST_TABLE_NAME);
            db.execSQL("drop table if exists " + VISITOR_INFO_TABLE_NAME);
            db.execSQL("drop table if exists " + MARKETING_INFO_TABLE_NAME);
            db.execSQL("drop table if exists " + REQUEST_INFO_TABLE_NAME);
            db.execSQL("drop table if exists " + EMOJICON_INFO_TABLE_NAME);
        }

        /**
         * Drops every non-VEC table, including chat and cmdMessages, but leaves the two VEC tables
         * in place.
         */
        private void dropAllTableDB(SQLiteDatabase db){
            db.execSQL("drop table if exists " + CHAT_TABLE_NAME);
            db.execSQL("drop table if exists " + UNREAD_TABLE_NAME);
            db.execSQL("drop table if exists " + CONVERSATION_LIST_TABLE_NAME);
            db.execSQL("drop table if exists " + VISITOR_INFO_TABLE_NAME);
            db.execSQL("drop table if exists " + MARKETING_INFO_TABLE_NAME);
            db.execSQL("drop table if exists " + REQUEST_INFO_TABLE_NAME);
            db.execSQL("drop table if exists " + EMOJICON_INFO_TABLE_NAME);
            db.execSQL("drop table if exists " + CMD_MSG_TABLE_NAME);
        }

        /**
         * The core tables are created without guarding, so a failure there aborts creation. The
         * two VEC tables are created inside their own try blocks, so their failure is only
         * printed.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_CHAT_TABLE);
            db.execSQL(CREATE_UNREAD_COUNT_TABLE);
            db.execSQL(CREATE_CONVERSATION_LIST_TABLE);
            db.execSQL(CREATE_VISITOR_INFO_TABLE);
            db.execSQL(CREATE_MARKETING_INFO_TABLE);
            db.execSQL(CREATE_REQUEST_INFO_TABLE);
            db.execSQL(CREATE_EMOJIICON_INFO_TABLE);
            db.execSQL(CREATE_CMD_MSG_TABLE);
            try{
                db.execSQL(CREATE_VEC_CHAT_TABLE);
            }catch (Exception e){
                e.printStackTrace();
            }

            try{
                db.execSQL(CREATE_VEC_FILE_TABLE);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Files older than 5 lose the auxiliary tables and get every missing table recreated;
         * create-if-not-exists leaves existing chat and cmd tables with their old columns.
         * Versions 5 and 6 get request_info and cmdMessages recreated empty. Version 7 only gains
         * the VEC tables if missing. Every path ends by trying to create both VEC tables.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading from version " + oldVersion + " to " + newVersion);
            if(oldVersion < 5) {
                dropTableDB(db);

                // onCreate only creates missing tables, so the chat table kept by dropTableDB is
                // not rebuilt here.
                onCreate(db);
            }else if(oldVersion < 7) {
                String sql = "drop table if exists " + REQUEST_INFO_TABLE_NAME;
                db.execSQL(sql);
                sql = "drop table if exists " + CMD_MSG_TABLE_NAME;
                db.execSQL(sql);

                sql = CREATE_CMD_MSG_TABLE;
                db.execSQL(sql);

                sql = CREATE_REQUEST_INFO_TABLE;
                db.execSQL(sql);
            }

            try{
                db.execSQL(CREATE_VEC_CHAT_TABLE);
            }catch (Exception e){
                e.printStackTrace();
            }

            try{
                db.execSQL(CREATE_VEC_FILE_TABLE);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Inserts one VEC message row tied to the given rtc session. The participant is chosen as in
     * saveMessage, INPROGRESS is stored as CREATE, the current VecChatManager service number is
     * recorded, and an empty VEC user name becomes "".
     */
    boolean saveVecMessage(String mRtcSessionId, Message message) {
        try {
            EMLog.e(TAG, "saveVecMessage rtcSession = " + mRtcSessionId);
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            if (! db.isOpen()) {
                return false;
            }

            ContentValues values = new ContentValues();
            values.put(COLUMN_MSG_ID, message.messageId());
            values.put(COLUMN_MSG_TIME, message.messageTime());
            values.put(COLUMN_MSG_DIR, message.direct().ordinal());
            values.put(COLUMN_IM_SERVICE_NUM, VecChatManager.getInstance().mImServiceNum);
            values.put(COLUMN_RTC_FROM_USER_NAME, TextUtils.isEmpty(message.getVecUserName()) ?"":message.getVecUserName());
            EMLog.e(TAG, "db saveVecMessage mImServiceNum = " + VecChatManager.getInstance().mImServiceNum);

            String participate = (message.from().equals(currentUserName)) ? message.to() : message.from();
            values.put(COLUMN_PARTICIPANT, participate);

            Status msgStatus = message.status();
            if(msgStatus == Status.INPROGRESS){
                msgStatus = Status.CREATE;
            }
            values.put(COLUMN_MSG_STATUS, msgStatus.ordinal());
            values.put(COLUMN_MSG_BODY, KefuMessageEncoder.getVecJSONMsg(message, true));
            values.put(COLUMN_MSG_TYPE, message.getType().ordinal());
            // Server time is filled with the local message time, and call id is always 0.
            values.put(COLUMN_SERVER_TIME, message.messageTime());
            values.put(COLUMN_CALL_ID, 0);
            values.put(COLUMN_RTC_SESSION_ID,mRtcSessionId);
            db.insert(VEC_CHAT_TABLE_NAME, null, values);
            EMLog.d(TAG, "save vec msg to db");
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.e(TAG, "db saveVecMessage error = " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Stores json as the message's "vec_send_message" attribute and rewrites the row body from the
     * re-encoded message. If setting the attribute fails, the body is still rewritten without it.
     * Rows are matched by session id and msgid together.
     */
    void updateMessageBodyContent(String rtcSessionId, Message message, JSONObject json){
        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
        if (! db.isOpen()) {
            return;
        }
        try {
            message.setAttribute("vec_send_message", json);
        }catch (Exception e){
            e.printStackTrace();

        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_MSG_BODY, KefuMessageEncoder.getVecJSONMsg(message, true));
        db.update(VEC_CHAT_TABLE_NAME, values, COLUMN_RTC_SESSION_ID + " =? and "+COLUMN_MSG_ID+"=?",
                new String[]{rtcSessionId,message.messageId()});
    }
    /**
     * Returns the session's newest pageSize messages, newest first. Rows whose body cannot be
     * decoded are skipped, so the page can be shorter than pageSize.
     */
    public List<Message> findVecMessages(String mRtcSessionId,int pageSize){
        EMLog.e(TAG, "db findVecMessages rtcSessionId = " + mRtcSessionId);
        ArrayList<Message> msgList = new ArrayList<Message>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getReadableDatabase();
            if (!db.isOpen()) {
                return msgList;
            }
            String sql = "select * from " + VEC_CHAT_TABLE_NAME + " where " + COLUMN_RTC_SESSION_ID + " =? order by " + COLUMN_MSG_TIME + " desc limit ?";
            cursor = db.rawQuery(sql, new String[]{mRtcSessionId,String.valueOf(pageSize)});

            while (cursor.moveToNext()) {
                Message msg = loadVecMsgFromCursor(cursor);
                if (msg != null) {
                    msgList.add(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.e(TAG, "db findVecMessages error = " + e.getMessage());
            return msgList;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return msgList;
    }

    /**
     * Restores id, time, VEC user name, direction and status from the row columns, like
     * loadMsgFromCursor. Acked, delivered, listened and unread flags are not restored for VEC
     * rows.
     */
    private Message loadVecMsgFromCursor(Cursor cursor) {
        String jsonMsg = cursor.getString(cursor.getColumnIndex(COLUMN_MSG_BODY));
        Message msg = KefuMessageEncoder.getVecMsgFromJson(jsonMsg);
        if (msg == null) {
            return null;
        }

        msg.setMsgId(cursor.getString(cursor.getColumnIndex(COLUMN_MSG_ID)));
        msg.setMessageTime(cursor.getLong(cursor.getColumnIndex(COLUMN_MSG_TIME)));
        msg.setVecUserName(cursor.getString(cursor.getColumnIndex(COLUMN_RTC_FROM_USER_NAME)));

        int dir = cursor.getInt(cursor.getColumnIndex(COLUMN_MSG_DIR));
        if(dir == Direct.SEND.ordinal()) {
            msg.setDirection(Direct.SEND);
            msg.setTo(cursor.getString(cursor.getColumnIndex(COLUMN_PARTICIPANT)));
            msg.setFrom(currentUserName);
        }else {
            msg.setDirection(Direct.RECEIVE);
            msg.setFrom(cursor.getString(cursor.getColumnIndex(COLUMN_PARTICIPANT)));
            msg.setTo(currentUserName);
        }

        int status = cursor.getInt(cursor.getColumnIndex(COLUMN_MSG_STATUS));
        if(status == Status.CREATE.ordinal()) {
            msg.setStatus(Status.CREATE);
        }else if(status == Status.INPROGRESS.ordinal()) {
            msg.setStatus(Status.INPROGRESS);
        }else if(status == EMMessage.Status.SUCCESS.ordinal()) {
            msg.setStatus(Status.SUCCESS);
        }else if(status == EMMessage.Status.FAIL.ordinal()) {
            msg.setStatus(Status.FAIL);
        }

        return msg;
    }

    /**
     * Applies arbitrary values to one message of one session. Exceptions are not caught.
     */
    void updateVecMessage(String mRtcSessionId,String msgID,ContentValues contentValues) {
        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
        if (! db.isOpen()) {
            return;
        }
        db.update(VEC_CHAT_TABLE_NAME, contentValues,  COLUMN_RTC_SESSION_ID + " = ? and "+COLUMN_MSG_ID+"=?", new String[]{mRtcSessionId,msgID});
    }


    /**
     * Writes the message's status, and its time when asked, to its row of the session.
     */
    void updateVecMessageStatus(String mRtcSessionId, Message message, boolean withTime) {
        ContentValues values = new ContentValues();
        // The status ordinal is written as is, so INPROGRESS can be stored here, unlike in
        // saveVecMessage.
        values.put(COLUMN_MSG_STATUS, message.status().ordinal());
        if (withTime) {
            values.put(COLUMN_MSG_TIME, message.messageTime());
        }
        updateVecMessage(mRtcSessionId, message.messageId(), values);
    }


    /**
     * Matches rows by msgid alone, so a message id present in several sessions has its body
     * replaced in all of them. The body is encoded with getJSONMsg.
     */
    boolean updateVecMessageBody(Message message) {
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            if (! db.isOpen()) {
                return false;
            }

            ContentValues values = new ContentValues();
            String msgId = message.messageId();
            String body = KefuMessageEncoder.getJSONMsg(message, true);
            values.put(COLUMN_MSG_BODY, body);
            db.update(VEC_CHAT_TABLE_NAME, values, COLUMN_MSG_ID + " = ?", new String[]{msgId});

            EMLog.d(TAG, "vec update msg:"+msgId + " messagebody:" + body);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Pages backwards within a session. With no start message it returns the newest pagesize rows;
     * otherwise it returns rows with msgtime strictly below the start message's time, newest
     * first.
     */
    public List<Message> findVecMessages(String mRtcSessionId, Message timeStartMsg, int pagesize){
        ArrayList<Message> msgList = new ArrayList<Message>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getReadableDatabase();
            if (!db.isOpen()) {
                return msgList;
            }

            if(timeStartMsg != null) {
                String sql = "select * from " + VEC_CHAT_TABLE_NAME +  " where " + COLUMN_RTC_SESSION_ID + "=?"
                        + " and " + COLUMN_MSG_TIME + " <?"
                        + " order by " + COLUMN_MSG_TIME + " desc limit ?";
                cursor = db.rawQuery(sql, new String[]{mRtcSessionId, String.valueOf(timeStartMsg.messageTime()), String.valueOf(pagesize)});
            } else {
                String sql = "select * from " + VEC_CHAT_TABLE_NAME +  " where " + COLUMN_RTC_SESSION_ID + "=?"
                        + " order by " + COLUMN_MSG_TIME + " desc limit ?";
                cursor = db.rawQuery(sql, new String[]{mRtcSessionId, String.valueOf(pagesize)});
            }

            while (cursor.moveToNext()) {
                Message msg = loadVecMsgFromCursor(cursor);
                if (msg != null) {
                    msgList.add(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
        EMLog.d(TAG, "load vec msgs size:"+msgList.size() + " for rtcSessionId:"+mRtcSessionId);
        return msgList;
    }

    /**
     * An empty or literal "null" session id checks msgid across all sessions; otherwise msgid and
     * session must both match. Unlike isMessageExistedByExtMsgId, a closed database or an error
     * reports false.
     */
    boolean isVecMessageExistedByExtMsgId(String extMsgId, String sessionId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getReadableDatabase();
            if (!db.isOpen()) {
                return false;
            }
            if(TextUtils.isEmpty(sessionId) || "null".equals(sessionId)){
                String sql = "select * from " + VEC_CHAT_TABLE_NAME +  " where " + COLUMN_MSG_ID + " =?";
                cursor = db.rawQuery(sql, new String[]{extMsgId});
            }else {
                String sql = "select * from " + VEC_CHAT_TABLE_NAME +  " where " + COLUMN_MSG_ID + " =? and "+COLUMN_RTC_SESSION_ID+"=?";
                cursor = db.rawQuery(sql, new String[]{extMsgId,sessionId});
            }

            if (cursor.moveToFirst()) {
                return true;
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.e(TAG, "isVecMessageExistedByExtMsgId error = " + e.getMessage());
            return false;
        } finally {
            if(cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    void deleteVec7DayBefore(int dayBefore) {
        try {
            long currentTime=System.currentTimeMillis();
            // The cutoff is divided by 1000 after subtracting. For dayBefore 7 it is (now −
            // 604,800,000) / 1000, and rows whose msgtime is below that value are deleted.
            long theDateTime=(currentTime-dayBefore*24L*60*60*1000)/1000;
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            if (!db.isOpen()) {
                return;
            }
            db.delete(VEC_CHAT_TABLE_NAME,COLUMN_MSG_TIME + "<? ",new String[]{String.valueOf(theDateTime)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only the row matching both the message's id and the session id.
     */
    void deleteVecMessage(String mRtcSessionId,Message message) {
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            if (!db.isOpen()) {
                return;
            }

            int count = db.delete(VEC_CHAT_TABLE_NAME, COLUMN_MSG_ID + " = ? and "+COLUMN_RTC_SESSION_ID+" =?", new String[]{message.messageId(),mRtcSessionId});
            EMLog.d(TAG, "deleteVecMessage chat msgs  return:" + count);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null session id deletes every VEC message row. Otherwise only that session's rows are
     * deleted.
     */
    void deleteVecAllMessage(String mRtcSessionId) {
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            if (!db.isOpen()) {
                return;
            }

            int count=0;
            if (mRtcSessionId==null){
                count = db.delete(VEC_CHAT_TABLE_NAME,null, null);
            }else {
                count = db.delete(VEC_CHAT_TABLE_NAME, COLUMN_RTC_SESSION_ID + " =?", new String[]{mRtcSessionId});
            }
            EMLog.d(TAG, "deleteVecAllMessage chat msgs  return:" + count);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the file side of a VEC message. The body class picks the type code: 0 for image, 1
     * for video, 2 for file. Bodies of other kinds store no file columns. The checks run image
     * first, then video, then the general file body.
     */
    void saveVecPathMessage(String mRtcSessionId, Message message) {
        try {
            EMLog.e(TAG, "saveVecPathMessage rtcSession = " + mRtcSessionId);
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            if (! db.isOpen()) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put(VEC_COLUMN_MSG_ID, message.messageId());
            values.put(VEC_COLUMN_MSG_TIME, message.messageTime());
            values.put(VEC_COLUMN_MSG_DIR, message.direct().ordinal());
            EMMessageBody body = message.body;
            String url = null;
            String localUrl = null;
            if (body instanceof EMImageMessageBody) {
                EMImageMessageBody imgBody = (EMImageMessageBody) body;
                url = imgBody.getRemoteUrl();
                localUrl = imgBody.getLocalUrl();
                values.put(VEC_COLUMN_FILE_NAME, imgBody.getFileName());
                values.put(VEC_COLUMN_TYPE, 0);
                values.put(VEC_COLUMN_LOCAL_TYPE, 0);
                values.put(VEC_COLUMN_THUMB_URL, url);
                values.put(VEC_COLUMN_LOCAL_THUMB_URL, imgBody.thumbnailLocalPath());
                Log.e("pppppppppppp","thumbnailLocalPath = "+imgBody.thumbnailLocalPath());
            } else if (body instanceof EMVideoMessageBody) {
                EMVideoMessageBody videoBody = (EMVideoMessageBody) body;
                url = videoBody.getRemoteUrl();
                localUrl = videoBody.getLocalUrl();
                values.put(VEC_COLUMN_FILE_NAME, videoBody.getFileName());
                values.put(VEC_COLUMN_TYPE, 1);
                values.put(VEC_COLUMN_LOCAL_TYPE, 0);
                values.put(VEC_COLUMN_THUMB_URL, videoBody.getThumbnailUrl());
                values.put(VEC_COLUMN_LOCAL_THUMB_URL, videoBody.getLocalThumb());
            } else if (body instanceof EMFileMessageBody) {
                EMFileMessageBody fileBody = (EMFileMessageBody) body;
                url = fileBody.getRemoteUrl();
                localUrl = fileBody.getLocalUrl();
                values.put(VEC_COLUMN_FILE_NAME, fileBody.getFileName());
                values.put(VEC_COLUMN_TYPE, 2);
                values.put(VEC_COLUMN_LOCAL_TYPE, 0);
                values.put(VEC_COLUMN_THUMB_URL, "");
                values.put(VEC_COLUMN_THUMB_URL, url);
                values.put(VEC_COLUMN_LOCAL_THUMB_URL, localUrl);
            }
            // The remote and local URL columns are written only when a remote URL exists, so rows
            // for bodies without one keep NULL there.
            if(!TextUtils.isEmpty(url)) {
                values.put(VEC_COLUMN_URL, url);
                values.put(VEC_COLUMN_LOCAL_URL, localUrl);
            }
            // The participant is chosen as in saveMessage and stored in the column named by
            // VEC_COLUMN_USER_NAME.
            String participate = (message.from().equals(currentUserName)) ? message.to() : message.from();
            values.put(VEC_COLUMN_USER_NAME, participate);
            values.put(VEC_COLUMN_SESSION_ID,mRtcSessionId);
            values.put(VEC_COLUMN_ONE, "");
            values.put(VEC_COLUMN_TWO, 0);
            db.insert(VEC_FILE_TABLE_NAME, null, values);
            EMLog.d(TAG, "saveVecPathMessage msg to db");
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.e(TAG, "db saveVecPathMessage error = " + e.getMessage());
        }
    }

    /**
     * Chooses one of four queries. An empty or "null" session means all sessions, otherwise one
     * session; a start time of 0 means no time bound, otherwise only rows strictly older than it.
     * For example, session "s1" with time 5000 selects rows of "s1" whose msgtime is below 5000.
     * There is no ordering clause.
     */
    public List<FilePathMessage> getVecPathMessage(String mRtcSessionId,long timeStartTime){
        Cursor cursor = null;
        List<FilePathMessage> filePathMessageList = new ArrayList<>();
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            if (!db.isOpen()) {
                return filePathMessageList;
            }

            if (TextUtils.isEmpty(mRtcSessionId) || "null".equals(mRtcSessionId)) {
                if (timeStartTime == 0) {
                    cursor = db.rawQuery("select * from " + VEC_FILE_TABLE_NAME, null);
                } else {
                    cursor = db.rawQuery("select * from " + VEC_FILE_TABLE_NAME + " where " + VEC_COLUMN_MSG_TIME + "<? ", new String[]{String.valueOf(timeStartTime)});
                }
            }else {
                if (timeStartTime == 0) {
                    cursor = db.rawQuery("select * from " + VEC_FILE_TABLE_NAME + " where " + VEC_COLUMN_SESSION_ID + " =?", new String[]{mRtcSessionId});
                } else {
                    cursor = db.rawQuery("select * from " + VEC_FILE_TABLE_NAME + " where " + VEC_COLUMN_SESSION_ID + " =? and " + VEC_COLUMN_MSG_TIME + "<?",new String[]{mRtcSessionId,String.valueOf(timeStartTime)});
                }
            }
            // Each row becomes a FilePathMessage. If an error occurs partway, the rows already
            // converted are still returned.
            if (cursor!=null){
                while (cursor.moveToNext()){
                    FilePathMessage filePathMessage = this.loadVecFilePathMessageFromCursor(cursor);
                    filePathMessageList.add(filePathMessage);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
        return  filePathMessageList;
    }

    /**
     * Copies every file column into a FilePathMessage. The integer columntwo is read through
     * getString, so it comes back as text.
     */
    private FilePathMessage loadVecFilePathMessageFromCursor(Cursor cursor) {
        FilePathMessage filePathMessage = new FilePathMessage();
        filePathMessage.setMsgid(cursor.getString(cursor.getColumnIndex(VEC_COLUMN_MSG_ID)));
        filePathMessage.setMsgtime(cursor.getLong(cursor.getColumnIndex(VEC_COLUMN_MSG_TIME)));
        filePathMessage.setMsgdir(cursor.getInt(cursor.getColumnIndex(VEC_COLUMN_MSG_DIR)));
        filePathMessage.setUrl(cursor.getString(cursor.getColumnIndex(VEC_COLUMN_URL)));
        filePathMessage.setLocalurl(cursor.getString(cursor.getColumnIndex(VEC_COLUMN_LOCAL_URL)));
        filePathMessage.setFilename(cursor.getString(cursor.getColumnIndex(VEC_COLUMN_FILE_NAME)));
        filePathMessage.setFiletype(cursor.getString(cursor.getColumnIndex(VEC_COLUMN_FILE_TYPE)));
        filePathMessage.setType(cursor.getInt(cursor.getColumnIndex(VEC_COLUMN_TYPE)));
        filePathMessage.setLocaltype(cursor.getInt(cursor.getColumnIndex(VEC_COLUMN_LOCAL_TYPE)));
        filePathMessage.setThumburl(cursor.getString(cursor.getColumnIndex(VEC_COLUMN_THUMB_URL)));
        filePathMessage.setLocalthumburl(cursor.getString(cursor.getColumnIndex(VEC_COLUMN_LOCAL_THUMB_URL)));
        filePathMessage.setUserName(cursor.getString(cursor.getColumnIndex(VEC_COLUMN_USER_NAME)));
        filePathMessage.setRtcsessionid(cursor.getString(cursor.getColumnIndex(VEC_COLUMN_SESSION_ID)));
        filePathMessage.setColumnone(cursor.getString(cursor.getColumnIndex(VEC_COLUMN_ONE)));
        filePathMessage.setColumntwo(cursor.getString(cursor.getColumnIndex(VEC_COLUMN_TWO)));
        return filePathMessage;
    }

    /**
     * With a real session id, only that session's record for the message is deleted. An empty or
     * "null" session id deletes the message's records in every session.
     */
    public void deletePathMessage(String mRtcSessionId,FilePathMessage filePathMessage) {
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            if (! db.isOpen()) {
                return;
            }
            int count = 0;
            if (!TextUtils.isEmpty(mRtcSessionId) && !"null".equals(mRtcSessionId)) {
                count = db.delete(VEC_FILE_TABLE_NAME, VEC_COLUMN_SESSION_ID +" =? and "+VEC_COLUMN_MSG_ID+ " =?", new String[]{mRtcSessionId,filePathMessage.getMsgid()});
            } else {
                count = db.delete(VEC_FILE_TABLE_NAME, VEC_COLUMN_MSG_ID +" =?", new String[]{filePathMessage.getMsgid()});
            }
            EMLog.d(TAG, "deletePathMessage msgs  return:" + count);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
