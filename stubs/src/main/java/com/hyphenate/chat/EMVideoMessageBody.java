package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor IM SDK's video body: the video, its length and thumbnail
 * ({"type": "video", ..., "thumb", "thumb_secret", "length"} on the wire).
 */
public class EMVideoMessageBody extends EMFileMessageBody {
    private String thumbnailUrl;
    private String thumbnailSecret;
    private String localThumb;
    private int length;

    public EMVideoMessageBody(String fileName, String remoteUrl, String thumbLocalPath, int length) {
        this.fileName = fileName;
        this.remoteUrl = remoteUrl;
        this.localThumb = thumbLocalPath;
        this.length = length;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setThumbnailSecret(String thumbnailSecret) {
        this.thumbnailSecret = thumbnailSecret;
    }

    public String getLocalThumb() {
        return localThumb;
    }

    void setLocalThumb(String path) {
        this.localThumb = path;
    }

    @Override
    String kind() {
        return "video";
    }

    @Override
    void write(JSONObject json) throws JSONException {
        super.write(json);
        json.put("thumb", thumbnailUrl).put("thumb_secret", thumbnailSecret).put("length", length);
    }

    @Override
    void read(JSONObject json) {
        super.read(json);
        thumbnailUrl = json.optString("thumb", null);
        thumbnailSecret = json.optString("thumb_secret", null);
        length = json.optInt("length");
    }
}
