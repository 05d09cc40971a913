/*
 * Shows a message in a dialog styled as a toast, either until hide is called or, with show(int),
 * for a timed period. The canceled flag ties the two paths together: show(int) starts a new
 * countdown only while it is true, the countdown's onFinish calls hide, and hide sets it back to
 * true.
 */
package com.hyphenate.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.hyphenate.helpdesk.util.Log;
import com.hyphenate.ui.R;

public class ToastUtil {

	private Dialog dialog;
	private TextView mTextView;
	private String message;

	private TimeCount timeCount;
	private boolean canceled = true;

	private boolean debugEnable = false;

	private class TimeCount extends CountDownTimer {

		private TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			hide();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			mTextView.setText(message);
		}
	}

	public ToastUtil(Context context, String msg) {
		this(context, msg, false);
	}

	public ToastUtil(Context context, String msg, boolean debugEnable) {
		this.message = msg;
		this.debugEnable = debugEnable;
		// dialog is always null on a new instance, so each ToastUtil inflates its own layout and
		// dialog.
		if (dialog == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.widget_toaster, null);
			dialog = new Dialog(context, R.style.ToastDialogTheme);
			dialog.setContentView(view);
			// A touch outside dismisses the dialog without calling hide. After a timed show,
			// canceled then stays false until the countdown finishes, and further show(int) calls
			// do nothing until then.
			dialog.setCanceledOnTouchOutside(true);
			mTextView = (TextView) dialog.findViewById(R.id.widget_toaster_tvContent);
		}
		mTextView.setText(message);
	}

	public void setDebugEnable(boolean debugEnable) {
		this.debugEnable = debugEnable;
	}

	public boolean isShowing() {
		boolean show = false;
		if (dialog != null) {
			show = dialog.isShowing();
		}
		return show;
	}

	/** 显示自定义弹窗 */
	public void show() {
		if (null != dialog && !dialog.isShowing()) {
			dialog.show();
		}

		if(debugEnable)
			Log.i("ToastUtil", "Toast show...");

	}

	/** 弹窗自动消失功能，可定制弹出公告的时长显示 */
	public void show(int duration) {
		// Each timed show that starts a display gets a timer of its own duration.
		if(this.canceled)
			this.timeCount = new TimeCount(duration, 1000);

		if(debugEnable)
			Log.i("ToastUtil", "Toast show...");

        // A show(int) call while a timed display runs is ignored, so its duration neither extends
        // nor restarts the current one. For example, show(3000) followed by show(10000) a second
        // later still closes about 3000 ms after the first call.
        if(this.canceled) {
            show();
            timeCount.start();
            canceled = false;
        }
	}
	
	/** 手动消失提示 */
	public void hide () {

        if(null != dialog && dialog.isShowing())
            dialog.dismiss();

		// Set even if the dialog was not showing, so the next show(int) starts a timer again; the
		// running one is stopped so that it cannot dismiss a later display.
		this.canceled = true;
		if (timeCount != null)
			timeCount.cancel();

		if(debugEnable)
			Log.i("ToastUtil", "Toast that customed duration hide...");

	}
}
