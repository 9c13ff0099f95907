/*
 * Stand-in for the PullToRefresh library (com.handmark.pulltorefresh.library), which is not served
 * on Maven Central. The header or footer shown while pulling: a label, an optional "last updated"
 * line and a progress spinner while refreshing. Built in code, so it needs no resources.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Unlike the library's loading layouts, which draw a rotating or flipping indicator image and
 * offer setLoadingDrawable and setTextTypeface, this stub shows only a text label, an optional sub
 * label and a small spinner, and nothing in it moves with the pull distance.
 */
public class LoadingLayout extends FrameLayout implements ILoadingLayout {

    static final int HEIGHT_DP = 60;

    private final TextView mHeaderText;
    private final TextView mSubHeaderText;
    private final ProgressBar mProgress;

    private CharSequence mPullLabel;
    private CharSequence mRefreshingLabel;
    private CharSequence mReleaseLabel;

    public LoadingLayout(Context context, PullToRefreshBase.Mode mode) {
        super(context);
        LinearLayout inner = new LinearLayout(context);
        inner.setOrientation(LinearLayout.HORIZONTAL);
        inner.setGravity(Gravity.CENTER);

        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgress.setIndeterminate(true);
        mProgress.setVisibility(View.GONE);
        inner.addView(mProgress);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        texts.setPadding(pad, 0, pad, 0);
        mHeaderText = new TextView(context);
        mSubHeaderText = new TextView(context);
        mSubHeaderText.setVisibility(View.GONE);
        texts.addView(mHeaderText);
        texts.addView(mSubHeaderText);
        inner.addView(texts);

        addView(inner, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // The library reads these labels from its string resources, so they follow the device
        // language; here they are fixed English text.
        if (mode == PullToRefreshBase.Mode.PULL_FROM_END) {
            mPullLabel = "Pull up to load more";
            mReleaseLabel = "Release to load more";
            mRefreshingLabel = "Loading…";
        } else {
            mPullLabel = "Pull to refresh";
            mReleaseLabel = "Release to refresh";
            mRefreshingLabel = "Refreshing…";
        }
        reset();
    }

    static int heightPx(Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEIGHT_DP,
                context.getResources().getDisplayMetrics());
    }

    final void pullToRefresh() {
        mHeaderText.setText(mPullLabel);
    }

    final void releaseToRefresh() {
        mHeaderText.setText(mReleaseLabel);
    }

    final void refreshing() {
        mHeaderText.setText(mRefreshingLabel);
        mProgress.setVisibility(View.VISIBLE);
    }

    final void reset() {
        mHeaderText.setText(mPullLabel);
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public void setLastUpdatedLabel(CharSequence label) {
        if (TextUtils.isEmpty(label)) {
            mSubHeaderText.setVisibility(View.GONE);
        } else {
            mSubHeaderText.setText(label);
            mSubHeaderText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setPullLabel(CharSequence pullLabel) {
        mPullLabel = pullLabel;
        if (mProgress.getVisibility() != View.VISIBLE) {
            mHeaderText.setText(pullLabel);
        }
    }

    @Override
    public void setRefreshingLabel(CharSequence refreshingLabel) {
        mRefreshingLabel = refreshingLabel;
        if (mProgress.getVisibility() == View.VISIBLE) {
            mHeaderText.setText(refreshingLabel);
        }
    }

    @Override
    public void setReleaseLabel(CharSequence releaseLabel) {
        mReleaseLabel = releaseLabel;
    }
}
