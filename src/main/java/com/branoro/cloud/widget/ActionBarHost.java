/*
 * Lays out a screen vertically as an ActionBar above a content frame. After inflation it adopts
 * the first ActionBar and the first FrameLayout among the children a layout gave it. It makes
 * whichever is missing: a bar of the standard height put first, and a frame added last that takes
 * the remaining height. Both are set only in onFinishInflate, so the getters return null until
 * then.
 */
package com.branoro.cloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.branoro.connect.R;

/**
 * The frame of a cloud screen: the {@link ActionBar} on top and the screen's content below. A
 * layout may hold the two as children; what it leaves out is made here.
 */
public class ActionBarHost extends LinearLayout {

    private ActionBar mActionBar;
    private FrameLayout mContentView;

    public ActionBarHost(Context context) {
        this(context, null);
    }

    public ActionBarHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first of each kind is taken; any further ones stay as plain children.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ActionBar && mActionBar == null) {
                mActionBar = (ActionBar) child;
            } else if (child instanceof FrameLayout && mContentView == null) {
                mContentView = (FrameLayout) child;
            }
        }
        if (mActionBar == null) {
            mActionBar = new ActionBar(getContext());
            addView(mActionBar, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.gd_action_bar_height)));
        }
        if (mContentView == null) {
            mContentView = new FrameLayout(getContext());
            // Height 0 with weight 1 lets the frame fill what the bar leaves.
            addView(mContentView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    public ActionBar getActionBar() {
        return mActionBar;
    }

    public FrameLayout getContentView() {
        return mContentView;
    }
}
