/*
 * Wraps the native circle manager emaObject in a callback-based API for circle servers, categories
 * and channels, and passes native events on to app listeners. Each public operation puts its work
 * in a Runnable handed to mEMClient.execute. Inside it the native call fills an EMAError passed as
 * an out-parameter. An errCode of 0 sends the native result, wrapped in its public type, to
 * onSuccess; any other code sends the code and message to onError. Events flow the other way: the
 * constructor registers three adapter listeners with emaObject, and each adapter method converts
 * its arguments and calls every listener in the matching copy-on-write list.
 */
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMCircleCategoryListener;
import com.hyphenate.EMCircleChannelListener;
import com.hyphenate.EMCircleServerListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.adapter.EMACircleCategory;
import com.hyphenate.chat.adapter.EMACircleCategoryListener;
import com.hyphenate.chat.adapter.EMACircleChannel;
import com.hyphenate.chat.adapter.EMACircleChannelInviteInfo;
import com.hyphenate.chat.adapter.EMACircleChannelListener;
import com.hyphenate.chat.adapter.EMACircleManager;
import com.hyphenate.chat.adapter.EMACircleServer;
import com.hyphenate.chat.adapter.EMACircleServerEvent;
import com.hyphenate.chat.adapter.EMACircleServerListener;
import com.hyphenate.chat.adapter.EMACircleTag;
import com.hyphenate.chat.adapter.EMACircleUser;
import com.hyphenate.chat.adapter.EMAError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Public entry point for circle operations; it holds no cached server, category or channel state,
 * so every fetch goes to emaObject and every result is a newly built wrapper.
 */
public class EMCircleManager {

    private final String TAG = getClass().getSimpleName();
    /**
     * Runs the work of every public operation: each method passes a Runnable to mEMClient.execute,
     * and the calls to emaObject and to the callbacks happen only inside that Runnable, on
     * whatever thread execute runs it.
     */
    private EMClient mEMClient;
    /**
     * Native manager that performs each operation and reports failure through the EMAError it is
     * given. It is also the source of the events that reach the adapter listeners registered in
     * the constructor.
     */
    private EMACircleManager emaObject;

    // Listeners registered by the app for server, category and channel events
    private List<EMCircleServerListener> serverListeners = new CopyOnWriteArrayList<EMCircleServerListener>();
    /**
     * Copy-on-write lists let the dispatch loops below iterate over a snapshot. A listener that
     * registers or unregisters from inside a callback therefore changes the list for later events
     * without disturbing the loop in progress.
     */
    private List<EMCircleCategoryListener> categoryListeners = new CopyOnWriteArrayList<EMCircleCategoryListener>();
    private List<EMCircleChannelListener> channelListeners = new CopyOnWriteArrayList<EMCircleChannelListener>();

    /**
     * Package-private, so instances are built from within com.hyphenate.chat. The adapter fields
     * serverListenerImpl, categoryListenerImpl and channelListenerImpl are declared further down,
     * but field initializers run before this constructor body, so the objects registered here are
     * already built.
     */
    EMCircleManager(EMClient emClient, EMACircleManager circleManager) {
        this.mEMClient = emClient;
        this.emaObject = circleManager;

        // Registration happens once per instance and nothing in this class unregisters these
        // adapters. App listeners are reached only through the three lists, so clearing a list
        // stops delivery of that event kind while circleManager keeps calling the adapter.
        circleManager.addCircleServerListener(serverListenerImpl);
        circleManager.addCircleCategoryListener(categoryListenerImpl);
        circleManager.addCircleChannelListener(channelListenerImpl);
    }

