package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor IM SDK's plain file body ({"type": "file", ..., "file_length"} on the wire).
 */
public class EMNormalFileMessageBody extends EMFileMessageBody {
    private long fileLength;

    public EMNormalFileMessageBody(String localUrl, String remoteUrl) {
        this.localUrl = localUrl;
        this.remoteUrl = remoteUrl;
        if (localUrl != null) {
            this.fileName = localUrl.substring(localUrl.lastIndexOf('/') + 1);
        }
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    @Override
    String kind() {
        return "file";
    }

    @Override
    void write(JSONObject json) throws JSONException {
        super.write(json);
        json.put("file_length", fileLength);
    }

    @Override
    void read(JSONObject json) {
        super.read(json);
        fileLength = json.optLong("file_length");
    }
}
