package com.branoro.cloud.widget;

/**
 * The adapter for WheelView
 */
public interface WheelAdapter {

    /**
     * @return The item count
     */
    int getItemsCount();

    /**
     * @param index
     *            the item index
     * @return the item or null
     */
    String getItem(int index);
    
    /**
     * 获取显示的最大字符位数
     */
    int getMaximumLength();
}
