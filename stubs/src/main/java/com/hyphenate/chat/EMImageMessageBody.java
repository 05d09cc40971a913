package com.hyphenate.chat;

import android.net.Uri;

import com.hyphenate.util.UriUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor IM SDK's image body: the image and its thumbnail, local and remote
 * ({"type": "img", ..., "thumb", "thumb_secret", "size": {"width", "height"}} on the wire).
 */
public class EMImageMessageBody extends EMFileMessageBody {
    private String thumbnailUrl;
    private String thumbnailSecret;
    private String thumbnailLocalPath;
    private int width;
    private int height;
    private int thumbnailWidth;
    private int thumbnailHeight;
    private boolean sendOriginalImage;
    private EMDownloadStatus thumbnailDownloadStatus;

    public EMImageMessageBody(Uri localUri, Uri thumbUri) {
        setLocalUrl(localUri);
        thumbnailLocalPath = pathOf(thumbUri);
        if (localUri != null) {
            fileName = localUri.getLastPathSegment();
        }
    }

    public Uri getLocalUri() {
        return UriUtils.getLocalUriFromString(localUrl);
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

    public String thumbnailLocalPath() {
        return thumbnailLocalPath;
    }

    void setThumbnailLocalPath(String path) {
        this.thumbnailLocalPath = path;
    }

    public boolean isSendOriginalImage() {
        return sendOriginalImage;
    }

    /**
     * The flag is only stored here and write never sends it, so it changes nothing on the wire,
     * unlike the SDK, where it decides whether the original image is sent or a compressed copy.
     */
    public void setSendOriginalImage(boolean sendOriginalImage) {
        this.sendOriginalImage = sendOriginalImage;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setThumbnailSize(int width, int height) {
        this.thumbnailWidth = width;
        this.thumbnailHeight = height;
    }

    public void setThumbnailDownloadStatus(EMDownloadStatus status) {
        this.thumbnailDownloadStatus = status;
    }

    @Override
    String kind() {
        return "img";
    }

    @Override
    void write(JSONObject json) throws JSONException {
        super.write(json);
        json.put("thumb", thumbnailUrl).put("thumb_secret", thumbnailSecret)
                .put("size", new JSONObject().put("width", width).put("height", height));
    }

    @Override
    void read(JSONObject json) {
        super.read(json);
        thumbnailUrl = json.optString("thumb", null);
        thumbnailSecret = json.optString("thumb_secret", null);
        JSONObject size = json.optJSONObject("size");
        if (size != null) {
            setSize(size.optInt("width"), size.optInt("height"));
        }
    }
}
