/*
 * Turns conference media events and periodic statistics into numbered record types and hands each
 * one to RtcReportLogManager, which appends it as a line. Each notify method queues its write on
 * one worker thread, so lines keep call order and file I/O stays off the caller.
 * notifyJoinConference and notifyExit open and close each conference's file, and the log manager
 * drops records queued while no file is set. Raw statistics arrays are reduced by convert to at
 * most one send and one receive entry per media kind, then formatted into lines.
 */
package com.quaveren.reporter;

import android.text.TextUtils;

import com.quaveren.StatsReport;
import com.quaveren.mediamanager.EMediaSession;
import com.quaveren.sdk.RtcConnection;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class RtcReporterManager {
    private static final String TAG = "reporter";
    private static RtcReporterManager sInstance = new RtcReporterManager();
    /**
     * Set on the caller's thread when a conference starts and cleared on exit; it only tells
     * notifyJoinConference whether an earlier conference must be closed first.
     */
    private EMediaSession mediaSession;
    /**
     * One thread runs the queued tasks in order, so a session's stop comes before the next one's
     * start and lines are written in the order they were queued.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Record type codes written as the second field of each line: 1x for local device and stream
     * setup, 2x for publish and subscribe results; the statistics codes 31 to 34 are held in the
     * data classes below.
     */
    private static final String TYPE_STREAM_VERSION = "11";
    private static final String TYPE_OPEN_CLOSE_CAMERA = "12";
    private static final String TYPE_OPEN_CLOSE_MIC = "13";
    private static final String TYPE_VIDEO_ACQUISITION_PARAMETERS = "14";
    private static final String TYPE_AUDIO_ACQUISITION_PARAMETERS = "15";

    private static final String TYPE_SUB_VIDEO_EVENT = "21";
    private static final String TYPE_SUB_AUDIO_EVENT = "22";
    private static final String TYPE_PUB_STREAM_EVENT = "23";
    private static final String TYPE_CANCEL_PUB_STREAM_EVENT = "24";

    public static RtcReporterManager getInstance() {
        return sInstance;
    }

    /**
     * Type 14 line: stream id, capture width, height and frame rate; the stream id is resolved
     * before queuing.
     */
    public void notifyInitVideoArgs(final RtcConnection rtcConn, final int width, final int height, final int fps) {
        final String streamId = getStreamId(rtcConn);
        executeOnThread(new Runnable() {
            @Override
            public void run() {
                RtcReportLogManager.getInstance().writeLog(System.currentTimeMillis(), TYPE_VIDEO_ACQUISITION_PARAMETERS, streamId, width + "", height + "", fps + "");
            }
        });
    }

    /**
     * Type 15 line: sample rate, channel count and buffer size in bytes, with no stream id.
     */
    public void notifyInitAudioArgs(final int sampleRate, final int channels, final int bufferSizeInBytes) {
        executeOnThread(new Runnable() {
            @Override
            public void run() {
                RtcReportLogManager.getInstance().writeLog(System.currentTimeMillis(), TYPE_AUDIO_ACQUISITION_PARAMETERS, sampleRate + "", channels + "", bufferSizeInBytes + "");
            }
        });
    }

    /**
     * The earlier conference's stop is queued before this start, so the worker closes the old file
     * before opening the new one.
     */
    public void notifyJoinConference(final EMediaSession session) {
        if (mediaSession != null) {
            notifyExit(mediaSession);
        }
        mediaSession = session;
        executeOnThread(new Runnable() {
            @Override
            public void run() {
                // Resolved inside the task, so the JSON parsing runs on the worker rather than the
                // caller.
                String confrId = getSessionIdOrConfrId(session);
                RtcReportLogManager.getInstance().startWriteLog(confrId);
            }
        });
    }

    /**
     * Prefers confrId from the session's JSON string; an empty string, a parse failure or a
     * missing or empty confrId falls back to instanceId. Example: {"confrId":"c7"} gives c7, while
     * {} gives instanceId because optString returns an empty string for a missing key.
     */
    private String getSessionIdOrConfrId(EMediaSession session) {
        String ticket = session.ticket;
        if (!TextUtils.isEmpty(ticket)) {
            try {
                JSONObject jsonObject = new JSONObject(ticket);
                String confrId = jsonObject.optString("confrId");
                if (!TextUtils.isEmpty(confrId)) {
                    return confrId;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return session.instanceId;
    }

    public void notifyExit(EMediaSession session) {
        // Cleared before queuing the stop, so a following join does not queue a second stop for
        // the same conference.
        mediaSession = null;
        executeOnThread(new Runnable() {
            @Override
            public void run() {
                RtcReportLogManager.getInstance().stopWriteLog();
            }
        });
    }

    /**
     * Type 11 line: stream id, connection name and the static RtcConnection version; the name and
     * version are read inside the task, on the worker thread.
     */
    public void notifyStreamVersion(final RtcConnection rtcConn) {

        final String streamId = getStreamId(rtcConn);
        executeOnThread(new Runnable() {
            @Override
            public void run() {
                RtcReportLogManager.getInstance().writeLog(System.currentTimeMillis(), TYPE_STREAM_VERSION, streamId, rtcConn.getName(), RtcConnection.getVersion());
            }
        });

    }

    /**
     * Type 12 line with 1 in the open/close field; the last field is 0 when the capturer reports
     * stopped and 1 otherwise.
     */
    public void notifyStartCapture(RtcConnection rtcConn, final boolean videoCapturerStopped) {
        final String streamId = getStreamId(rtcConn);

        executeOnThread(new Runnable() {
            @Override
            public void run() {
                RtcReportLogManager.getInstance().writeLog(System.currentTimeMillis(), TYPE_OPEN_CLOSE_CAMERA, streamId, "1", videoCapturerStopped ? "0" : "1");
            }
        });

    }

    /**
     * Same type 12 layout as notifyStartCapture, with 0 in the open/close field.
     */
    public void notifyStopCapture(RtcConnection rtcConn, final boolean videoCapturerStopped) {
        final String streamId = getStreamId(rtcConn);

        executeOnThread(new Runnable() {
            @Override
            public void run() {
                RtcReportLogManager.getInstance().writeLog(System.currentTimeMillis(), TYPE_OPEN_CLOSE_CAMERA, streamId, "0", videoCapturerStopped ? "0" : "1");
            }
        });

    }

    /**
     * Type 13 line: 0 when muted and 1 when not, then the audio status only when positive,
     * otherwise an empty field; muted with status 0 gives <time>,13,<id>,0, as the line.
     */
    public void notifySetMute(RtcConnection rtcConn, final boolean muteEnable, final int localAudioStatus) {
        final String streamId = getStreamId(rtcConn);

        executeOnThread(new Runnable() {
            @Override
            public void run() {
                RtcReportLogManager.getInstance().writeLog(System.currentTimeMillis(), TYPE_OPEN_CLOSE_MIC, streamId, muteEnable ? "0" : "1", localAudioStatus > 0 ? localAudioStatus + "" : "");
            }
        });
    }

    /**
     * Conversion and stream id lookup both run on the worker. A publishing connection logs only
     * its send entries (31, 32) and any other connection only its receive entries (33, 34), all
     * with one shared timestamp; an entry convert did not find is skipped.
     */
    public void notifyStatsReport(final RtcConnection rtcConnection, final StatsReport[] reports) {

        executeOnThread(new Runnable() {
            @Override
            public void run() {
                StatsEntity entity = convert(reports);
                String streamId = getStreamId(rtcConnection);
                long now = System.currentTimeMillis();
                if (rtcConnection.getIsForPub()) {
                    if (entity.sendAudioData != null) {
                        RtcReportLogManager.getInstance().writeLog(now, entity.sendAudioData.type, streamId, entity.sendAudioData.format());
                    }

                    if (entity.sendVideoData != null) {
                        RtcReportLogManager.getInstance().writeLog(now, entity.sendVideoData.type, streamId, entity.sendVideoData.format());
                    }
                } else {
                    if (entity.recvAudioData != null) {
                        RtcReportLogManager.getInstance().writeLog(now, entity.recvAudioData.type, streamId, entity.recvAudioData.format());
                    }

                    if (entity.recvVideoData != null) {
                        RtcReportLogManager.getInstance().writeLog(now, entity.recvVideoData.type, streamId, entity.recvVideoData.format());
                    }
                }
            }
        });

    }

    /**
     * Takes the first non-empty of publish stream id, stream id and connection name; the name is
     * returned as is, even when empty.
     */
    private String getStreamId(RtcConnection rtcConn) {
        String streamId = rtcConn.pubStreamId;
        if (TextUtils.isEmpty(streamId)) {
            streamId = rtcConn.streamId;
        }

        if (TextUtils.isEmpty(streamId)) {
            streamId = rtcConn.getName();
        }
        return streamId;
    }

    /**
     * Type 23 line: publish type, id, and a success flag that is 1 only when ret is 0.
     */
    public void notifyPubArgs(final int pubType, final String pubId, final int ret) {
        executeOnThread(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                RtcReportLogManager.getInstance().writeLog(now, TYPE_PUB_STREAM_EVENT, String.valueOf(pubType), pubId, ret != 0 ? "0" : "1");
            }
        });

    }

    /**
     * Two lines with the same timestamp: type 21 carries the video flag and type 22 always marks
     * audio as 1; both carry the ret-derived success flag.
     */
    public void notifySubArgs(final EMediaSession session, final String subId, final boolean subVideo, final int ret) {
        executeOnThread(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                RtcReportLogManager.getInstance().writeLog(now, TYPE_SUB_VIDEO_EVENT, subId, subVideo ? "1" : "0", ret != 0 ? "0" : "1");
                RtcReportLogManager.getInstance().writeLog(now, TYPE_SUB_AUDIO_EVENT, subId, "1", ret != 0 ? "0" : "1");
            }
        });
    }

    /**
     * Type 24 counterpart of notifyPubArgs for cancelling a publish, with the same field layout.
     */
    public void notifyUnPubArgs(final int pubType, final String pubId, final int ret) {
        executeOnThread(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                RtcReportLogManager.getInstance().writeLog(now, TYPE_CANCEL_PUB_STREAM_EVENT, String.valueOf(pubType), pubId, ret != 0 ? "0" : "1");
            }
        });
    }

    /**
     * Holds the last matching ssrc entry per direction and media kind; any of the four may be
     * null.
     */
    class StatsEntity {
        SendAudioData sendAudioData;
        SendVideoData sendVideoData;
        RecvAudioData recvAudioData;
        RecvVideoData recvVideoData;
    }

    class RecvVideoData {
        /**
         * Fixed record type written as the line's type field: 31 send audio, 32 send video, 33
         * receive audio, 34 receive video.
         */
        String type = "34";
        String videoReceivedBytes;
        String videoReceivedPackets;

        String videoReceivedPacketLost;
        String RTT;
        String videoFramesDecoded;
        String googPlisSent;
        String googNacksSent;

        String googFrameWidthReceived;
        String googFrameHeightReceived;

        /**
         * Joins the nine values in field order with commas; values set by convert are never null,
         * because valueFromMap turns a missing key into an empty string.
         */
        public String format() {
            return this.videoReceivedBytes + "," + this.videoReceivedPackets + "," + this.videoReceivedPacketLost + "," + this.RTT + "," + this.videoFramesDecoded + "," + this.googPlisSent + "," + this.googNacksSent + "," + this.googFrameWidthReceived + "," + this.googFrameHeightReceived;
        }
    }

    class RecvAudioData {
        String type = "33";
        String audioReceivedBytes;
        String audioReceivedPackets;

        String audioReceivedPacketLost;
        String RTT;
        String audioOutputLevel;
        String audioReceivedEnergy;

        public String format() {
            // Six values in field order; a statistic missing from the report appears as an empty
            // field between commas.
            return this.audioReceivedBytes + "," + this.audioReceivedPackets + "," + this.audioReceivedPacketLost + "," + this.RTT + "," + this.audioOutputLevel + "," + this.audioReceivedEnergy;
        }
    }

    class SendVideoData {
        String type = "32";
        String videoSentBytes;
        String videoSentPackets;

        String videoSentPacketLost;
        String videoRTT;
        String videoFramesEncoded;
        String googPlisReceived;
        String googNacksReceived;

        String googFrameWidthSent;
        String googFrameHeightSent;

        public String format() {
            // Same nine-column layout as the receive video record, with sent counters and received
            // PLI and NACK counts.
            return this.videoSentBytes + "," + this.videoSentPackets + "," + this.videoSentPacketLost + "," + this.videoRTT + "," + this.videoFramesEncoded + "," + this.googPlisReceived + "," + this.googNacksReceived + "," + this.googFrameWidthSent + "," + this.googFrameHeightSent;
        }
    }

    class SendAudioData {
        String type = "31";
        String audioSentBytes;
        String audioSentPackets;
        String audioSentPacketLost;
        String audioRTT;
        String audioInputLevel;
        String audioSentEnergy;

        public String format() {
            // Six values mirroring the receive audio record, with input level in place of output
            // level.
            return this.audioSentBytes + "," + this.audioSentPackets + "," + this.audioSentPacketLost + "," + this.audioRTT + "," + this.audioInputLevel + "," + this.audioSentEnergy;
        }

    }

    /**
     * Flattens a report's name/value pairs into a map; if a name repeats, the later value wins.
     */
    private static Map<String, String> convertStatMap(StatsReport.Value[] values) {
        Map<String, String> stsMap = new HashMap<>();
        for (StatsReport.Value value : values) {
            stsMap.put(value.name, value.value);
        }
        return stsMap;
    }

    /**
     * Public so RtcReportLogManager can post listener callbacks onto this same ordered worker.
     */
    public void executeOnThread(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Reads only reports of type ssrc and sorts them by mediaType, audio or video in any case;
     * other media types are ignored. A report with bytesReceived becomes a receive entry and one
     * with bytesSent a send entry, so one report can fill both. A later matching report replaces
     * an earlier one, so of two video receive ssrcs only the last is kept.
     */
    private StatsEntity convert(StatsReport[] reports) {
        StatsEntity entity = new StatsEntity();

        RecvVideoData videoRecvData = null;
        RecvAudioData audioRecvData = null;
        SendVideoData videoSendData = null;
        SendAudioData audioSendData = null;

        for (StatsReport report : reports) {
            String id = report.id;
            double timeStamp = report.timestamp;
            Map<String, String> stats = convertStatMap(report.values);
            if (report.type.equals("ssrc")) {
                String mediaType = null;
                mediaType = valueFromMap(stats, "mediaType");
                int type_int = 0; // 0 未知类型  1 音频 2 视频
                if ("audio".equalsIgnoreCase(mediaType)) {
                    type_int = 1;
                } else if ("video".equalsIgnoreCase(mediaType)) {
                    type_int = 2;
                }

                // recv
                if (stats.get("bytesReceived") != null) {
                    if (type_int == 1) {
                        audioRecvData = new RecvAudioData();
                        audioRecvData.audioReceivedBytes = valueFromMap(stats, "bytesReceived");
                        audioRecvData.audioReceivedPackets = valueFromMap(stats, "packetsReceived");
                        audioRecvData.audioReceivedPacketLost = valueFromMap(stats, "packetsLost");
                        audioRecvData.RTT = valueFromMap(stats, "googRtt");
                        audioRecvData.audioOutputLevel = valueFromMap(stats, "audioOutputLevel");
                        audioRecvData.audioReceivedEnergy = valueFromMap(stats, "totalAudioEnergy");
                    } else if (type_int == 2) {
                        videoRecvData = new RecvVideoData();
                        videoRecvData.videoReceivedBytes = valueFromMap(stats, "bytesReceived");
                        videoRecvData.videoReceivedPackets = valueFromMap(stats, "packetsReceived");

                        videoRecvData.videoReceivedPacketLost = valueFromMap(stats, "packetsLost");
                        videoRecvData.RTT = valueFromMap(stats, "googRtt");
                        videoRecvData.videoFramesDecoded = valueFromMap(stats, "framesDecoded");
                        videoRecvData.googPlisSent = valueFromMap(stats, "googPlisSent");
                        videoRecvData.googNacksSent = valueFromMap(stats, "googNacksSent");

                        videoRecvData.googFrameWidthReceived = valueFromMap(stats, "googFrameWidthReceived");
                        videoRecvData.googFrameHeightReceived = valueFromMap(stats, "googFrameHeightReceived");
                    }
                }
                // send
                if (stats.get("bytesSent") != null) {
                    if (type_int == 1) {
                        audioSendData = new SendAudioData();
                        audioSendData.audioSentBytes = valueFromMap(stats, "bytesSent");
                        audioSendData.audioSentPackets = valueFromMap(stats, "packetsSent");
                        audioSendData.audioSentPacketLost = valueFromMap(stats, "packetsLost");
                        audioSendData.audioRTT = valueFromMap(stats, "googRtt");
                        audioSendData.audioInputLevel = valueFromMap(stats, "audioInputLevel");
                        audioSendData.audioSentEnergy = valueFromMap(stats, "totalAudioEnergy");
                    } else if (type_int == 2) {
                        videoSendData = new SendVideoData();

                        videoSendData.videoSentBytes = valueFromMap(stats, "bytesSent");
                        videoSendData.videoSentPackets = valueFromMap(stats, "packetsSent");
                        videoSendData.videoSentPacketLost = valueFromMap(stats, "packetsLost");
                        videoSendData.videoRTT = valueFromMap(stats, "googRtt");
                        videoSendData.videoFramesEncoded = valueFromMap(stats, "framesEncoded");

                        videoSendData.googPlisReceived = valueFromMap(stats, "googPlisReceived");
                        videoSendData.googNacksReceived = valueFromMap(stats, "googNacksReceived");
                        videoSendData.googFrameWidthSent = valueFromMap(stats, "googFrameWidthSent");
                        videoSendData.googFrameHeightSent = valueFromMap(stats, "googFrameHeightSent");
                    }
                }
            }
        }
        entity.recvAudioData = audioRecvData;
        entity.recvVideoData = videoRecvData;
        entity.sendAudioData = audioSendData;
        entity.sendVideoData = videoSendData;
        return entity;
    }

    /**
     * Returns an empty string for a null map, a null key or a missing key, so formatted lines
     * never show null for a looked-up statistic.
     */
    private String valueFromMap(Map<String, String> map, String key) {
        try {
            if (map == null || key == null) {
                return "";
            }
            String value = map.get(key);
            if (value == null) {
                return "";
            }
            return value;
        } catch (Exception e) {
            return "";
        }
    }
}