    /**
     * attribute.getEMObject() is read only when the Runnable runs, so changes made to attribute
     * after this call returns can still reach the native call. callBack is used without a null
     * check and must not be null, as in every operation method here.
     */
    public void createServer(EMCircleServerAttribute attribute, EMValueCallBack<EMCircleServer> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                // A fresh EMAError per run serves as the out-parameter the native call writes its
                // result code into. In every method of this class, 0 is the only code treated as
                // success.
                EMAError error = new EMAError();
                EMACircleServer server = emaObject.createServer(attribute.getEMObject(), error);
                if(error.errCode() == 0) {
                    // The native server returned by createServer is wrapped in a new
                    // EMCircleServer. The callback runs on the thread that executes the Runnable,
                    // not on the thread that called createServer.
                    callBack.onSuccess(new EMCircleServer(server));
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Calls emaObject.deleteServer. Only the error code is inspected, so the plain EMCallBack gets
     * no payload on success.
     */
    public void destroyServer(String serverId, EMCallBack callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                emaObject.deleteServer(serverId, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess();
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Sends the whole attribute object for serverId. onSuccess receives the server as the native
     * layer returns it, newly wrapped, rather than attribute echoed back.
     */
    public void updateServer(String serverId, EMCircleServerAttribute attribute, EMValueCallBack<EMCircleServer> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                EMACircleServer server = emaObject.updateServer(serverId, attribute.getEMObject(), error);
                if(error.errCode() == 0) {
                    callBack.onSuccess(new EMCircleServer(server));
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Calls emaObject.joinToServer and delivers the joined server, so the caller has its data
     * without a separate fetchServerDetail.
     */
    public void joinServer(String serverId, EMValueCallBack<EMCircleServer> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                EMACircleServer server = emaObject.joinToServer(serverId,  error);
                if(error.errCode() == 0) {
                    callBack.onSuccess(new EMCircleServer(server));
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Calls emaObject.exitFromServer for the current user. On success the callback gets no value;
     * a nonzero code goes to onError with its message.
     */
    public void leaveServer(String serverId, EMCallBack callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                emaObject.exitFromServer(serverId, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess();
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Removes userId from serverId through emaObject.kickFormServer. Any refusal by the native
     * layer arrives only as a nonzero errCode passed to onError.
     */
    public void removeUserFromServer(String serverId, String userId, EMCallBack callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                emaObject.kickFormServer(serverId, userId, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess();
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * welcome is forwarded to emaObject.inviteJoinToServer unchanged, including null or empty
     * values; this method does no checks of its own.
     */
    public void inviteUserToServer(String serverId, String userId, String welcome, EMCallBack callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                emaObject.inviteJoinToServer(serverId, userId, welcome, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess();
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * inviterID names whose invitation is accepted. emaObject.agreeInviteJoinToServer returns the
     * server, which is wrapped for onSuccess the same way joinServer wraps its result.
     */
    public void acceptServerInvitation(String serverId, String inviterID, EMValueCallBack<EMCircleServer> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                EMACircleServer server = emaObject.agreeInviteJoinToServer(serverId, inviterID, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess(new EMCircleServer(server));
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Calls emaObject.declineInviteJoinToServer with the same serverId and inviterID pair that
     * acceptServerInvitation takes. Success carries no value.
     */
    public void declineServerInvitation(String serverId, String inviterID, EMCallBack callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                emaObject.declineInviteJoinToServer(serverId, inviterID, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess();
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Tags go in as plain strings and come back as native tag objects. Each is wrapped in an
     * EMCircleTag in the order the native list gives, so an empty returned list gives an empty
     * list on success.
     */
    public void addTagsToServer(String serverId, List<String> tags, EMValueCallBack<List<EMCircleTag>> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                List<EMACircleTag> list = emaObject.addTagsToServer(serverId, tags, error);
                if(error.errCode() == 0) {
                    // The returned list is only read after the error check, so on failure its
                    // value is never touched.
                    List<EMCircleTag> tagList = new ArrayList<EMCircleTag>();
                    for(int i=0; i<list.size(); i++) {
                        tagList.add(new EMCircleTag(list.get(i)));
                    }
                    callBack.onSuccess(tagList);
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * tagIds is forwarded unchanged to emaObject.removeTagsFromServer. Success carries no value,
     * so a caller that needs the remaining tags must call fetchServerTags afterwards.
     */
    public void removeTagsFromServer(String serverId, List<String> tagIds, EMCallBack callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                emaObject.removeTagsFromServer(serverId, tagIds, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess();
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Uses the same conversion as addTagsToServer: each native tag is wrapped in order, and the
     * new list is handed to onSuccess.
     */
    public void fetchServerTags(String serverId, EMValueCallBack<List<EMCircleTag>> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                List<EMACircleTag> list = emaObject.fetchServerTags(serverId, error);
                if(error.errCode() == 0) {
                    List<EMCircleTag> tagList = new ArrayList<EMCircleTag>();
                    for(int i=0; i<list.size(); i++) {
                        tagList.add(new EMCircleTag(list.get(i)));
                    }
                    callBack.onSuccess(tagList);
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Grants the role by passing EMCircleUserRole.MODERATOR.getRoleId() to
     * emaObject.setServerRole. removeModeratorFromServer uses the same native call with a
     * different role id.
     */
    public void addModeratorToServer(String serverId, String userId, EMCallBack callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                emaObject.setServerRole(serverId, userId, EMCircleUserRole.MODERATOR.getRoleId(), error);
                if(error.errCode() == 0) {
                    callBack.onSuccess();
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Uses the same emaObject.setServerRole call as addModeratorToServer, passing the literal role
     * id 2 in place of an enum constant, and shares its error handling.
     */
    public void removeModeratorFromServer(String serverId, String userId, EMCallBack callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                emaObject.setServerRole(serverId, userId, 2, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess();
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Maps the native integer role onto EMCircleUserRole by comparing it with each constant's
     * getRoleId(). Because roleEnum starts as USER, an id matching none of OWNER, MODERATOR or
     * USER is reported as USER. For example, a role equal to OWNER.getRoleId() takes the first
     * branch and OWNER is delivered.
     */
    public void fetchSelfServerRole(String serverId, EMValueCallBack<EMCircleUserRole> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                int role = emaObject.fetchSelfServerRole(serverId, error);
                EMCircleUserRole roleEnum = EMCircleUserRole.USER;
                if(role == EMCircleUserRole.OWNER.getRoleId()) {
                    roleEnum = EMCircleUserRole.OWNER;
                }else if(role == EMCircleUserRole.MODERATOR.getRoleId()) {
                    roleEnum = EMCircleUserRole.MODERATOR;
                }else if(role == EMCircleUserRole.USER.getRoleId()) {
                    roleEnum = EMCircleUserRole.USER;
                }

                // The mapping above runs even when the native call failed. Its result is used only
                // when errCode is 0; otherwise onError gets just the native code and message.
                if(error.errCode() == 0) {
                    callBack.onSuccess(roleEnum);
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Cursor paging: pageSize and cursor go to emaObject.queryJoinedServers. The returned cursor
     * is copied into a new EMCursorResult so the caller can pass it back to get the next page.
     */
    public void fetchJoinedServers(int pageSize, String cursor, EMValueCallBack<EMCursorResult<EMCircleServer>> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                EMCursorResult<EMACircleServer> result = emaObject.queryJoinedServers(pageSize, cursor, error);

                if(error.errCode() == 0) {
                    if(result != null) {
                        EMCursorResult<EMCircleServer> pageResult = new EMCursorResult<EMCircleServer>();
                        pageResult.setCursor(result.getCursor());

                        List<EMCircleServer> list = new ArrayList<EMCircleServer>();
                        // Null entries in the native page are skipped, so the delivered list can
                        // be shorter than the page. For example, a page of three servers with one
                        // null yields two EMCircleServer objects, while the cursor is copied
                        // unchanged.
                        for(int i=0; i<result.getData().size(); i++) {
                            EMACircleServer server = result.getData().get(i);
                            if(server != null){
                                list.add(new EMCircleServer(server));
                            }
                         }
                        pageResult.setData(list);
                        callBack.onSuccess(pageResult);
                    }
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Calls emaObject.queryServerDetail for a single server and wraps the result in a new
     * EMCircleServer; each call builds a new wrapper.
     */
    public void fetchServerDetail(String serverId, EMValueCallBack<EMCircleServer> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                EMACircleServer server = emaObject.queryServerDetail(serverId, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess(new EMCircleServer(server));
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * type and keywords go to emaObject.queryServers unchanged; the enum value itself is passed,
     * not a code. The page conversion then matches fetchJoinedServers: the cursor is copied and
     * null servers are dropped.
     */
    public void fetchServers(EMCircleServerSearchType type, String keywords, int pageSize, String cursor, EMValueCallBack<EMCursorResult<EMCircleServer>> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                EMCursorResult<EMACircleServer> result = emaObject.queryServers(type, keywords, pageSize, cursor, error);

                if(error.errCode() == 0) {
                        EMCursorResult<EMCircleServer> pageResult = new EMCursorResult<EMCircleServer>();
                        pageResult.setCursor(result.getCursor());

                        List<EMCircleServer> list = new ArrayList<EMCircleServer>();
                        for(int i=0; i<result.getData().size(); i++) {
                            EMACircleServer server = result.getData().get(i);
                            if(server != null){
                                list.add(new EMCircleServer(server));
                            }
                        }
                        pageResult.setData(list);
                        callBack.onSuccess(pageResult);
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Builds a page of members: each non-null EMACircleUser becomes an EMCircleUser, and the
     * native cursor is copied so the next call can continue from where this page ended.
     */
    public void fetchServerMembers(String serverId, int pageSize, String cursor, EMValueCallBack<EMCursorResult<EMCircleUser>> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                EMCursorResult<EMACircleUser> result = emaObject.queryServerMembers(serverId, pageSize, cursor, error);

                if(error.errCode() == 0) {
                    EMCursorResult<EMCircleUser> pageResult = new EMCursorResult<EMCircleUser>();
                    pageResult.setCursor(result.getCursor());

                    List<EMCircleUser> list = new ArrayList<EMCircleUser>();
                    for(int i=0; i<result.getData().size(); i++) {
                        EMACircleUser user = result.getData().get(i);
                        if(user != null){
                            list.add(new EMCircleUser(user));
                        }
                    }
                    pageResult.setData(list);
                    callBack.onSuccess(pageResult);
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * The native boolean is boxed into the Boolean callback value. On failure it is ignored and
     * only onError is called.
     */
    public void checkSelfIsInServer(String serverId, EMValueCallBack<Boolean> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                boolean result = emaObject.checkSelfIsInServer(serverId, error);

                if(error.errCode() == 0) {
                    callBack.onSuccess(result);
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * name is the only attribute given to a new category here. emaObject.createCategory returns
     * the created category, which is wrapped in a new EMCircleCategory.
     */
    public void createCategory(String serverId, String name, EMValueCallBack<EMCircleCategory> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                EMACircleCategory category = emaObject.createCategory(serverId, name,  error);
                if(error.errCode() == 0) {
                    callBack.onSuccess(new EMCircleCategory(category));
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Sends categoryId and the new name. onSuccess receives the category as the native layer
     * returns it after the update.
     */
    public void updateCategory(String serverId, String categoryId, String name, EMValueCallBack<EMCircleCategory> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                EMACircleCategory category = emaObject.updateCategory(serverId, categoryId, name, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess(new EMCircleCategory(category));
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Delegates to emaObject.destoryCategory; the method name is used as it stands. Success
     * carries no value.
     */
    public void destroyCategory(String serverId, String categoryId, EMCallBack callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                emaObject.destoryCategory(serverId, categoryId, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess();
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Arguments reach emaObject.transferCategory in the order serverId, newCategoryId, channelId,
     * which differs from this method's parameter order. Keep that order when editing, since all
     * three are Strings and a swap would still compile.
     */
    public void transferChannel(String serverId, String channelId, String newCategoryId, EMCallBack callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                emaObject.transferCategory(serverId, newCategoryId, channelId ,error);
                if(error.errCode() == 0) {
                    callBack.onSuccess();
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Convenience overload: it writes type into the caller's attribute with setType before reading
     * it, so the caller's object keeps that style afterwards. It always passes
     * EMCircleChannelModeChat's code as the mode and null as the category id.
     */
    public void createChannel(String serverId, EMCircleChannelAttribute attribute, EMCircleChannelStyle type, EMValueCallBack<EMCircleChannel> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                // setType runs inside the Runnable, so the caller's attribute is changed when the
                // task runs, not when createChannel returns.
                attribute.setType(type);
                EMACircleChannel channel = emaObject.createChannel(EMCircleChannelMode.EMCircleChannelModeChat.getCode(), serverId, null, attribute.getEMObject(), error);
                if(error.errCode() == 0) {
                    callBack.onSuccess(new EMCircleChannel(channel));
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * General overload: the mode code and categoryId are both supplied by the caller. attribute is
     * used exactly as given, with no setType call, so any style must already be set on it.
     */
    public void createChannel(String serverId, String categoryId, EMCircleChannelAttribute attribute, EMCircleChannelMode mode, EMValueCallBack<EMCircleChannel> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                EMACircleChannel channel = emaObject.createChannel(mode.getCode(), serverId, categoryId, attribute.getEMObject(), error);
                if(error.errCode() == 0) {
                    callBack.onSuccess(new EMCircleChannel(channel));
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Calls emaObject.deleteChannel for channelId within serverId. Success carries no value.
     */
    public void destroyChannel(String serverId, String channelId, EMCallBack callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                emaObject.deleteChannel(serverId, channelId, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess();
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Sends the whole attribute object. The updated channel is returned wrapped in a new
     * EMCircleChannel, as the native layer reports it.
     */
    public void updateChannel(String serverId, String channelId, EMCircleChannelAttribute attribute, EMValueCallBack<EMCircleChannel> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                EMACircleChannel channel = emaObject.updateChannel(serverId, channelId, attribute.getEMObject(), error);
                if(error.errCode() == 0) {
                    callBack.onSuccess(new EMCircleChannel(channel));
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Both serverId and channelId are needed by emaObject.joinToChannel. The joined channel is
     * delivered wrapped, so the caller has its data without a separate fetchChannelDetail.
     */
    public void joinChannel(String serverId,  String channelId, EMValueCallBack<EMCircleChannel> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();

                EMACircleChannel channel = emaObject.joinToChannel(serverId, channelId, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess(new EMCircleChannel(channel));
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Calls emaObject.exitFromChannel for the current user. Success carries no value.
     */
    public void leaveChannel(String serverId, String channelId, EMCallBack callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                emaObject.exitFromChannel(serverId, channelId, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess();
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Removes userId from the channel through emaObject.kickFromChannel. Any refusal arrives only
     * as a nonzero errCode passed to onError.
     */
    public void removeUserFromChannel(String serverId, String channelId, String userId, EMCallBack callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                emaObject.kickFromChannel(serverId, channelId, userId, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess();
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * welcome is forwarded to emaObject.inviteJoinToChannel unchanged; this method does no checks
     * of its own.
     */
    public void inviteUserToChannel(String serverId, String channelId, String userId, String welcome, EMCallBack callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                emaObject.inviteJoinToChannel(serverId, channelId, userId, welcome, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess();
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Makes the same native call as the EMValueCallBack overload below, but discards the returned
     * channel, so onSuccess carries nothing. Which overload runs is chosen by the callback's
     * static type.
     */
    public void acceptChannelInvitation(String serverId, String channelId, String inviterId, EMCallBack callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                emaObject.agreeInviteJoinToChannel(serverId, channelId, inviterId, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess();
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Wraps the channel returned by emaObject.agreeInviteJoinToChannel in a new EMCircleChannel
     * for onSuccess.
     */
    public void acceptChannelInvitation(String serverId, String channelId, String inviterId, EMValueCallBack<EMCircleChannel> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                EMACircleChannel channel = emaObject.agreeInviteJoinToChannel(serverId, channelId, inviterId, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess(new EMCircleChannel(channel));
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Calls emaObject.declineInviteJoinToChannel with the same identifiers that
     * acceptChannelInvitation takes. Success carries no value.
     */
    public void declineChannelInvitation(String serverId, String channelId, String inviterId, EMCallBack callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                emaObject.declineInviteJoinToChannel(serverId, channelId, inviterId, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess();
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * muteTime is forwarded as given; this method checks neither range nor unit, so its meaning is
     * whatever emaObject.muteUserInChannel defines.
     */
    public void muteUserInChannel(String serverId, String channelId, String userId, long muteTime, EMCallBack callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                emaObject.muteUserInChannel(serverId, channelId, userId, muteTime, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess();
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Calls emaObject.unmuteUserInChannel; it takes no time argument. Success carries no value.
     */
    public void unmuteUserInChannel(String serverId, String channelId, String userId, EMCallBack callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                emaObject.unmuteUserInChannel(serverId, channelId, userId, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess();
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Calls emaObject.queryChannelDetail for one channel and wraps the result in a new
     * EMCircleChannel.
     */
    public void fetchChannelDetail(String serverId, String channelId, EMValueCallBack<EMCircleChannel> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                EMACircleChannel channel = emaObject.queryChannelDetail(serverId, channelId, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess(new EMCircleChannel(channel));
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Channel ids need no wrapping, so the native EMCursorResult<String> is delivered as it is,
     * cursor and entries included. The other paged fetches instead build a new result and drop
     * null entries.
     */
    public void fetchJoinedChannelIdsInServer(String serverId, int pageSize, String cursor,  EMValueCallBack<EMCursorResult<String>> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                EMCursorResult<String> list = emaObject.fetchJoinedChannelIdsInServer(serverId, pageSize, cursor, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess(list);
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Fetches a page through emaObject.queryPublicChannelsInServer. The cursor is copied, and each
     * non-null channel is wrapped in order.
     */
    public void fetchPublicChannelsInServer(String serverId, int pageSize, String cursor,  EMValueCallBack<EMCursorResult<EMCircleChannel>> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                EMCursorResult<EMACircleChannel> result = emaObject.queryPublicChannelsInServer(serverId, pageSize, cursor, error);
                if(error.errCode() == 0) {
                    EMCursorResult<EMCircleChannel> pageResult = new EMCursorResult<EMCircleChannel>();
                    pageResult.setCursor(result.getCursor());

                    List<EMCircleChannel> list = new ArrayList<EMCircleChannel>();
                    for(int i=0; i<result.getData().size(); i++) {
                        EMACircleChannel channel = result.getData().get(i);
                        if(channel != null){
                            list.add(new EMCircleChannel(channel));
                        }
                    }
                    pageResult.setData(list);
                    callBack.onSuccess(pageResult);
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Same as fetchPublicChannelsInServer but narrowed by categoryId, through
     * emaObject.fetchPublicChannelsInCategory. The conversion and null skipping are the same.
     */
    public void fetchPublicChannelsInCategory(String serverId, String categoryId, int pageSize, String cursor,  EMValueCallBack<EMCursorResult<EMCircleChannel>> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                EMCursorResult<EMACircleChannel> result = emaObject.fetchPublicChannelsInCategory(serverId, categoryId, pageSize, cursor, error);
                if(error.errCode() == 0) {
                    EMCursorResult<EMCircleChannel> pageResult = new EMCursorResult<EMCircleChannel>();
                    pageResult.setCursor(result.getCursor());

                    List<EMCircleChannel> list = new ArrayList<EMCircleChannel>();
                    for(int i=0; i<result.getData().size(); i++) {
                        EMACircleChannel channel = result.getData().get(i);
                        if(channel != null){
                            list.add(new EMCircleChannel(channel));
                        }
                    }
                    pageResult.setData(list);
                    callBack.onSuccess(pageResult);
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Calls emaObject.fetchVisibelPrivateChannelsInCategory; the method name is used as it stands.
     * The page holds whatever channels that call returns, with nulls dropped.
     */
    public void fetchPrivateChannelsInCategory(String serverId, String categoryId, int pageSize, String cursor,  EMValueCallBack<EMCursorResult<EMCircleChannel>> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                EMCursorResult<EMACircleChannel> result = emaObject.fetchVisibelPrivateChannelsInCategory(serverId, categoryId, pageSize, cursor, error);
                if(error.errCode() == 0) {
                    EMCursorResult<EMCircleChannel> pageResult = new EMCursorResult<EMCircleChannel>();
                    pageResult.setCursor(result.getCursor());

                    List<EMCircleChannel> list = new ArrayList<EMCircleChannel>();
                    for(int i=0; i<result.getData().size(); i++) {
                        EMACircleChannel channel = result.getData().get(i);
                        if(channel != null){
                            list.add(new EMCircleChannel(channel));
                        }
                    }
                    pageResult.setData(list);
                    callBack.onSuccess(pageResult);
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Pages categories through emaObject.fetchCategoryInServer. Each non-null native category
     * becomes an EMCircleCategory, and the cursor is carried over.
     */
    public void fetchCategoriesInServer(String serverId, int pageSize, String cursor,  EMValueCallBack<EMCursorResult<EMCircleCategory>> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                EMCursorResult<EMACircleCategory> result = emaObject.fetchCategoryInServer(serverId, pageSize, cursor, error);
                if(error.errCode() == 0) {
                    EMCursorResult<EMCircleCategory> pageResult = new EMCursorResult<EMCircleCategory>();
                    pageResult.setCursor(result.getCursor());

                    List<EMCircleCategory> list = new ArrayList<EMCircleCategory>();
                    for(int i=0; i<result.getData().size(); i++) {
                        EMACircleCategory category = result.getData().get(i);
                        if(category != null){
                            list.add(new EMCircleCategory(category));
                        }
                    }
                    pageResult.setData(list);
                    callBack.onSuccess(pageResult);
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Pages channel members. Each non-null EMACircleUser is wrapped, so a page with null entries
     * delivers fewer users than the native page held.
     */
    public void fetchChannelMembers(String serverId, String channelId, int pageSize, String cursor,  EMValueCallBack<EMCursorResult<EMCircleUser>> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                EMCursorResult<EMACircleUser> result = emaObject.queryChannelMembers(serverId, channelId, pageSize, cursor, error);
                if(error.errCode() == 0) {
                    EMCursorResult<EMCircleUser> pageResult = new EMCursorResult<EMCircleUser>();
                    pageResult.setCursor(result.getCursor());

                    List<EMCircleUser> list = new ArrayList<EMCircleUser>();
                    for(int i=0; i<result.getData().size(); i++) {
                        EMACircleUser user = result.getData().get(i);
                        if(user != null){
                            list.add(new EMCircleUser(user));
                        }
                    }
                    pageResult.setData(list);
                    callBack.onSuccess(pageResult);
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * Calls emaObject.queryVisiblePrivateChannelsInServer and applies the same page conversion as
     * the other channel fetches.
     */
    public void fetchPrivateChannelsInServer(String serverId, int pageSize, String cursor,  EMValueCallBack<EMCursorResult<EMCircleChannel>> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                EMCursorResult<EMACircleChannel> result = emaObject.queryVisiblePrivateChannelsInServer(serverId, pageSize, cursor, error);
                if(error.errCode() == 0) {
                    EMCursorResult<EMCircleChannel> pageResult = new EMCursorResult<EMCircleChannel>();
                    pageResult.setCursor(result.getCursor());

                    List<EMCircleChannel> list = new ArrayList<EMCircleChannel>();
                    for(int i=0; i<result.getData().size(); i++) {
                        EMACircleChannel channel = result.getData().get(i);
                        if(channel != null){
                            list.add(new EMCircleChannel(channel));
                        }
                    }
                    pageResult.setData(list);
                    callBack.onSuccess(pageResult);
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * The boolean from emaObject.queryUserIsJoinedChannel is delivered boxed. On failure it is
     * ignored and only onError is called.
     */
    public void checkSelfIsInChannel(String serverId, String channelId, EMValueCallBack<Boolean> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                boolean isInChannel = emaObject.queryUserIsJoinedChannel(serverId, channelId, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess(isInChannel);
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }

    /**
     * The map comes straight from the native layer without conversion. Its keys and what each Long
     * value means are defined by emaObject.fetchChannelMuteUsers.
     */
    public void fetchChannelMuteUsers(String serverId, String channelId, EMValueCallBack<Map<String, Long>> callBack) {
        mEMClient.execute(new Runnable() {
            @Override
            public void run() {
                EMAError error = new EMAError();
                Map<String, Long> map = emaObject.fetchChannelMuteUsers(serverId, channelId, error);
                if(error.errCode() == 0) {
                    callBack.onSuccess(map);
                }else {
                    callBack.onError(error.errCode(), error.errMsg());
                }
            }
        });
    }


    // Exceptions thrown by app listeners are caught and printed so the other listeners still get notified
    private EMACircleServerListener serverListenerImpl = new EMACircleServerListener() {
        // Holding the list's monitor during the loop means two server events arriving on different
        // threads cannot interleave their listener calls. A new EMCircleServer is built for each
        // listener, so no two listeners share a wrapper object.
        @Override
        public void onServerCreated(EMACircleServer emaCircleServer) {
            synchronized (serverListeners) {
                for(EMCircleServerListener listener : serverListeners ) {
                    try{
                        listener.onServerCreated(new EMCircleServer(emaCircleServer));
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onServerDeleted(String serverId, String initiator) {
            synchronized (serverListeners) {
                for(EMCircleServerListener listener : serverListeners ) {
                    try{
                        listener.onServerDestroyed(serverId, initiator);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onServerUpdated(EMACircleServerEvent emaCircleServerEvent) {
            synchronized (serverListeners) {
                for(EMCircleServerListener listener : serverListeners ) {
                    try{
                        listener.onServerUpdated(new EMCircleServerEvent(emaCircleServerEvent));
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onMemberJoinedServer(String serverId, String user) {
            synchronized (serverListeners) {
                for(EMCircleServerListener listener : serverListeners ) {
                    try{
                        listener.onMemberJoinedServer(serverId, user);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onMemberExitServer(String serverId, String user) {
            synchronized (serverListeners) {
                for(EMCircleServerListener listener : serverListeners ) {
                    try{
                        listener.onMemberLeftServer(serverId, user);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onMemberRemovedFromServer(String serverId, List<String> users) {
            synchronized (serverListeners) {
                for(EMCircleServerListener listener : serverListeners ) {
                    try{
                        listener.onMemberRemovedFromServer(serverId, users);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onReceiveInvitation(EMACircleServerEvent emaCircleServerEvent, String inviter) {
            synchronized (serverListeners) {
                for(EMCircleServerListener listener : serverListeners ) {
                    try{
                        listener.onReceiveInvitation(new EMCircleServerEvent(emaCircleServerEvent), inviter);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onInvitationBeAccepted(String serverId, String invitee) {
            synchronized (serverListeners) {
                for(EMCircleServerListener listener : serverListeners ) {
                    try{
                        listener.onInvitationBeAccepted(serverId, invitee);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onInvitationBeDeclined(String serverId, String invitee) {
            synchronized (serverListeners) {
                for(EMCircleServerListener listener : serverListeners ) {
                    try{
                        listener.onInvitationBeDeclined(serverId, invitee);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onRoleAssigned(String serverId, String member, int newRole) {
            synchronized (serverListeners) {
                EMCircleUserRole role = null;
                if(newRole == EMCircleUserRole.OWNER.getRoleId()) {
                    role = EMCircleUserRole.OWNER;
                }else if(newRole == EMCircleUserRole.MODERATOR.getRoleId()) {
                    role = EMCircleUserRole.MODERATOR;
                }else if(newRole == EMCircleUserRole.USER.getRoleId()) {
                    role = EMCircleUserRole.USER;
                }
                for(EMCircleServerListener listener : serverListeners ) {
                    try{
                        listener.onRoleAssigned(serverId, member, role);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Adapter that renames native category callbacks to the app-facing ones, for example
     * onCreateCategory to onCategoryCreated. It uses the same lock-and-catch pattern as the server
     * adapter.
     */
    private EMACircleCategoryListener categoryListenerImpl = new EMACircleCategoryListener() {
        @Override
        public void onCreateCategory(EMACircleCategory emaCircleCategory, String operator) {
            synchronized (categoryListeners) {
                for(EMCircleCategoryListener listener : categoryListeners ) {
                    try{
                        listener.onCategoryCreated(new EMCircleCategory(emaCircleCategory), operator);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onDeleteCategory(String serverId, String categoryId, String operator) {
            synchronized (categoryListeners) {
                for(EMCircleCategoryListener listener : categoryListeners ) {
                    try{
                        listener.onCategoryDestroyed(serverId, categoryId, operator);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onUpdateCategory(EMACircleCategory emaCircleCategory, String operator) {
            synchronized (categoryListeners) {
                for(EMCircleCategoryListener listener : categoryListeners ) {
                    try{
                        listener.onCategoryUpdated(new EMCircleCategory(emaCircleCategory), operator);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onTransferChannel(String serverId, String oldCategoryId, String newCategoryId, String channelId, String operator) {
            synchronized (categoryListeners) {
                for(EMCircleCategoryListener listener : categoryListeners ) {
                    try{
                        listener.onChannelTransferred(serverId,oldCategoryId, newCategoryId, channelId, operator);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Adapter for channel events. Each native callback takes the channelListeners monitor, wraps
     * native objects per listener, and catches each listener's exception so the loop continues.
     */
    private EMACircleChannelListener channelListenerImpl = new EMACircleChannelListener() {
        @Override
        public void onCreateChannel(EMACircleChannel emaCircleChannel, String operator) {
            synchronized (channelListeners) {
                for(EMCircleChannelListener listener : channelListeners ) {
                    try{
                        listener.onChannelCreated(new EMCircleChannel(emaCircleChannel), operator);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onDeleteChannel(String serverId, String categoryId, String channelId, String operator) {
            synchronized (channelListeners) {
                for(EMCircleChannelListener listener : channelListeners ) {
                    try{
                        listener.onChannelDestroyed(serverId, categoryId, channelId, operator);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onUpdateChannel(EMACircleChannel emaCircleChannel, String operator) {
            synchronized (channelListeners) {
                for(EMCircleChannelListener listener : channelListeners ) {
                    try{
                        listener.onChannelUpdated(new EMCircleChannel(emaCircleChannel), operator);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onMemberJoinedChannel(String serverId, String categoryId, String channelId, EMACircleUser user) {
            synchronized (channelListeners) {
                for(EMCircleChannelListener listener : channelListeners ) {
                    try{
                        listener.onMemberJoinedChannel(serverId, categoryId, channelId, new EMCircleUser(user));
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onReceiveInvitation(String inviter, EMACircleChannelInviteInfo invitation) {
            synchronized (channelListeners) {
                for(EMCircleChannelListener listener : channelListeners ) {
                    try{
                        listener.onReceiveInvitation(new EMCircleChannelInviteInfo(invitation), inviter);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onInvitationBeAccepted(String serverId, String categoryId, String channelId, String invitee) {
            synchronized (channelListeners) {
                for(EMCircleChannelListener listener : channelListeners ) {
                    try{
                        listener.onInvitationBeAccepted(serverId, categoryId, channelId, invitee);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onInvitationBeDeclined(String serverId, String categoryId, String channelId, String invitee) {
            synchronized (channelListeners) {
                for(EMCircleChannelListener listener : channelListeners ) {
                    try{
                        listener.onInvitationBeDeclined(serverId, categoryId, channelId, invitee);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onMemberRemovedFromChannel(String serverId, String categoryId, String channelId, String user, String operator) {
            synchronized (channelListeners) {
                for(EMCircleChannelListener listener : channelListeners ) {
                    try{
                        listener.onMemberRemovedFromChannel(serverId, categoryId, channelId, user, operator);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onExitChannel(String serverId, String categoryId, String channelId, String user) {
            synchronized (channelListeners) {
                for(EMCircleChannelListener listener : channelListeners ) {
                    try{
                        listener.onMemberLeftChannel(serverId, categoryId, channelId, user);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onMemberMuteEventFromChannel(String serverId, String categoryId, String channelId, boolean add, List<String> users) {
            synchronized (channelListeners) {
                for(EMCircleChannelListener listener : channelListeners ) {
                    try{
                        listener.onMemberMuteChanged(serverId, categoryId, channelId, add, users);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Null is ignored, and contains compares with equals, so a listener equal to one already
     * registered is not added again. Each registered listener is therefore called once per server
     * event.
     */
    public void addServerListener(EMCircleServerListener listener) {
        if(listener != null && !serverListeners.contains(listener)) {
            serverListeners.add(listener);
        }
    }

    /**
     * Null is ignored. remove drops the first element equal to listener, and since
     * addServerListener never adds a duplicate, one call is enough.
     */
    public void removeServerListener(EMCircleServerListener listener) {
        if(listener != null) {
            serverListeners.remove(listener);
        }
    }

    /**
     * Only the app-side list is cleared. serverListenerImpl stays registered with emaObject, so
     * server events still arrive but reach no listener until new ones are added.
     */
    public void clearServerListeners() {
       serverListeners.clear();
    }

    /**
     * Same rules as addServerListener: null is ignored, and a listener equal to one already
     * registered is not added twice.
     */
    public void addCategoryListener(EMCircleCategoryListener listener) {
        if(listener != null && !categoryListeners.contains(listener)) {
            categoryListeners.add(listener);
        }
    }

    /**
     * Null is ignored; otherwise the matching listener is dropped from categoryListeners, so it
     * gets no later category events.
     */
    public void removeCategoryListener(EMCircleCategoryListener listener) {
        if(listener != null) {
            categoryListeners.remove(listener);
        }
    }

    /**
     * Clears only the app-side list; categoryListenerImpl stays registered with emaObject.
     */
    public void clearCategoryListeners() {
        categoryListeners.clear();
    }

    /**
     * Same rules as addServerListener: null is ignored, and a listener equal to one already
     * registered is not added twice.
     */
    public void addChannelListener(EMCircleChannelListener listener) {
        if(listener != null && !channelListeners.contains(listener)) {
            channelListeners.add(listener);
        }
    }

    /**
     * Null is ignored; otherwise the matching listener is dropped from channelListeners, so it
     * gets no later channel events.
     */
    public void removeChannelListener(EMCircleChannelListener listener) {
        if(listener != null) {
            channelListeners.remove(listener);
        }
    }

    /**
     * Clears only the app-side list; channelListenerImpl stays registered with emaObject and keeps
     * receiving native events.
     */
    public void clearChannelListeners() {

        channelListeners.clear();
    }
}
