/*
 * Pull-to-refresh wrapper that pulls vertically around a DynamicMideaGridView. It creates the grid
 * with the given layout attributes and a fixed id. It lets a pull start only when the grid has at
 * least one child and cannot scroll further up.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.branoro.core.R;
import com.branoro.widget.dynamicgrid.DynamicMideaGridView;

public class PullToRefreshDynamicMideaGridView extends PullToRefreshBase<DynamicMideaGridView> {

    public PullToRefreshDynamicMideaGridView(Context context) {
        super(context);
    }

    public PullToRefreshDynamicMideaGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshDynamicMideaGridView(Context context, Mode mode) {
        super(context, mode);
    }

    public PullToRefreshDynamicMideaGridView(Context context, Mode mode, AnimationStyle animStyle) {
        super(context, mode, animStyle);
    }

    @Override
    public Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected DynamicMideaGridView createRefreshableView(Context context, AttributeSet attrs) {
        DynamicMideaGridView stickyHeadGridView = new DynamicMideaGridView(context, attrs);
        // A fixed id lets the view's saved state be matched to it again on restore.
        stickyHeadGridView.setId(R.id.dynamicview);
        return stickyHeadGridView;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        return mRefreshableView.getScaleY() == 0 ? true : false;
    }

    @Override
    protected boolean isReadyForPullStart() {
        boolean ret = false;
        // An empty grid has no child at index 0, so a pull from the start is refused until items
        // exist.
        View scrollViewChild = mRefreshableView.getChildAt(0);
        if (null != scrollViewChild) {
            // True only while the grid cannot scroll any further up, i.e. it is at its top.
            ret = !mRefreshableView.canScrollVertically(-1);
            return ret;
        }
        return ret;
    }

}
