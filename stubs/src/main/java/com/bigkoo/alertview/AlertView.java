package com.bigkoo.alertview;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Stand-in for the AlertView library's dialog (com.bigkoo:alertview, which is not served): an alert
 * with a title, a message and a button per item: the destructive ones, then the others (positions
 * from 0 in that order), then cancel (position -1). A click dismisses the alert and reports the
 * position to the OnItemClickListener.
 */
public class AlertView {

    public enum Style {
        Alert
    }

    private final AlertDialog dialog;

    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others, Context context,
                     Style style, OnItemClickListener onItemClickListener) {
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.VERTICAL);
        int position = 0;
        for (String[] items : new String[][] {destructive, others}) {
            if (items != null) {
                for (String item : items) {
                    addButton(buttons, item, position++, onItemClickListener);
                }
            }
        }
        if (cancel != null) {
            addButton(buttons, cancel, -1, onItemClickListener);
        }
        dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setView(buttons).create();
    }

    private void addButton(LinearLayout buttons, String text, int position, OnItemClickListener listener) {
        Button button = new Button(buttons.getContext());
        button.setText(text);
        button.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onItemClick(this, position);
            }
        });
        buttons.addView(button);
    }

    /** Whether the back key or a touch outside closes the alert. */
    public AlertView setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
