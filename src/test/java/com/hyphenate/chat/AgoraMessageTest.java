/*
 * Tests Vec call messaging through AgoraMessage's static calls against the server set up by
 * VecTestBase, using that base's server, rtc and visitorId fields. The tests cover the call
 * signalling sent to the service number, ticket replies dispatched to registered broadcast and
 * notify listeners, tenant switches turned into function icons and config flags, a signature
 * upload with its report, and an evaluation submitted after hang-up. Each test triggers the SDK,
 * waits for the server-side or callback result, then checks what the server recorded.
 */
package com.hyphenate.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hyphenate.agora.FunctionIconItem;
import com.hyphenate.agora.IVecBroadcast;
import com.hyphenate.agora.IVecMessageNotify;
import com.hyphenate.agora.ZuoXiSendRequestObj;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AgoraMessageTest extends VecTestBase {

    @Test
    public void theAgentSeesTheInviteAcceptAndHangUpWithTheirTypes() throws Exception {
        startSession();
        // Accepting and then ending are each followed by a wait on the rtc state, so the server
        // has recorded every signal before its inbox is read.
        AgoraMessage.acceptVecCallFromZuoXi("accepted", SERVICE);
        waitFor(() -> rtc.accepted);
        AgoraMessage.endVecCallFromOff(SERVICE);
        waitFor(() -> !rtc.open);

        // Keyed by the one key inside ext.msgtype, so the map records which IM message type each
        // signalling kind travelled as; a repeated kind would overwrite its entry.
        Map<String, String> seen = new HashMap<>();
        for (JSONObject m : server.im.received(SERVICE)) {
            JSONObject ext = m.getJSONObject("ext");
            assertEquals("agorartcmedia/video", ext.getString("type"));
            assertEquals("kefurtc", ext.getString("targetSystem"));
            seen.put(ext.getJSONObject("msgtype").keys().next(), m.getString("type"));
        }
        // Invite and accept are expected as text messages and the cancel as a command message, and
        // exactly these three kinds must appear.
        assertEquals(Map.of("visitorInvitation", "TXT", "visitorAcceptInvitation", "TXT",
                "visitorCancelInvitation", "CMD"), seen);
        // Ending the call is also expected to leave the popup-view flag off.
        assertFalse(VecConfig.newVecConfig().isPopupView());
    }

    @Test
    public void aVisitorAnswerWithATicketReachesTheListenersAndOneMissingAFieldIsDropped() throws Exception {
        // A concurrent list lets both listeners add entries from whichever thread calls them.
        List<Object> heard = new CopyOnWriteArrayList<>();
        IVecBroadcast broadcast = new IVecBroadcast() {
            public void onAgentRequest(String bizKey, String info, Message message) {
            }

            public void onVisitorAnswerResponse(ZuoXiSendRequestObj o, String sessionId, Message message) {
                // Records call id, nickname, recipient and session id, so the assertion can tell
                // which of the three replies produced the entry.
                heard.add(o.getCallId() + " " + o.getNickName() + " " + o.getTo() + " " + sessionId);
            }

            public void onAgentAnswerResponse(ZuoXiSendRequestObj o, String info, Message message) {
            }

            public void onEvaluation(String bizKey, Message message) {
            }

            public void onSessionCreateEvent(Message message, String sessionId, String visitorUserId) {
            }
        };
        IVecMessageNotify notify = new IVecMessageNotify() {
            public void zuoXiSendThreeUserRequest(Message msg, ZuoXiSendRequestObj o) {
                // Only the ticket flagged isThirdAgent is expected here, carrying the trueName of
                // its nested agentTicket.
                heard.add("third " + o.getThreeTrueName());
            }

            public void createFlatRoom(Message msg, ZuoXiSendRequestObj o) {
            }
        };
        AgoraMessage agora = AgoraMessage.newAgoraMessage();
        agora.registerVecBroadcast(broadcast);
        // The notify is registered under the key "test", the same key used to unregister it.
        agora.registerVecMessageNotify("test", notify);
        try {
            Message message = Message.createReceiveMessage(Message.Type.TXT);
            JSONObject ticket = new JSONObject().put("niceName", "Ann").put("trueName", "ann1").put("callId", 7)
                    .put("uid", 3).put("token", "t").put("appId", "app").put("channel", "c");
            // A complete ticket without isThirdAgent is expected to reach the broadcast with
            // callId 7 and session s1.
            AgoraMessage.visitorAnswerResponse(message, ticket.toString(), "Ann", SERVICE, "v", "s1");
            ticket.put("isThirdAgent", true).put("agentTicket", new JSONObject().put("trueName", "bob")
                    .put("niceName", "Bob").put("uid", 4).put("callId", 8));
            // With isThirdAgent set, the reply is expected at the notify only; the final list has
            // no s2 broadcast entry.
            AgoraMessage.visitorAnswerResponse(message, ticket.toString(), "Ann", SERVICE, "v", "s2");
            ticket.remove("token");
            // Without the token field the reply must be dropped, so s3 adds nothing.
            AgoraMessage.visitorAnswerResponse(message, ticket.toString(), "Ann", SERVICE, "v", "s3");
            assertEquals(List.of("7 Ann " + SERVICE + " s1", "third bob"), heard);
        } finally {
            // Unregistering in finally keeps these listeners from outliving the test even when the
            // assertion fails.
            agora.unRegisterVecBroadcast(broadcast);
            agora.unRegisterVecMessageNotify("test");
        }
    }

    @Test
    public void buildsTheFunctionIconsFromTheTenantsSwitches() throws Exception {
        // Five switches are set, but only the enabled one with a description, whiteBoard, is
        // expected to become an icon; shareDesktop is disabled and the other three carry no
        // description.
        server.vec.setSwitch("whiteBoard", "enable", "board");
        server.vec.setSwitch("shareDesktop", "disable", "desktop");
        server.vec.setSwitch("visitorLeave", "enable", null);
        server.vec.setSwitch("vecIndependentVideo", "enable", null);
        server.vec.setSwitch("agoraVideo", "disable", null);
        // The report flag is cleared first, so the later assertion shows that fetching the icons
        // set it.
        VecConfig.newVecConfig().setEnableReport(false);
        ValueResult<List<FunctionIconItem>> icons = new ValueResult<>();
        AgoraMessage.asyncGetTenantIdFunctionIcons("42", icons);

        assertEquals(1, icons.await().size());
        assertEquals("whiteBoard", icons.value.get(0).getGrayName());
        assertEquals("board", icons.value.get(0).getDescription());
        assertTrue(VecConfig.newVecConfig().isEnableReport());
        // Besides the icon list, the fetch is expected to turn Vec video on and Cec video off in
        // the shared config.
        assertTrue(VecConfig.newVecConfig().isEnableVecVideo());
        assertFalse(VecConfig.newVecConfig().isEnableCecVideo());
    }

    @Test
    public void uploadsASignatureImageAndReportsItsResult() throws Exception {
        startSession();
        // The config's visitor id must be set before the upload, since the report is expected to
        // carry it.
        VecConfig.newVecConfig().setVisitorId(visitorId);
        File image = File.createTempFile("sign", ".png");
        // Three known bytes let the uploaded media be compared byte for byte later.
        Files.write(image.toPath(), new byte[]{9, 8, 7});
        ValueResult<String> reply = new ValueResult<>();
        AgoraMessage.asyncUploadSignatureImage(image, AgoraMessage.getToken(), "42", "flow1", reply);

        // The callback's value is the server's JSON reply; its entity must equal the first report
        // the server stored.
        JSONObject report = new JSONObject(reply.await()).getJSONObject("entity");
        assertEquals(report.toString(), server.vec.reports().get(0).toString());
        assertEquals(visitorId, report.getString("visitorId"));
        assertEquals("elecsign", report.getString("type"));
        JSONObject result = report.getJSONObject("result");
        assertEquals("flow1", result.getString("flowId"));
        assertEquals("elecsign_end", result.getString("action"));
        // The result's url names the stored media, which must hold exactly the file's bytes.
        assertArrayEquals(new byte[]{9, 8, 7}, server.vec.media(result.getString("url")));
    }

    @Test
    public void submitsAnEvaluationAfterTheCallIsHungUp() throws Exception {
        startSession();
        ValueResult<String> closed = new ValueResult<>();
        // Hanging up must deliver a non-null value and close the rtc before the evaluation is
        // sent.
        AgoraMessage.endVecCallFromOn(rtc.id, visitorId, closed);
        assertNotNull(closed.await());
        assertFalse(rtc.open);

        // The evaluation names the closed rtc session and the visitor, with score 5.
        JSONObject evaluation = new JSONObject().put("rtcSessionId", rtc.id).put("visitorId", visitorId).put("score", 5);
        ValueResult<String> submitted = new ValueResult<>();
        AgoraMessage.asyncSubmitEvaluate("42", evaluation.toString(), submitted);
        assertNotNull(submitted.await());
        // The server's first stored evaluation must carry the same score and rtc session id.
        assertEquals(5, server.vec.evaluations().get(0).getInt("score"));
        assertEquals(rtc.id, server.vec.evaluations().get(0).getString("rtcSessionId"));
    }
}
