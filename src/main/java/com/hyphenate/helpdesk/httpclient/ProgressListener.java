package com.hyphenate.helpdesk.httpclient;

/**
 * Download progress in percent.
 */
public interface ProgressListener {

    void loadProgress(long progress);
}
