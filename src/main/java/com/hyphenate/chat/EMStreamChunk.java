/*
 * Wraps one chunk of a streamed message and exposes its state through read-only getters. Each
 * getter checks the wrapped chunk for null and then returns a fixed fallback: false, COMPLETE, 0
 * or an empty string. getStatus translates the adapter's stream status into the public enum.
 */
package com.hyphenate.chat;

import com.hyphenate.chat.adapter.message.EMAMessage;
import com.hyphenate.chat.adapter.message.EMAStreamChunk;

public class EMStreamChunk extends EMBase<EMAStreamChunk> {

    EMStreamChunk(EMAStreamChunk chunk) {
        super();
        emaObject = chunk;
    }

    public boolean isCompleted() {
        return emaObject != null ? emaObject.isCompleted() : false;
    }

    public EMMessage.EMStreamStatus getStatus() {
        if (emaObject != null) {
            EMAMessage.EMAStreamStatus status = emaObject.getStatus();
            // START, START_AND_COMPLETE, PROGRESS and ERROR map one to one; every other adapter
            // status goes to the default branch and is reported as COMPLETE.
            switch (status) {
                case START:
                    return EMMessage.EMStreamStatus.START;
                case START_AND_COMPLETE:
                    return EMMessage.EMStreamStatus.START_AND_COMPLETE;
                case PROGRESS:
                    return EMMessage.EMStreamStatus.PROGRESS;
                case ERROR:
                    return EMMessage.EMStreamStatus.ERROR;
                default:
                    return EMMessage.EMStreamStatus.COMPLETE;
            }
        }
        // With no wrapped chunk the status is COMPLETE, even though isCompleted then returns
        // false.
        return EMMessage.EMStreamStatus.COMPLETE;
    }

    public int getErrorCode() {
        return emaObject != null ? emaObject.getErrorCode() : 0;
    }

    public int getFinishReason() {
        return emaObject != null ? emaObject.getFinishReason() : 0;
    }

    public String getText() {
        // Callers get an empty string rather than null when there is no chunk; getCustomType below
        // does the same.
        return emaObject != null ? emaObject.getText() : "";
    }

    public String getCustomType() {
        return emaObject != null ? emaObject.getCustomType() : "";
    }
}
