/*
 * Runs one process-wide audio/video call on top of an EMediaManager engine: it joins a media
 * session from a ticket, publishes the local camera/microphone or the screen, subscribes to remote
 * streams and forwards session events to registered CallManagerDelegate listeners. Tickets pass
 * through putTicket, notifyJoin, dealWithTicket, startJoin and the engine's join callback, and
 * currentJoinState (UNJOIN, JOINING, JOINED) lets only an UNJOIN manager take the next queued
 * ticket. Remote streams reported before any publish has succeeded are parked in
 * unPublishedStreamMaps and replayed to delegates once publish succeeds and raises publishedCount.
 * The callbacks, endCall, pause/resume and exit all read and write the same fields:
 * currentSession, callOption, the stream and member maps and the counters.
 */
package com.hyphenate.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.helpdesk.callback.Callback;
import com.hyphenate.util.EMLog;
import com.quaveren.mediamanager.EMediaAttribute;
import com.quaveren.mediamanager.EMediaDefines.EMediaNoticeCode;
import com.quaveren.mediamanager.EMediaDefines.EMediaStreamType;
import com.quaveren.mediamanager.EMediaEntities.EMediaError;
import com.quaveren.mediamanager.EMediaEntities.EMediaIdBlockType;
import com.quaveren.mediamanager.EMediaEntities.EMediaMember;
import com.quaveren.mediamanager.EMediaManager;
import com.quaveren.mediamanager.EMediaPublishConfiguration;
import com.quaveren.mediamanager.EMediaSession;
import com.quaveren.mediamanager.EMediaSession.EMediaSessionDelegate;
import com.quaveren.mediamanager.EMediaStream;
import com.quaveren.mediamanager.ScreenCaptureManager;
import com.quaveren.mediamanager.XClientBridger.Logcallbackfunc;
import com.quaveren.sdk.RtcConnection.FORMAT;
import com.quaveren.sdk.VideoViewRenderer;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final class with a private constructor, reached only through the lazy singleton in getInstance.
 */
public final class CallManager{

	/**
	 * dealWithTicket reads this flag after a successful join: true sends the incoming-call
	 * broadcast, false ends the call at once.
	 */
	public void setVideoCall(boolean isVideoCall) {
		this.isVideoCall = isVideoCall;
	}

	public boolean isVideoCall() {
		return isVideoCall;
	}

	/**
	 * Holds the mute, video-off, back-camera and size settings that getPubConfig and
	 * getSharePubConfig copy into each publish; pause/resume write to it and exit resets its three
	 * flags.
	 */
	private CallOption callOption = new CallOption();
	/**
	 * Suffix added to the app package name to build the incoming-call broadcast action.
	 */
	private static final String IncomingCallAction = ".action.incomingcall";
	private static CallManager sInstance;
	/**
	 * Builds the instance on first use; synchronized so that two first callers share one instance.
	 * The constructor starts the media engine with ChatClient's context, so ChatClient must hold a
	 * context before the first call.
	 */
	static synchronized CallManager getInstance(){
		if(sInstance == null){
			sInstance = new CallManager();
		}
		return sInstance;
	}

	/**
	 * A null option is ignored and the previous options stay. The object itself is stored, so
	 * later pause/resume calls change the caller's instance.
	 */
	public void setCallOption(CallOption option){
		if(option != null) {
			callOption = option;
		}
	}

	/**
	 * For package com.example.app this returns com.example.app.action.incomingcall.
	 */
	public String getIncomingCallBroadcastAction() {
		return  ChatClient.getInstance().getContext().getPackageName() + IncomingCallAction;
	}

	static final String TAG = "callcore";
	/**
	 * Taken from EMediaManager.getInstance() at the end of the constructor.
	 */
	private EMediaManager mediaManager;

	/**
	 * Set by startJoin; subscribe, updateSubscribe and unSubscribe throw IllegalStateException
	 * while it is null, and the custom-message and publishWindow methods report error -1 instead.
	 */
	private EMediaSession currentSession;
	private EMediaSession.EMediaSessionDelegate sessionDelegate;
	/**
	 * Remote streams only, keyed by streamId; addStream skips the local member's streams. When the
	 * map empties while JOINED, removeStream reports onCallEnd with reason 1.
	 */
	private final Map<String, EMediaStream> currentStreams = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Remote members by name; addMember keeps the first entry for a name and joinMember never adds
	 * the local member.
	 */
	private final Map<String, EMediaMember> mediaMemberMap = Collections.synchronizedMap(new HashMap<>());
	/**
	 * A CopyOnWriteArrayList, so the notify loops iterate a snapshot and
	 * addDelegate/removeDelegate may run during a dispatch.
	 */
	private final List<CallManagerDelegate> delegates = new CopyOnWriteArrayList<CallManagerDelegate>();
	/**
	 * Goes up on each successful camera publish and on each successful screen publish in the
	 * Lollipop branch, goes down on a successful unpublish, and is set to 0 by exit. While it is
	 * 0, stream events are buffered, not dispatched.
	 */
	private volatile int publishedCount;

	/**
	 * Remote streams received before the first successful publish, keyed by streamId; emptied by
	 * notifyUnPublishedStreams, startJoin and exit.
	 */
	private final Map<String, ReceivedStream> unPublishedStreamMaps = Collections.synchronizedMap(new HashMap<String, ReceivedStream>());

	private String callNickName;
	/**
	 * The ticket as last passed to the engine, after startJoin has turned &quot; back into quotes.
	 */
	private String oldTicket;


	/**
	 * The extend object from the latest startJoin; getPubConfig puts it into each camera publish
	 * extension.
	 */
	private JSONObject currentExtendJson;

	/**
	 * Read by notifyJoin to decide whether a queued ticket may start; written by join, publish and
	 * close callbacks and by exit.
	 */
	private JoinState currentJoinState = JoinState.UNJOIN;
	/**
	 * Tickets waiting for the manager to return to UNJOIN; a successful publish empties it.
	 */
	private ConcurrentLinkedQueue<TicketEntity> ticketQueue = new ConcurrentLinkedQueue<>();

