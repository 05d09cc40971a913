package com.hyphenate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Chronometer;

/**
 * The call-duration timer of the call screen.
 */
public class MyChronometer extends Chronometer {

    public MyChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
