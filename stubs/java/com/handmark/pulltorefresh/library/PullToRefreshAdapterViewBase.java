/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library), which is not served
 * on Maven Central. Base of the list and grid variants: hands adapter, listeners and empty view on
 * to the wrapped AbsListView, and is ready to pull when its first (last) item is fully shown.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

    public PullToRefreshAdapterViewBase(Context context) {
        super(context);
    }

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshAdapterViewBase(Context context, Mode mode) {
        super(context, mode);
    }

    public PullToRefreshAdapterViewBase(Context context, Mode mode, AnimationStyle animStyle) {
        super(context, mode, animStyle);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    public void setAdapter(ListAdapter adapter) {
        ((AdapterView<ListAdapter>) mRefreshableView).setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mRefreshableView.setOnItemClickListener(listener);
    }

    /**
     * The library keeps this listener and forwards scroll events to it from its own listener on
     * the list; this stub sets it on the list directly, replacing whatever listener the list had.
     */
    public final void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mRefreshableView.setOnScrollListener(listener);
    }

    @Override
    protected boolean isReadyForPullStart() {
        return isFirstItemVisible(mRefreshableView);
    }

    @Override
    protected boolean isReadyForPullEnd() {
        return isLastItemVisible(mRefreshableView);
    }

    static boolean isFirstItemVisible(AbsListView list) {
        if (list.getAdapter() == null || list.getAdapter().isEmpty() || list.getChildCount() == 0) {
            return true;
        }
        if (list.getFirstVisiblePosition() == 0) {
            View first = list.getChildAt(0);
            return first != null && first.getTop() >= list.getPaddingTop();
        }
        return false;
    }

    static boolean isLastItemVisible(AbsListView list) {
        if (list.getAdapter() == null || list.getAdapter().isEmpty() || list.getChildCount() == 0) {
            return true;
        }
        int lastItemPosition = list.getCount() - 1;
        int lastVisiblePosition = list.getLastVisiblePosition();
        if (lastVisiblePosition >= lastItemPosition) {
            View last = list.getChildAt(lastVisiblePosition - list.getFirstVisiblePosition());
            return last != null && last.getBottom() <= list.getHeight() - list.getPaddingBottom();
        }
        return false;
    }
}
