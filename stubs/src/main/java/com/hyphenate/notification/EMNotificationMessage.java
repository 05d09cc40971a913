package com.hyphenate.notification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the vendor IM SDK's push notification message: what a click on it opens
 * (open type 1 = a URL, 2 = an action or activity, else the launcher) and the extras as JSON text.
 */
public class EMNotificationMessage implements Parcelable {
    private final int openType;
    private final String openUrl;
    private final String openAction;
    private final String openActivity;
    private final String extras;

    public EMNotificationMessage(int openType, String openUrl, String openAction, String openActivity, String extras) {
        this.openType = openType;
        this.openUrl = openUrl;
        this.openAction = openAction;
        this.openActivity = openActivity;
        this.extras = extras;
    }

    public int getOpenType() {
        return openType;
    }

    public String getOpenUrl() {
        return openUrl;
    }

    public String getOpenAction() {
        return openAction;
    }

    public String getOpenActivity() {
        return openActivity;
    }

    public String getExtras() {
        return extras;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(openType);
        out.writeString(openUrl);
        out.writeString(openAction);
        out.writeString(openActivity);
        out.writeString(extras);
    }

    public static final Creator<EMNotificationMessage> CREATOR = new Creator<EMNotificationMessage>() {
        @Override
        public EMNotificationMessage createFromParcel(Parcel in) {
            return new EMNotificationMessage(in.readInt(), in.readString(), in.readString(), in.readString(),
                    in.readString());
        }

        @Override
        public EMNotificationMessage[] newArray(int size) {
            return new EMNotificationMessage[size];
        }
    };
}
