/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library), which is not served
 * on Maven Central. Pull-to-refresh around a MideaScrollView (the app's own ScrollView, com.branoro.widget): ready to pull
 * from the start at scroll 0, and from the end once its child is scrolled to the bottom.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.branoro.widget.MideaScrollView;

public class PullToRefreshMideaScrollView extends PullToRefreshBase<MideaScrollView> {

    public PullToRefreshMideaScrollView(Context context) {
        super(context);
    }

    public PullToRefreshMideaScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshMideaScrollView(Context context, Mode mode) {
        super(context, mode);
    }

    public PullToRefreshMideaScrollView(Context context, Mode mode, AnimationStyle style) {
        super(context, mode, style);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected MideaScrollView createRefreshableView(Context context, AttributeSet attrs) {
        MideaScrollView scrollView = new MideaScrollView(context, attrs);
        scrollView.setId(View.generateViewId());
        return scrollView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        return mRefreshableView.getScrollY() == 0;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        View child = mRefreshableView.getChildAt(0);
        if (null != child) {
            return mRefreshableView.getScrollY() >= (child.getHeight() - getHeight());
        }
        return false;
    }
}