	private CallSurfaceView localSurfaceView;
	/**
	 * Stream id of the screen-share publish, set only in the Lollipop+ branch of publishWindow;
	 * unPublishWindow does nothing while it is null.
	 */
	private String shareUid;
	private boolean isVideoCall;

	/**
	 * UNJOIN lets notifyJoin start a ticket, JOINING covers a join in flight, and JOINED follows a
	 * successful join or publish.
	 */
	private enum JoinState {
		UNJOIN,
		JOINING,
		JOINED
	}

	/**
	 * Returns null for unknown names, and for the local member, which joinMember never stores.
	 */
	public EMediaMember getEMediaMember(String memberName) {
		if(mediaMemberMap.containsKey(memberName)) {
			return mediaMemberMap.get(memberName);
		}
		return null;
	}

	/**
	 * Copies the engine stream's fields into the public MediaStream type; a null input gives null.
	 */
	private MediaStream convertEMediaStreamToMediaStream(EMediaStream src) {
		if(src == null)
			return null;

		return new MediaStream(src.streamId, src.memberName, src.streamType, src.streamName,
				src.videoOff, src.audioOff, src.extension, src.csrc);
	}

	/**
	 * Listener interface fed by the notify* methods. onAddStream, onRemoveStream and
	 * onUpdateStream reach listeners only after the first successful publish; earlier adds are
	 * replayed later, and earlier removes and updates only change the buffer.
	 */
	public interface CallManagerDelegate {
		void onAddStream(MediaStream stream);
		void onRemoveStream(MediaStream stream);
		void onUpdateStream(MediaStream stream);
		void onCallEnd(int reason, String desc);
		void onNotice(HMediaNoticeCode code, String user, String desc, Object ext);
	}

	/**
	 * Forwards a tap-to-focus request to the engine and does nothing when mediaManager is null;
	 * manualZoom below follows the same rule.
	 */
	public void manualFocus(float x, float y, int width, int height) {
		if (mediaManager != null) {
			mediaManager.manualFocus(x, y, width, height);
		}
	}

	public void manualZoom(boolean isZoomIn, int zoomScale) {
		if (mediaManager != null) {
			mediaManager.manualZoom(isZoomIn, zoomScale);
		}
	}

	/**
	 * Keeps the session with a buffered stream so that notifyUnPublishedStreams can replay the add
	 * with both arguments.
	 */
	private class ReceivedStream {
		EMediaSession session;
		EMediaStream stream;
	}

