package com.hyphenate.utils;

import android.content.Context;
import android.widget.Toast;

public class StaticToastUtil {

    private static Toast toast;

    /**
     * Shows a short toast, replacing the one still on screen.
     */
    public static void showToast(Context context, String text) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }
}
