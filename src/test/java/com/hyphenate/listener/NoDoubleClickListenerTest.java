/*
 * Checks that NoDoubleClickListener passes a click on to onNoDoubleClick and drops a second click
 * on the same view that follows at once.
 */
package com.hyphenate.listener;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoDoubleClickListenerTest {

    @Test
    public void passesTheFirstClickAndDropsASecondWithinTheDelay() {
        final int[] clicks = {0};
        NoDoubleClickListener listener = new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                clicks[0]++;
            }
        };
        View view = new View(RuntimeEnvironment.getApplication());
        // Two clicks with no time between them, so the second falls inside the delay.
        listener.onClick(view);
        listener.onClick(view);
        assertEquals(1, clicks[0]);
    }
}
