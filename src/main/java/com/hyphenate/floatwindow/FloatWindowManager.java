package com.hyphenate.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;

import com.hyphenate.ui.R;

/**
 * Shows a running call in a small window over other apps; a tap on it brings the call screen back.
 */
public class FloatWindowManager {

    private static FloatWindowManager instance;

    private WindowManager windowManager;
    private View floatView;
    /** Set while the overlay permission page is open, so that it is not opened twice. */
    private boolean askingPermission;

    public static synchronized FloatWindowManager getInstance() {
        if (instance == null) {
            instance = new FloatWindowManager();
        }
        return instance;
    }

    /**
     * Shows the floating window of the given call screen and moves the screen to the back; without
     * the overlay permission it opens the page that grants it instead.
     */
    public void applyOrShowFloatWindow(Activity activity) {
        if (floatView != null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            if (!askingPermission) {
                askingPermission = true;
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())));
            }
            return;
        }
        final Context context = activity.getApplicationContext();
        final Class<?> screen = activity.getClass();
        float density = context.getResources().getDisplayMetrics().density;

        // the call's duration while it runs, else just the label
        Chronometer view = new Chronometer(context);
        String label = context.getString(R.string.em_video_call);
        Chronometer callTime = (Chronometer) activity.findViewById(R.id.chronometer);
        if (callTime != null && callTime.getVisibility() == View.VISIBLE) {
            view.setFormat(label + " %s");
            view.setBase(callTime.getBase());
            view.start();
        } else {
            view.setText(label);
        }
        view.setTextColor(Color.WHITE);
        view.setBackgroundResource(R.drawable.em_button_bg);
        view.setPadding((int) (12 * density), (int) (8 * density), (int) (12 * density), (int) (8 * density));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, screen);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);
            }
        });

        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        params.x = (int) (16 * density);
        params.y = (int) (96 * density);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(view, params);
        floatView = view;
        activity.moveTaskToBack(true);
    }

    /**
     * Removes the floating window, if shown.
     */
    public void dismissWindow() {
        askingPermission = false;
        if (floatView != null) {
            windowManager.removeView(floatView);
            floatView = null;
        }
    }
}
