/*
 * Turns scroll changes into start and stop callbacks. The first change while idle marks scrolling,
 * records the position and schedules a check 100 ms later. The check reports stopped once the
 * vertical position equals the one it recorded last; otherwise it records the new position and
 * schedules itself again. Detaching cancels the pending check and, if scrolling was marked,
 * reports stopped so a listener is not left waiting for it.
 */
package com.branoro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports when scrolling starts and when it has come to rest (no change of
 * position for a short while), e.g. to pause image loading meanwhile.
 */
public class MideaScrollView extends ScrollView {

    public interface OnScrollListener {
        void onScrollStart();

        void onScrollStopped();
    }

    private static final int STOP_CHECK_DELAY = 100;

    private OnScrollListener mOnScrollListener;
    private boolean mScrolling;
    private int mLastScrollY;

    private final Runnable mStopCheck = new Runnable() {
        @Override
        public void run() {
            if (getScrollY() == mLastScrollY) {
                mScrolling = false;
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStopped();
                }
            } else {
                mLastScrollY = getScrollY();
                postDelayed(this, STOP_CHECK_DELAY);
            }
        }
    };

    public MideaScrollView(Context context) {
        super(context);
    }

    public MideaScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MideaScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.mOnScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only the first change starts a cycle; later changes are caught by the pending check, so
        // at most one check is queued at a time.
        if (!mScrolling) {
            mScrolling = true;
            mLastScrollY = t;
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStart();
            }
            postDelayed(mStopCheck, STOP_CHECK_DELAY);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mStopCheck);
        if (mScrolling) {
            mScrolling = false;
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStopped();
            }
        }
        super.onDetachedFromWindow();
    }
}
