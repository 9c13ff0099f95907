/*
 * Frame layout whose height follows its width at a fixed 0.456 ratio, for banner content.
 */
package com.branoro.widget.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BannerFrame extends FrameLayout {
    public static final float HEIGHT_WIDTH_SCALE = 0.456f;

    public BannerFrame(Context context) {
        super(context);
    }

    public BannerFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // E.g. width 1000 px gives height 456; the height spec reuses the width's mode, and
        // super.onMeasure records the final measured size from these specs.
        int height = (int) (width * HEIGHT_WIDTH_SCALE);
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), MeasureSpec.makeMeasureSpec(height, mode));
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, mode));
    }
}
