package com.branoro.tool.blur;

import android.graphics.Bitmap;

/**
 * 模糊效果接口
 */
public interface IBlur {
    /**
     * 平滑处理的耗时阈值（毫秒）
     */
    final static int MS_THRESHOLD_FOR_SMOOTH = 16;

    /**
     * 模糊处理
     *
     * @param radius 模糊半径
     * @param target 处理目标
     * @return Bitmap 模糊处理后的位图
     */
    Bitmap blur(int radius, Bitmap target);
}
