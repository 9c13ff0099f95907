/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library), which is not served
 * on Maven Central. Pull-to-refresh around a served ExpandableStickyListHeadersListView
 * (se.emilsjolander.stickylistheaders); ready to pull when the first (last) item of its wrapped
 * list is fully shown.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;

/**
 * Wraps an ExpandableStickyListHeadersListView, created with a newly generated id, in vertical
 * pull-to-refresh, allowing a pull only when its wrapped list's first (start) or last (end) item
 * counts as visible.
 */
public class PullToRefreshExpandableStickyListHeadersListView extends PullToRefreshBase<ExpandableStickyListHeadersListView> {

    public PullToRefreshExpandableStickyListHeadersListView(Context context) {
        super(context);
    }

    public PullToRefreshExpandableStickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshExpandableStickyListHeadersListView(Context context, Mode mode) {
        super(context, mode);
    }

    public PullToRefreshExpandableStickyListHeadersListView(Context context, Mode mode, AnimationStyle style) {
        super(context, mode, style);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected ExpandableStickyListHeadersListView createRefreshableView(Context context, AttributeSet attrs) {
        ExpandableStickyListHeadersListView listView = new ExpandableStickyListHeadersListView(context, attrs);
        listView.setId(View.generateViewId());
        return listView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        return PullToRefreshAdapterViewBase.isFirstItemVisible(mRefreshableView.getWrappedList());
    }

    @Override
    protected boolean isReadyForPullEnd() {
        return PullToRefreshAdapterViewBase.isLastItemVisible(mRefreshableView.getWrappedList());
    }
}
