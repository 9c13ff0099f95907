package com.branoro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that takes the full height of its rows, for use inside a ScrollView.
 */
public class MideaGridView extends GridView {

    public MideaGridView(Context context) {
        super(context);
    }

    public MideaGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MideaGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
