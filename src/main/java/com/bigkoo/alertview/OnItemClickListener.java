package com.bigkoo.alertview;

/**
 * Called on an item click; position counts from zero.
 */
public interface OnItemClickListener {
    /**
     * item被点击时调用
     *
     * @param o        触发此方法的对象,即AlertView
     * @param position 点击了第几个(从0开始)
     */
    void onItemClick(Object o, int position);
}
