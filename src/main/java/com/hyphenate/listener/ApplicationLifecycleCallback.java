/*
 * Tracks whether the app is in the foreground and keeps at most one live CallActivity. count rises
 * in onActivityStarted and falls in onActivityStopped. A change from 0 to 1 marks a move to the
 * foreground, where the callback is told if a call screen exists; a change from 1 to 0 marks a
 * move to the background, where a stopping CallActivity is sent back. The static store stack
 * records call screens from creation to destruction and drives the chat client's video-call flag.
 */
package com.hyphenate.listener;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.hyphenate.chat.ChatClient;
import com.hyphenate.ui.CallActivity;

import java.util.Stack;

/**
 * 应用前后台生命周期检测
 */
public class ApplicationLifecycleCallback implements Application.ActivityLifecycleCallbacks {

    public int count = 0;

    public static Stack<CallActivity> store;

    /**
     * 同一时刻最大存活量
     */
    private static final int MAX_ACTIVITY_DETAIL_NUM = 1;

    private LifecycleCallback lifecycleCallback;

    public ApplicationLifecycleCallback(LifecycleCallback lifecycleCallback) {
        // Static, so creating a new instance replaces the stack shared with any earlier one.
        store = new Stack<>();
        this.lifecycleCallback = lifecycleCallback;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof CallActivity) {
            // With the limit of 1, creating a second call screen finishes the first; the first
            // stays in the stack until its onActivityDestroyed removes it.
            if (store.size() >= MAX_ACTIVITY_DETAIL_NUM) {
                store.peek().finish();
            }
            store.add((CallActivity) activity);
            ChatClient.getInstance().callManager().setVideoCall(true);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (count == 0) {
            Log.v("app", ">>>>>>>>>>>>>>>>>>>App切到前台");
            if (!store.empty()) {
                lifecycleCallback.moveToFront(activity);
            }
        }
        count++;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        count--;
        if (count == 0) {
            Log.v("app", ">>>>>>>>>>>>>>>>>>>App切到后台");
            if (activity instanceof CallActivity) {
                ((CallActivity) activity).moveToBack();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (store != null) {
            if (activity instanceof CallActivity) {
                store.remove(activity);
                // The video-call flag stays while another call screen is alive.
                ChatClient.getInstance().callManager().setVideoCall(!store.empty());
            }
        }
    }

}
