/*
 * Forwards a click only when over 1000 ms have passed since the last forwarded one; dropped clicks
 * don't reset that time.
 */
package com.hyphenate.listener;

import android.view.View;

/**
 * 禁止快速点击
 */
public abstract class NoDoubleClickListener implements View.OnClickListener {

	public static final int MIN_CLICK_DELAY_TIME = 1000;
	private long lastClickTIme = 0;

	public abstract void onNoDoubleClick(View v);

	@Override
	public void onClick(View v) {
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastClickTIme > MIN_CLICK_DELAY_TIME) {
			lastClickTIme = currentTime;
			onNoDoubleClick(v);
		}

	}
}
