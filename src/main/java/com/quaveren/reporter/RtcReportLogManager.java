/*
 * Writes one log file per conference and appends timestamped comma-separated lines to it, with
 * listener callbacks when a file starts and stops. Callers set the username and directory, then
 * startWriteLog picks the file, writeLog appends lines, and stopWriteLog clears the file so later
 * lines are dropped with a warning. Listener callbacks are not run inline; they are queued on the
 * reporter's single worker thread.
 */
package com.quaveren.reporter;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RtcReportLogManager {

    public static RtcReportLogManager getInstance() {
        return sInstance;
    }

    private static RtcReportLogManager sInstance = new RtcReportLogManager();
    private static final String TAG = "rtclog";
    /**
     * the maximum log file size in megabytes
     */
    private static final int LOG_FILE_SIZE_LIMIT = 10;
    private String dirPath;
    private File logFile;
    private String username;
    private String suffixStr = ".log";
    /**
     * Produces the leading part of each file name as year-month-day-hour-minute-second digits, so
     * a user's files sort by start time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
    private EventListener mListener;

    private RtcReportLogManager() {
    }

    public void setFileSuffix(String suffix) {
        suffixStr = suffix;
    }

    public void setUsernameAndDirectoryPath(String account, String dirPath) {
        username = account;
        this.dirPath = dirPath;
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    synchronized void startWriteLog(final String confrId) {
        // Formatted start time, dash, username, dash, conference id, then the suffix; a null
        // username or id appears as the text null.
        final String fileName = dateFormat.format(new Date()) + "-" + username + "-" + confrId + suffixStr;
        setLogFile(fileName);
        RtcReporterManager.getInstance().executeOnThread(() -> {
            if(mListener != null) {
                mListener.startEvent(fileName);
            }
        });
    }

    /**
     * With no directory set, the current file is left unchanged, so setUsernameAndDirectoryPath
     * must run before startWriteLog.
     */
    private synchronized void setLogFile(String fileName) {
        if (dirPath != null) {
            logFile = new File(dirPath, fileName);
        }
    }

    synchronized void writeLog(long timestamp, String... args) {
        StringBuilder builder = new StringBuilder();
        builder.append(timestamp);
        for (String arg : args) {
            builder.append(",").append(arg);
        }
        // Example: writeLog(1000, "13", "s1", "0", "") yields 1000,13,s1,0, followed by CRLF; an
        // empty argument still adds its comma.
        builder.append("\r\n");
        realWriteLogToFile(builder.toString());
    }

    synchronized void stopWriteLog() {
        logFile = null;
        RtcReporterManager.getInstance().executeOnThread(() -> {
            if(mListener != null) {
                mListener.stopEvent();
            }
        });
    }

    private void realWriteLogToFile(String log) {
        if (logFile == null) {
            Log.w(TAG, "log file is null");
            return;
        }
        FileOutputStream fos = null;
        try {
            if (!logFile.exists()) {
                logFile.getParentFile().mkdirs();
                logFile.createNewFile();
            }
            fos = new FileOutputStream(logFile, true);

            // 当前文件大小大于定义好的文件最大尺寸，则直接返回
            FileChannel channel = fos.getChannel();
            // 10 * 1024 * 1024 = 10485760 bytes; the check runs before writing, so the last
            // accepted line may push past the limit, and every later line is dropped rather than
            // going to a new file.
            if (channel.size() >= LOG_FILE_SIZE_LIMIT * 1024 * 1024) {
                // 直接返回
                if (fos != null) {
                    fos.close();
                }
                Log.w(TAG, "The file size has reached " + LOG_FILE_SIZE_LIMIT + "M");
                return;
            }
            fos.write(log.getBytes());
            fos.flush();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Both callbacks run on the reporter's worker thread, behind any tasks already queued there.
     */
    public interface EventListener {
        void startEvent(String fileName);

        void stopEvent();
    }

}
