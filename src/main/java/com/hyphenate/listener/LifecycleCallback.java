package com.hyphenate.listener;

import android.app.Activity;

/**
 * APP生命周期监听
 */
public interface LifecycleCallback {
    /**
     * 切换前台
     */
    void moveToFront(Activity activity);
}
