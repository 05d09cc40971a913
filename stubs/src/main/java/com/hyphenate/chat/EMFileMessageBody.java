package com.hyphenate.chat;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor IM SDK's attachment body: file name, local path, remote URL, secret and
 * download status ({"filename", "url", "secret"} on the wire; the local path stays local).
 */
public abstract class EMFileMessageBody extends EMMessageBody {

    public enum EMDownloadStatus {
        DOWNLOADING, SUCCESSED, FAILED
    }

    String fileName;
    String localUrl;
    String remoteUrl;
    String secret;
    EMDownloadStatus downloadStatus;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    /** A file Uri is kept as its path, any other Uri as its text. */
    public void setLocalUrl(Uri uri) {
        this.localUrl = pathOf(uri);
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setDownloadStatus(EMDownloadStatus status) {
        this.downloadStatus = status;
    }

    static String pathOf(Uri uri) {
        if (uri == null) {
            return null;
        }
        return uri.getScheme() == null || "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
    }

    @Override
    void write(JSONObject json) throws JSONException {
        json.put("filename", fileName).put("url", remoteUrl).put("secret", secret);
    }

    @Override
    void read(JSONObject json) {
        fileName = json.optString("filename", null);
        remoteUrl = json.optString("url", null);
        secret = json.optString("secret", null);
    }
}
