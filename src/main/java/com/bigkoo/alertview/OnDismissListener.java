package com.bigkoo.alertview;

/**
 * Called once the AlertView has been dismissed; the argument is that view.
 */
public interface OnDismissListener {
    /**
     * 当AlertView消失时调用
     *
     * @param o 触发此方法的对象,即AlertView
     */
    void onDismiss(Object o);
}
