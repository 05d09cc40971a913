package com.hyphenate.chat;

import org.junit.After;

import standin.VecRestService;

/** A visitor in a video session with the agent of the service number, its chat page bound. */
public abstract class VecTestBase extends ChatTestBase {
    String visitor;
    String visitorId;
    VecRestService.RtcSession rtc;

    /** Logs a visitor in, invites the agent to a video session and binds the session's chat. */
    void startSession() throws Exception {
        visitor = loginNewVisitor();
        AgoraMessage.callVecVideo("video please", SERVICE);
        waitFor(() -> server.vec.findOpenSession(visitor, SERVICE) != null);
        rtc = server.vec.findOpenSession(visitor, SERVICE);
        ValueResult<String> id = new ValueResult<>();
        AgoraMessage.getVisitorId(SERVICE, id);
        visitorId = id.await();
        ChatClient.getInstance().vecChatManager().bindVecChat(SERVICE, rtc.id);
    }

    @After
    public void closeChatPage() {
        ChatClient.getInstance().vecChatManager().unbindVecChat();
    }
}