	/**
	 * Builds the config for a desktop (screen) stream. It uses the same callOption flags and sizes
	 * as getPubConfig, but its extension has no "extend" object. The view is passed only by the
	 * pre-Lollipop branch of publishWindow, which shares the window's decor view.
	 */
	EMediaPublishConfiguration getSharePubConfig(String nickName, View v) {
		EMediaPublishConfiguration pubconfig = new EMediaPublishConfiguration();

		pubconfig.setVideoOff(callOption.isVideoOff);
		pubconfig.setMute(callOption.isMute);
		pubconfig.setUseBackCamera(callOption.useBackCamera);

		EMediaStreamType streamType = EMediaStreamType.EMSTREAM_TYPE_DESKTOP;
		pubconfig.setPubType(streamType);
		if (v != null) {
			pubconfig.setPubView(v);
		}

		// A size is applied only when positive, so 0 leaves the engine's default.
		if (callOption.videoHeight > 0) {
			pubconfig.setVheight(callOption.videoHeight);
		}
		if (callOption.videoWidth > 0) {
			pubconfig.setVwidth(callOption.videoWidth);
		}
		// With nickName null or "" the extension becomes {"identity":"visitor","nickname":<current
		// user name>}.
		JSONObject jsonExt = new JSONObject();
		try {
			jsonExt.put("identity", "visitor");
			if (TextUtils.isEmpty(nickName)) {
				jsonExt.put("nickname", ChatClient.getInstance().currentUserName());
			} else {
				jsonExt.put("nickname", nickName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		pubconfig.setExtension(jsonExt.toString());

		return pubconfig;
	}

	/**
	 * Builds the camera/microphone config used by publish, taking mute, video-off, camera and size
	 * from callOption.
	 */
	EMediaPublishConfiguration getPubConfig(String nickName) {
		EMediaPublishConfiguration pubconfig = new EMediaPublishConfiguration();

		pubconfig.setVideoOff(callOption.isVideoOff);
		pubconfig.setMute(callOption.isMute);
		pubconfig.setUseBackCamera(callOption.useBackCamera);
		EMediaStreamType streamType = EMediaStreamType.EMSTREAM_TYPE_NORMAL;

		pubconfig.setPubType(streamType);
		if (callOption.videoHeight > 0) {
			pubconfig.setVheight(callOption.videoHeight);
		}
		if (callOption.videoWidth > 0) {
			pubconfig.setVwidth(callOption.videoWidth);
		}
		// For nickname "guest" with an extend object E, the extension is
		// {"identity":"visitor","extend":E,"nickname":"guest"}; an empty nickname falls back to
		// ChatClient's current user name.
		JSONObject jsonExt = new JSONObject();
		try {
			jsonExt.put("identity", "visitor");
			if(currentExtendJson != null) {
				jsonExt.put("extend", currentExtendJson);
			}
			if (TextUtils.isEmpty(nickName)) {
				jsonExt.put("nickname", ChatClient.getInstance().currentUserName());
			} else {
				jsonExt.put("nickname", nickName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		pubconfig.setExtension(jsonExt.toString());

		return pubconfig;
	}


	/**
	 * The first member stored under a name stays. Synchronized with removeMember so that a check
	 * and its put or remove do not interleave.
	 */
	private synchronized void addMember(EMediaMember member) {
		if(!mediaMemberMap.containsKey(member.memberName)) {
			mediaMemberMap.put(member.memberName, member);
		}
	}

	private synchronized void removeMember(EMediaMember member) {
		if (mediaMemberMap.containsKey(member.memberName)) {
			mediaMemberMap.remove(member.memberName);
		}
	}

	/**
	 * Neither flag is read: the publish uses callOption, and the empty nickname makes getPubConfig
	 * use the current user name.
	 */
	@Deprecated
	public void acceptCall(boolean isVideoOff, boolean isMute, Callback callback) {
		publish("", callback);
	}

	@Deprecated
	public void acceptCall(Callback callback) {
		publish("", callback);
	}

	/**
	 * Publishes the local camera/microphone stream into the joined session; an empty nickName
	 * falls back to the current user name.
	 */
	public void acceptCall(String nickName, Callback callback) {
		publish(nickName, callback);
	}

	/**
	 * Detaches the local renderer before leaving. exit gets no callback, so its result is only
	 * logged.
	 */
	public void endCall() {
		setLocalView(null);
		exit(null);
	}

	/**
	 * Mutes in the engine and records it in callOption, so later publishes start muted until
	 * resumeVoice or exit clears the flag.
	 */
	public void pauseVoice() {
		mediaManager.setMuteEnabled(true);
		callOption.isMute = true;
	}

	public void resumeVoice() {
		mediaManager.setMuteEnabled(false);
		callOption.isMute = false;
	}

	/**
	 * Turns video off in the engine and in callOption, which the next publish config copies.
	 */
	public void pauseVideo() {
		mediaManager.setVideoEnabled(false);
		callOption.isVideoOff = true;
	}

	public void resumeVideo() {
		mediaManager.setVideoEnabled(true);
		callOption.isVideoOff = false;
	}

	/**
	 * Has no body; the facing argument is ignored.
	 */
	@Deprecated
	public void setCameraFacing(int facing) throws HyphenateException {
	}

	public int getCameraFacing() {
		return mediaManager.getCameraFacing();
	}

	public boolean isSupportFlashLight() {
		return mediaManager.isSupportFlashLight();
	}

	public synchronized void switchCamera() {
			mediaManager.switchCamera();
	}

	public void setVideoMaxKbps(int videoMaxKbps) {
		mediaManager.setVideoMaxKbps(videoMaxKbps);
	}

	public void setVideoMinKbps(int videoMinKbps) {
		mediaManager.setVideoMinKbps(videoMinKbps);
	}

	public void setAudioMaxKbps(int audioMaxKbps) {
		mediaManager.setAudioMaxKbps(audioMaxKbps);
	}

	/**
	 * One queued join request: the ticket, the nickname to publish under and an optional extend
	 * object.
	 */
	static class TicketEntity{
		String ticket;
		String nickname;
		JSONObject extendJson;

		TicketEntity(String ticket, String nickname, JSONObject extendJson){
			this.ticket = ticket;
			this.nickname = nickname;
			this.extendJson = extendJson;
		}
	}

	/**
	 * Queues the ticket, then starts it at once if no join is running. Otherwise it waits until a
	 * join error calls notifyJoin or a publish success empties the queue.
	 */
	void putTicket(TicketEntity ticket) {
		ticketQueue.add(ticket);
		notifyJoin();
	}

	/**
	 * Starts at most one ticket, and only in UNJOIN. putTicket and the join-error path of
	 * startJoin call it, so a failed join moves on to the next ticket.
	 */
	private void notifyJoin() {

		info("notifyJoin: currentJoinState = " + currentJoinState.ordinal());

		if(currentJoinState == JoinState.UNJOIN) {
			info("ticketQueue: size = " + ticketQueue.size());
			if(!ticketQueue.isEmpty()) {
				TicketEntity t = ticketQueue.poll();
				dealWithTicket(t.ticket, t.nickname, t.extendJson);
			}
		}

	}

	/**
	 * Monitor that the join callbacks and startJoin's null-session path notify, to wake the
	 * waiting dealWithTicket.
	 */
	final Object mutex = new Object();

	/**
	 * Runs on the caller's thread: it marks JOINING, starts the join, then blocks up to 3000 ms
	 * for a result before returning.
	 */
	void dealWithTicket(String ticket, String nickname, JSONObject extendJson) {

		callNickName = nickname;
		currentJoinState = JoinState.JOINING;
		info("current join state is joining");
		startJoin(ticket, extendJson, new Callback() {
			@Override
			public void onSuccess() {
				// Sets JOINED and wakes the waiting thread before the broadcast, so dealWithTicket
				// can return during this callback.
				currentJoinState = JoinState.JOINED;
				info("current join state is joined");
				synchronized (mutex) {
					mutex.notifyAll();
				}

				try {
					// Only a video call is announced by broadcast. Otherwise the call is ended
					// straight after joining, and the engine exit drops the new session.
					if(isVideoCall()) {
						Intent intent = new Intent(getIncomingCallBroadcastAction());
						intent.putExtra("type", "video");
						// The receiver gets type "video", the local member name as "from" and
						// channel "kefu".
						intent.putExtra("from", currentSession.myName);
						intent.putExtra("channel", "kefu");
						ChatClient.getInstance().getContext().sendBroadcast(intent);
					} else {
						EMLog.d(TAG, "call activity is finish when broadcast");
						endCall();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(int errorCode, String error) {
				currentJoinState = JoinState.UNJOIN;
				info("current join state is unjoin");

				synchronized (mutex) {
					mutex.notifyAll();
				}
			}

			@Override
			public void onProgress(int progress, String status) {
			}

		});

		// Waits up to 3000 ms; an interrupt ends the wait early and the interrupt flag is set
		// again for the caller.
		synchronized (mutex) {
			try {
				mutex.wait(3000);
			} catch (InterruptedException e) {
				EMLog.e(TAG, "dealWithTicker mutex wait InterruptedException");
				Thread.currentThread().interrupt();
			}
		}

		// A join still unresolved after the wait goes back to UNJOIN so the next ticket can start.
		// A later success still sets JOINED.
		if(currentJoinState == JoinState.JOINING) {
			currentJoinState = JoinState.UNJOIN;
		}
	}

	void setSpecificServerUrl(String serverUrl, String domain) {
		if(mediaManager != null) {
			mediaManager.setSpecificServerUrl(serverUrl, domain);
		}
	}

	/**
	 * Public mirror of the engine's notice codes. noticeCode carries the numeric value, such as
	 * 126 for a custom message.
	 */
	public enum HMediaNoticeCode {
		HMediaNoticeNone(0), /**< 未定义*/
		HMediaNoticeStats(100), /**< 流的状态统计信息，字符串内容为json格式*/
		HMediaNoticeDisconn(120), /**< 断开连接*/
		HMediaNoticeReconn(121), /**< 正在重连*/
		HMediaNoticePoorQuality(122), /**< 网络质量差*/
		HMediaNoticePublishSetup(123), /**< 推流创建完成*/
		HMediaNoticeSubscriptionSetup(124), /**< 流订阅创建完成*/
		HMediaNoticeTakeCameraPicture(125), /**< 远程拍照，Msg成功通知*/
		HMediaNoticeCustomMsg(126), /**< 自定义消息通知*/
		HMediaNoticeOpenCameraFail(201), /**< 本地打开摄像头失败*/
		HMediaNoticeOpenMicFail(202), /**< 本地打开麦克风失败*/
		HMediaNoticeTakeCameraPictureFailed(203), /**< 远程拍照失败*/
		HMediaNoticeNoRemoteAudio(204), /**< 对端长时间无音频输入*/
		HMediaNoticeNoRemoteVideo(205); /**< 对端长时间无视频输入*/



		public final int noticeCode;

		HMediaNoticeCode(int code) {
			this.noticeCode = code;
		}
	}

	/**
	 * Registers an engine logger that writes through EMLog, initializes the engine with
	 * ChatClient's context, builds the one session delegate that startJoin passes to every new
	 * session, and then fetches the engine instance.
	 */
	private CallManager() {
		EMediaManager.setLoggerDelegate(new Logcallbackfunc() {
			@Override
			public void onLog(int i, String s) {
				EMLog.d(TAG, "i->" + i + ", s ->" + s);
			}
		});
		EMediaManager.initGlobal(ChatClient.getInstance().getContext());

		sessionDelegate = new EMediaSessionDelegate() {

			@Override
			public void joinMember(EMediaSession session, EMediaMember member) {
				log("CallDelegate: onMemberJoin: instanceId=" + session.instanceId + ", memberName="+ member.memberName);
				info("C-> joined member [" + member.memberName+",ext=" + member.extension  +"]");
				// The local member is never stored; names are compared ignoring case.
				if (member.memberName.equalsIgnoreCase(session.myName)) {
					return;
				}
				addMember(member);
			}

			@Override
			public void exitMember(EMediaSession session, EMediaMember member) {
				log("CallDelegate: onMemberExit: instanceId=" + session.instanceId + ", memberName="+ member.memberName);
				info("C-> exited member [" + member.memberName + ",ext="+ member.extension +"]");

				removeMember(member);

			}

			@Override
			public void addStream(EMediaSession session, EMediaStream stream) {
				LOGI("CallDelegate: onAddStream: instanceId=" + session.instanceId
						+ ", [" + stream.memberName + "]-[" + stream.streamId + "]-[" + stream.streamName
						+ "], t=" + stream.streamType
						+ ", v=" + !stream.videoOff + ", a="
						+ !stream.audioOff +",ext=" + stream.extension);

				// Local streams are ignored here, comparing names case-sensitively, unlike
				// joinMember.
				if (stream.memberName.equals(session.myName)) {
					return;
				}

				// A repeated add for a known streamId is dropped, so delegates see each stream
				// once.
				if (currentStreams.containsKey(stream.streamId)) {
					return;
				}
				currentStreams.put(stream.streamId, stream);

				// Before the first publish the stream is buffered; a second add for the same id
				// cannot reach here because of the check above.
				if(publishedCount > 0) {
					notifyDelegateAddStream(session, stream);
				} else {
					synchronized (unPublishedStreamMaps) {
						ReceivedStream r = new ReceivedStream();
						r.session = session;
						r.stream = stream;
						unPublishedStreamMaps.put(stream.streamId, r);
					}
				}
			}

			@Override
			public void removeStream(EMediaSession session, EMediaStream stream) {
				LOGI("CallDelegate: removeStreamWithId: instanceId=" + session.instanceId
						+ ", memberName=" + stream.memberName
						+ ", streamId=" + stream.streamId + ",ext=" + stream.extension);

				if (currentStreams.containsKey(stream.streamId)) {
					currentStreams.remove(stream.streamId);
				}

				// Before any publish, a removed stream only leaves the buffer, so delegates never
				// see it added or removed.
				if(publishedCount > 0) {
					notifyDelegateRemoveStream(session, stream);
				} else {
					synchronized (unPublishedStreamMaps) {
						if(unPublishedStreamMaps.containsKey(stream.streamId)) {
							unPublishedStreamMaps.remove(stream.streamId);
						}
					}
				}



				// Reports onCallEnd with reason 1 once the last remote stream leaves a joined
				// session, even before any publish.
				if(currentStreams.isEmpty() && currentJoinState == JoinState.JOINED) {
					notifyDelegatepassiveCloseReason(session, 1, "no other stream");
				}
			}

			@Override
			public void updateStream(EMediaSession session, EMediaStream stream) {
				log("C-> upd [" + session.myName + "]-[" +stream.streamId
						+ "]-[" + stream.streamName + "], t=" + stream.streamType
						+ ", v=" + !stream.videoOff + ", a=" + !stream.audioOff
						+ ",ext=" + stream.extension);

				// Before any publish, an update replaces a buffered entry so the replay carries
				// the latest fields; ids not in the buffer are ignored.
				if(publishedCount > 0) {
					notifyDelegateUpdateStream(session, stream);
				}else {
					synchronized (unPublishedStreamMaps) {
						if(unPublishedStreamMaps.containsKey(stream.streamId)) {
							ReceivedStream r = new ReceivedStream();
							r.session = session;
							r.stream = stream;
							unPublishedStreamMaps.put(stream.streamId, r);
						}
					}
				}
			}

			@Override
			public void passiveCloseReason(EMediaSession session, int reason,
					String desc) {
				LOGI("CallDelegate: onCallEnd: instanceId=" + session.instanceId + ", reason:" + reason + ",desc:" + desc);

				// Only a close of the current session resets the join state; delegates hear about
				// every close.
				if(session.instanceId != null && session.instanceId.equals(currentSession.instanceId)) {
					currentJoinState = JoinState.UNJOIN;
				}

				notifyDelegatepassiveCloseReason(session, reason, desc);

			}
			@Override
			public void notice(EMediaSession session, EMediaNoticeCode noticeCode, String user, String desc, Object ext) {
				info("C-> notice [" + noticeCode + "]-[" + user + "]-[" + desc + "]-[" + ext + "]");

				// The setup notices are only logged here; every notice is still mapped and
				// forwarded below.
				if (noticeCode == EMediaNoticeCode.EMEDIA_NOTICE_PUBLISH_SETUP) {
					info("EMEDIA_NOTICE_PUBLISH_SETUP");
				} else if (noticeCode == EMediaNoticeCode.EMEDIA_NOTICE_SUBSCRIPTION_SETUP) {
					info("EMEDIA_NOTICE_SUBSCRIPTION_SETUP");
				} else if (noticeCode == EMediaNoticeCode.EMEDIA_NOTICE_TAKE_CAMERA_PICTURE) {

					// ext is taken as the picture's path, sent as an image to the current chat
					// partner with the last weichat config attached. On a send error a text notice
					// goes to the same user; with no current partner nothing is sent.
					info("EMEDIA_NOTICE_TAKE_CAMERA_PICTURE url=" + ext.toString());
					String toUserName = ChatClient.getInstance().chatManager().currentChatUsername();
					if(!TextUtils.isEmpty(toUserName)) {
						Message message = Message.createImageSendMessage(ext.toString(), true, toUserName);
						JSONObject weichatConfig = ChatClient.getInstance().chatManager().getLatestSendWeichat();
						if(weichatConfig != null) {
							message.setAttribute("weichat", weichatConfig);
						}
						ChatClient.getInstance().chatManager().sendMessageWithoutRecord(message, new Callback() {
									@Override
									public void onSuccess() {
										info("远程拍照图片发送成功");
									}

									@Override
									public void onError(int code, String error) {
										info("远程拍照图片发送失败");
										Message tip = Message.createTxtSendMessage("图片返回失败", toUserName);
										ChatClient.getInstance().chatManager().sendMessage(tip);
									}

									@Override
									public void onProgress(int progress, String status) {
									}
								});
					}
				}

				// Starts at None, so an engine code the switch does not list reaches delegates as
				// HMediaNoticeNone.
				HMediaNoticeCode code = HMediaNoticeCode.HMediaNoticeNone;

				switch (noticeCode) {
					case EMEDIA_NOTICE_NONE:
						code = HMediaNoticeCode.HMediaNoticeNone;
						break;
					case EMEDIA_NOTICE_STATS:
						code = HMediaNoticeCode.HMediaNoticeStats;
						break;
					case EMEDIA_NOTICE_RECONN:
						code = HMediaNoticeCode.HMediaNoticeReconn;
						break;
					case EMEDIA_NOTICE_DISCONN:
						code = HMediaNoticeCode.HMediaNoticeDisconn;
						break;
					case EMEDIA_NOTICE_CUSTOM_MSG:
						code = HMediaNoticeCode.HMediaNoticeCustomMsg;
						break;
					case EMEDIA_NOTICE_POOR_QUALITY:
						code = HMediaNoticeCode.HMediaNoticePoorQuality;
						break;
					case EMEDIA_NOTICE_OPEN_MIC_FAIL:
						code = HMediaNoticeCode.HMediaNoticeOpenMicFail;
						break;
					case EMEDIA_NOTICE_PUBLISH_SETUP:
						code = HMediaNoticeCode.HMediaNoticePublishSetup;
						break;
					case EMEDIA_NOTICE_OPEN_CAMERA_FAIL:
						code = HMediaNoticeCode.HMediaNoticeOpenCameraFail;
						break;
					case EMEDIA_NOTICE_SUBSCRIPTION_SETUP:
						code = HMediaNoticeCode.HMediaNoticeSubscriptionSetup;
						break;
					case EMEDIA_NOTICE_TAKE_CAMERA_PICTURE:
						code = HMediaNoticeCode.HMediaNoticeTakeCameraPicture;
						break;
					case EMEDIA_NOTICE_TAKE_CAMERA_PICTURE_FAILED:
						info("EMEDIA_NOTICE_TAKE_CAMERA_PICTURE_FAILED");
						code = HMediaNoticeCode.HMediaNoticeTakeCameraPictureFailed;
						break;
					case EMEDIA_NOTICE_NO_REMOTE_AUDIO:
						code = HMediaNoticeCode.HMediaNoticeNoRemoteAudio;
						break;
					case EMEDIA_NOTICE_NO_REMOTE_VIDEO:
						code = HMediaNoticeCode.HMediaNoticeNoRemoteVideo;
						break;
				}
				notifyDelegateNotice(session, code, user, desc, ext);
			}

			@Override
			public void changeRole(EMediaSession eMediaSession) {
				// The new role is only logged.
				int role = eMediaSession.role;
				info("changeRole: " + role);
			}

			@Override
			public void updateAttrs(EMediaSession eMediaSession, EMediaAttribute[] eMediaAttributes) {
				// Attribute updates are only logged.
				info("updateAttrs: " + Arrays.toString(eMediaAttributes));
			}
		};

		mediaManager = EMediaManager.getInstance();
	}

	/**
	 * Prepares a session and asks the engine to join it. Example: the ticket {&quot;a&quot;:1}
	 * becomes {"a":1} before use. The extend object is stored for later publishes and sent in the
	 * join extension.
	 */
	void startJoin(String ticket, JSONObject extendJson, Callback callback) {

		info("startJoin:ticket->" + ticket);
		ticket = ticket.replace("&quot;", "\"");
		oldTicket = ticket;
		currentExtendJson = extendJson;
		try {
			JSONObject jsonExt = new JSONObject();
			jsonExt.put("identity", "visitor");
			if (extendJson != null) {
				jsonExt.put("extend", extendJson);
			}
			currentSession = mediaManager.newSessionWithTicket(ticket, jsonExt.toString(),
					sessionDelegate);
			// Turns on statistics for the new session; the engine reports them as stats notices.
			EMediaManager.getInstance().enableStatistics(currentSession, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// When no session was created, the state goes back to UNJOIN and a waiting dealWithTicket
		// wakes at once.
		if (currentSession == null) {
			currentJoinState = JoinState.UNJOIN;
			synchronized (mutex){
				mutex.notifyAll();
			}
			return;
		}

		currentJoinState = JoinState.JOINING;
		// Streams buffered for an earlier session are dropped before the new join.
		unPublishedStreamMaps.clear();
		
		mediaManager.join(currentSession, null, new EMediaIdBlockType() {

			
			@Override
			public void onDone(Object arg0, EMediaError error) {
				// With no current session the result is ignored: state and callback are left
				// untouched.
				if(currentSession == null){
					return;
				}
				if (error != null) {
					currentJoinState = JoinState.UNJOIN;
					log("C-> join error "+ error.code+"-["+error.errorDescription+"]");
					info("C-> join error "+ error.code+"-["+error.errorDescription+"]");
					if (callback !=null){
						callback.onError(-1,error.errorDescription);
					}
					// After a failed join, the next queued ticket, if any, is tried.
					notifyJoin();
				} else {
					currentJoinState = JoinState.JOINED;
					info("me joined Success");
					log("C-> joined me");
					if (callback != null) {
						callback.onSuccess();
					}
				}
			}
		});
	}

	/**
	 * A listener already in the list is not added twice.
	 */
	public void addDelegate(CallManagerDelegate listener){
		if(!delegates.contains(listener)){
			delegates.add(listener);
		}
	}

	public void removeDelegate(CallManagerDelegate listener){
		if(delegates.contains(listener)){
			delegates.remove(listener);
		}
	}

	private void notifyDelegateAddStream(EMediaSession session,EMediaStream stream){
		// Delegates run while the list lock is held. The loop walks a snapshot of the list, so a
		// delegate may add or remove delegates, itself included.
		synchronized (delegates) {

			for(CallManagerDelegate item : delegates){
				if (item != null) {
					item.onAddStream(convertEMediaStreamToMediaStream(stream));
				}
			}
		}
	}

	private void notifyDelegateRemoveStream(EMediaSession session,EMediaStream stream){
		synchronized (delegates) {

			for(CallManagerDelegate item : delegates){
				if (item != null) {
					item.onRemoveStream(convertEMediaStreamToMediaStream(stream));
				}
			}
		}
	}

	private void notifyDelegateUpdateStream(EMediaSession session,EMediaStream stream){
		synchronized (delegates) {

			for(CallManagerDelegate item : delegates){
				if (item != null) {
					item.onUpdateStream(convertEMediaStreamToMediaStream(stream));
				}
			}
		}
	}

	private void notifyDelegatepassiveCloseReason(EMediaSession session,int reason,String desc){
		synchronized (delegates) {

			for(CallManagerDelegate item : delegates){
				if (item != null) {
					item.onCallEnd(reason, desc);
				}
			}
		}
	}

	private void notifyDelegateNotice(EMediaSession session,HMediaNoticeCode noticeCode, String user, String desc, Object ext){
		synchronized (delegates) {

			for(CallManagerDelegate item : delegates){
				if (item != null) {
					item.onNotice(noticeCode, user, desc, ext);
				}
			}
		}
	}

	/**
	 * Publishes the camera/microphone stream. On success it sets JOINED, drops pending tickets,
	 * counts the publish, calls back and then replays buffered streams. The count goes up before
	 * the replay, so later addStream events go straight to delegates.
	 */
	void publish(String nickName, Callback callback) {
		EMediaPublishConfiguration pubconfig = getPubConfig(nickName);

		mediaManager.publish(currentSession, pubconfig, new EMediaIdBlockType() {
			
			@Override
			public void onDone(Object arg0, EMediaError error) {
				if (error == null) {
					info("C-> pub ok");
					currentJoinState = JoinState.JOINED;
					ticketQueue.clear();
					publishedCount++;
					if(callback != null){
						callback.onSuccess();
					}
					notifyUnPublishedStreams();
				} else {
					info("C-> pub error [" + error.code + "]-[" + error.errorDescription + "]");
					if(callback != null){
						callback.onError(error.code.errorcode, error.errorDescription);
					}
				}
			}
		});
	}
	
	/**
	 * Replays each buffered add under the map lock, then empties the map, so every buffered stream
	 * is delivered once.
	 */
	private void notifyUnPublishedStreams() {
		Log.e(TAG, "notifyUnPublishedStreams input:");
		synchronized (unPublishedStreamMaps) {
			for (ReceivedStream r : unPublishedStreamMaps.values()){
				notifyDelegateAddStream(r.session, r.stream);
				Log.e(TAG, "nootifyAddStream:"+r.stream.streamId);
			}
			
			unPublishedStreamMaps.clear();
		}
	}

	/**
	 * Lowers publishedCount only on success, so a failed unpublish keeps stream events flowing to
	 * delegates.
	 */
	void unPublish(String streamId, Callback callback) {

		info("C-> start unpub");

		mediaManager.unpublish(currentSession, streamId, new EMediaIdBlockType() {
			
			@Override
			public void onDone(Object arg0, EMediaError error) {
				if (error != null) {
					info("C-> unpub error [" + error.code + "]-[" + error.errorDescription + "]");
					if(callback != null){
						callback.onError(error.code.errorcode, error.errorDescription);
					}
				} else {
					publishedCount--;
					info("C-> unpub ok");
					if(callback != null){
						callback.onSuccess();
					}
				}
			}
		});
	}

	public void unSubscribe(String streamId, Callback callback){
		if(currentSession == null) {
			throw new IllegalStateException("currentSession is null, please join first");
		}
		mediaManager.unsubscribe(currentSession, streamId, new EMediaIdBlockType() {

			
			@Override
			public void onDone(Object arg0, EMediaError error) {
				if (error != null) {
					log("C-> unsub error [" + error.code + "]-[" + error.errorDescription + "]");
					if(callback != null){
						callback.onError(error.code.errorcode, error.errorDescription);
					}
				} else {
					log("C-> unsub ["+streamId+"]");
					if(callback != null){
						callback.onSuccess();
					}
				}
			}
		});
	}

	/**
	 * A null stream throws IllegalArgumentException.
	 */
	public void unSubscribe(MediaStream stream, Callback callback){
		if(stream == null){
			throw new IllegalArgumentException("stream is null");
		}
		unSubscribe(stream.streamId, callback);
	}

	/**
	 * A null surface subscribes with no renderer.
	 */
	public void subscribe(final MediaStream stream, CallSurfaceView surface, Callback callback) {
		if (currentSession == null) {
			throw new IllegalStateException("currentSession is null, please join first");
		}

		mediaManager.subscribe(currentSession, stream.streamId, (surface == null)? null: surface.getRenderer(), new EMediaIdBlockType() {
			@Override
			public void onDone(Object uid, EMediaError error) {
				if (error != null) {
					log("C-> fail to subsr [" + stream.memberName + "]-["+stream.streamId+"]-[" +
							stream.streamName +"], err=[" + error.code + "]-["
							+error.errorDescription+"]");
					if(callback != null){
						callback.onError(error.code.errorcode, error.errorDescription);
					}
				} else {
					info("C-> subsr [" + stream.memberName + "]-["+stream.streamId+"]-["
							+ stream.streamName + "]");
					if(callback != null){
						callback.onSuccess();
					}
				}
			}
		});
	}

	/**
	 * Rebinds an existing subscription to a new renderer, or to none when surface is null.
	 */
	public void updateSubscribe(final String streamId, CallSurfaceView surface, Callback callback) {
		if (currentSession == null) {
			throw new IllegalStateException("currentSession is null, please join first");
		}

		mediaManager.updateSubscribe(currentSession, streamId, (surface == null)? null: surface.getRenderer(), new EMediaIdBlockType() {
			@Override
			public void onDone(Object uid, EMediaError error) {
				if (error != null) {
					log("C-> fail to updatesub [" + streamId + "], err=[" + error.code + "]-["
							+error.errorDescription+"]");
					if(callback != null){
						callback.onError(error.code.errorcode, error.errorDescription);
					}
				} else {
					if(callback != null){
						callback.onSuccess();
					}
				}
			}
		});
	}

	/**
	 * Sends msg to the stream's owner under the custom-message notice code; with no session the
	 * callback gets -1 and nothing is sent.
	 */
	public void sendCustomWithRemoteStreamId(String streamId, String msg, Callback callback) {
		if(currentSession == null) {
			if(callback != null){
				callback.onError(-1, "session is null");
			}
			return;
		}

		mediaManager.sendCtrlMsgByStreamId(currentSession, streamId, EMediaNoticeCode.EMEDIA_NOTICE_CUSTOM_MSG.noticeCode, null, msg, new EMediaIdBlockType() {
			@Override
			public void onDone(Object o, EMediaError eMediaError) {
				if(callback != null) {
					if(eMediaError != null) {
						callback.onError(eMediaError.code.errorcode, eMediaError.errorDescription);
					} else {
						callback.onSuccess();
					}
				}
			}
		});
	}

	/**
	 * Same as the stream-id variant, addressed by member id.
	 */
	public void sendCustomWithRemoteMemberId(String memberId, String msg, Callback callback) {
		if(currentSession == null) {
			if(callback != null){
				callback.onError(-1, "session is null");
			}
			return;
		}

		mediaManager.sendCtrlMsgByMemberId(currentSession, memberId, EMediaNoticeCode.EMEDIA_NOTICE_CUSTOM_MSG.noticeCode, null, msg, new EMediaIdBlockType() {
			@Override
			public void onDone(Object o, EMediaError eMediaError) {
				if(callback != null) {
					if(eMediaError != null) {
						callback.onError(eMediaError.code.errorcode, eMediaError.errorDescription);
					} else {
						callback.onSuccess();
					}
				}
			}
		});
	}
	/**
	 * Shares the screen in one of two ways. From Lollipop the desktop stream is published with no
	 * view, and frames from ScreenCaptureManager are fed in. Before Lollipop the activity's decor
	 * view is the source, and shareUid is not set on that path.
	 */
	public void publishWindow(final Activity activity, final Callback callback) {
		if (currentSession == null) {
			if (callback != null) {
				callback.onError(-1, "session is null");
			}
			return;
		}

		// The activity is held weakly so the asynchronous publish callback can see whether it is
		// gone.
		final WeakReference<Activity> weakActivity = new WeakReference<>(activity);
		if (weakActivity.get() == null) {
			LOGI("activity is finished");
			return;
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mediaManager.publish(currentSession, getSharePubConfig(null,null), new EMediaIdBlockType() {
				@Override
				public void onDone(Object uid, EMediaError error) {
					if (error != null) {
						LOGI("Publish failed" + " code=" + error.code + ", desc=" + error.errorDescription);
						if (callback != null) {
							callback.onError(error.code.errorcode, error.errorDescription);
						}
					} else {
						// Records the stream id for unPublishWindow and counts the publish.
						shareUid = String.valueOf(uid);
						publishedCount++;
						LOGI("Publish success" + " Stream id - " + uid);

						// If the activity is gone the caller gets error -1 and capture is not set
						// up, while the stream and the count stay.
						if(weakActivity.get() == null) {
							LOGI("activity is finished");
							if(callback != null) {
								callback.onError(-1,"activity is finished");
							}
							return;
						}

						if (callback != null) {
							callback.onSuccess();
						}

						// Capture is set up only when idle; the capture itself starts later in
						// onActivityResult.
						if(ScreenCaptureManager.getInstance().state == ScreenCaptureManager.State.IDLE) {
							ScreenCaptureManager.getInstance().init(activity);
							ScreenCaptureManager.getInstance().setScreenCaptureCallback(new ScreenCaptureManager.ScreenCaptureCallback() {
								@Override
								public void onBitmap(Bitmap bitmap) {
									// Example: a 4x2 bitmap needs 8 ARGB ints and 12 YUV bytes: 8
									// luma bytes and 4 chroma bytes.
									int width = bitmap.getWidth();
									int height = bitmap.getHeight();
									int[] argb = new int[width * height];

									bitmap.getPixels(argb, 0, width, 0, 0, width, height);
									byte[] yuv = new byte[width * height * 3 / 2];
									encodeYUV420SP(yuv, argb, width, height);
									// The bitmap is recycled once its pixels are copied and must
									// not be used after this line.
									bitmap.recycle();
									EMediaManager.getInstance().inputExternalVideoData(EMediaStreamType.EMSTREAM_TYPE_DESKTOP, yuv, FORMAT.NV21, width, height, 0);
								}
							});
						}
					}
				}
			});
		} else {
			mediaManager.publish(currentSession, getSharePubConfig(null, weakActivity.get().getWindow().getDecorView()),new EMediaIdBlockType() {
				@Override
				public void onDone(Object uid, EMediaError error) {

					if (error != null) {
						LOGI("Publish failed" + " code = " + error.code + ", desc=" + error.errorDescription);
						if (callback != null) {
							callback.onError(error.code.errorcode, error.errorDescription);
						}
					} else {
						LOGI("Publish success" + " Stream id - " + uid);
						if (callback != null) {
							callback.onSuccess();

						}
					}
				}
			});
		}
	}

	/**
	 * Converts ARGB pixels to NV21 with integer BT.601 weights. The first width*height bytes are
	 * luma, followed by interleaved V/U pairs. Example: white (255,255,255) gives
	 * Y=((220*255+128)>>8)+16=235, and U and V both (128>>8)+128=128.
	 */
	private static void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
		final int frameSize = width * height;

		// Y plane first, then interleaved V/U samples
		int Y, U, V;
		int yIndex = 0;
		int uvIndex = frameSize;

		int a, R, G, B;
		int argbIndex = 0;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				a = (argb[argbIndex] & 0xff000000) >> 24;
				R = (argb[argbIndex] & 0xff0000) >> 16;
				G = (argb[argbIndex] & 0xff00) >> 8;
				B = (argb[argbIndex] & 0xff) >> 0;

				Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
				U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
				V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
				// Values are clamped to 0..255 before the byte cast; values above 127 are stored
				// as negative bytes with the same bits.
				yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));

				// With an even width, argbIndex has the same parity as the column, so one V/U pair
				// is written per 2x2 block, V first as NV21 requires.
				if (j % 2 == 0 && argbIndex % 2 == 0) {
					yuv420sp[uvIndex++] = (byte)((V<0) ? 0 : ((V > 255) ? 255 : V));
					yuv420sp[uvIndex++] = (byte)((U<0) ? 0 : ((U > 255) ? 255 : U));
				}
				argbIndex++;
			}
		}
	}

	/**
	 * Starts screen capture with the permission result, only for request code 1000, RESULT_OK and
	 * Lollipop or later.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK && requestCode == 1000 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ScreenCaptureManager.getInstance().start(resultCode, data);
		}
	}

	/**
	 * Returns without calling the callback when no screen share is recorded. Otherwise it stops
	 * capture on Lollipop+ and then unpublishes the share stream.
	 */
	public void unPublishWindow(Callback callback) {

		if(shareUid == null) {
			return;
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ScreenCaptureManager.getInstance().stop();
		}

		unPublish(shareUid, callback);
	}

	public String getCallNickName() {
		return callNickName;
	}

	/**
	 * Clears the nickname and the three option flags, leaving the video size as it is, and sets
	 * UNJOIN before the engine answers. With a session, it also zeroes the publish count, empties
	 * the stream buffers, forgets the share id, stops any capture and asks the engine to exit.
	 */
	private void exit(Callback callback) {
		callNickName = null;

		callOption.isVideoOff = false;
		callOption.isMute = false;
		callOption.useBackCamera = false;

		currentJoinState = JoinState.UNJOIN;
		info("current join state is unjoin");
		if (currentSession != null) {
			publishedCount = 0;
			unPublishedStreamMaps.clear();
			currentStreams.clear();
			shareUid = null;

			if(ScreenCaptureManager.getInstance().state != ScreenCaptureManager.State.IDLE) {
				ScreenCaptureManager.getInstance().stop();
			}

			log("C-> exiting...");
			mediaManager.exit(currentSession, new EMediaIdBlockType() {
				
				@Override
				public void onDone(Object arg0, EMediaError error) {
					if (error != null) {
						log("C-> exit error " + error.code+"-["+error.errorDescription+"]");
						if(callback != null){
							callback.onError(error.code.errorcode, error.errorDescription);
						}
					} else {
						if(callback != null){
							callback.onSuccess();
						}
						log("C-> exited me");
					}

				}
			});
		} else {
			log("currentSession is null");
		}

	}

	/**
	 * A null surface clears the local renderer.
	 */
	public void setLocalView(CallSurfaceView surface) {
		if(surface != null) {
			mediaManager.setVideoViews(null, surface.getRenderer(), null, true);
		} else {
			mediaManager.setVideoViews(null, null, null, true);
		}
	}

	/**
	 * A null streamId is ignored. A null surface detaches the renderer and also unsubscribes with
	 * no callback, which throws IllegalStateException when there is no session.
	 */
	public void setRemoteView(String streamId, CallSurfaceView surface) {
		if(streamId == null) {
			return;
		}

		if (surface != null) {
			setOtherVideoView(streamId, surface.getRenderer());
		} else {
			setOtherVideoView(streamId, null);
			unSubscribe(streamId, null);
		}
	}

	private void setOtherVideoView(String streamId, VideoViewRenderer otherVideoViewRenderer) {
		mediaManager.setVideoViews(streamId, null, otherVideoViewRenderer, false);
	}

	/**
	 * Every log path here ends in EMLog.d under the "callcore" tag; info and log just forward to
	 * it.
	 */
	private void LOGI(String sInfo){
		EMLog.d(TAG, ""+sInfo);
	}

	private void info(String msg) {
		log(msg);
	}

	private void log(String msg) {
		LOGI(msg);
	}

}
