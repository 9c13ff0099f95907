/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library), which is not served
 * on Maven Central. Pull-to-refresh around a served StickyListHeadersListView
 * (se.emilsjolander.stickylistheaders); ready to pull when the first (last) item of its wrapped
 * list is fully shown.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PullToRefreshStickyListHeadersListView extends PullToRefreshBase<StickyListHeadersListView> {

    public PullToRefreshStickyListHeadersListView(Context context) {
        super(context);
    }

    public PullToRefreshStickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshStickyListHeadersListView(Context context, Mode mode) {
        super(context, mode);
    }

    public PullToRefreshStickyListHeadersListView(Context context, Mode mode, AnimationStyle style) {
        super(context, mode, style);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected StickyListHeadersListView createRefreshableView(Context context, AttributeSet attrs) {
        StickyListHeadersListView listView = new StickyListHeadersListView(context, attrs);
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
