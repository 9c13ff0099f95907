/*
 * Shows the adapter's pages as full-size children laid side by side, and changes page by moving
 * this view's horizontal scroll offset rather than moving the children. populate rebuilds every
 * child from the adapter when the adapter is set or reports a change, and onMeasure/onLayout place
 * child i at x = i × width. onInterceptTouchEvent takes over a gesture once the finger moves
 * sideways past the touch slop. onTouchEvent then drags the offset and, on release, picks a page
 * from the fling speed or the nearest page. smoothScrollToPage animates there with the Scroller,
 * which computeScroll advances on each frame.
 */
package com.branoro.cloud.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages laid side by side, one filling the view at a time; a horizontal swipe (or
 * {@link #smoothScrollToPage(int)}) moves to the next or previous page.
 */
public class PagedView extends ViewGroup {

    /**
     * onPageChanged comes from smoothScrollToPage as soon as a scroll toward a different page
     * starts, not when it settles; the tracking calls bracket a user drag.
     */
    public interface OnPagedViewChangeListener {
        void onPageChanged(PagedView pagedView, int previousPage, int newPage);

        /** The user started dragging the pages. */
        void onStartTracking(PagedView pagedView);

        /** The user let go of the pages. */
        void onStopTracking(PagedView pagedView);
    }

    /**
     * Pixels per second, because velocity is computed per 1000 ms; a release faster than this
     * moves one page however short the drag was.
     */
    private static final int SNAP_VELOCITY = 600;

    private PagedAdapter mAdapter;
    private OnPagedViewChangeListener mListener;
    /**
     * Target page, set as soon as a scroll starts; kept within 0..count-1 by smoothScrollToPage
     * and populate, and 0 when there are no pages.
     */
    private int mCurrentPage;
    /**
     * Drives the settle animation; isFinished() also tells touch and layout code whether an
     * animation is still running.
     */
    private final Scroller mScroller;
    /**
     * Obtained on the first onTouchEvent and recycled on every up or cancel.
     */
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    /**
     * mLastX feeds incremental drag steps, mDownX the slop test from the down point.
     */
    private float mLastX;
    private float mDownX;
    private boolean mDragging;

    /**
     * Any adapter change rebuilds all pages.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public PagedView(Context context) {
        this(context, null);
    }

    public PagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The old adapter is unregistered first so its changes stop rebuilding this view; a null
     * adapter leaves no pages.
     */
    public void setAdapter(PagedAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        mCurrentPage = 0;
        populate();
    }

    public void setOnPageChangeListener(OnPagedViewChangeListener listener) {
        mListener = listener;
    }

    /**
     * @return the page shown (or being moved to)
     */
    public int getActualCurrentPage() {
        return mCurrentPage;
    }

    /**
     * Clamps the page and animates at 1 ms per pixel, capped at 400 ms: 3 pages of width 500 at
     * scrollX 200 with page 5 gives page 2, dx 800, 400 ms; dx 120 takes 120 ms.
     */
    public void smoothScrollToPage(int page) {
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        page = Math.max(0, Math.min(page, count - 1));
        int dx = page * getWidth() - getScrollX();
        mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx), 400));
        int previous = mCurrentPage;
        mCurrentPage = page;
        // The redraw calls computeScroll, which starts the animation frames.
        invalidate();
        if (previous != page && mListener != null) {
            mListener.onPageChanged(this, previous, page);
        }
    }

    private int getPageCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    /**
     * Pages are requested with no convertView; a page still attached elsewhere is detached first,
     * because addView rejects a child that already has a parent.
     */
    private void populate() {
        removeAllViews();
        int count = getPageCount();
        for (int i = 0; i < count; i++) {
            View page = mAdapter.getView(i, null, this);
            if (page.getParent() instanceof ViewGroup) {
                ((ViewGroup) page.getParent()).removeView(page);
            }
            addView(page);
        }
        // Keeps the page valid after the adapter shrinks: page 4 with 2 pages becomes 1, with 0
        // pages becomes 0.
        if (mCurrentPage >= count) {
            mCurrentPage = Math.max(0, count - 1);
        }
        // Before the first layout the width is 0, so this scrolls to 0; onLayout realigns once the
        // size is known.
        scrollTo(mCurrentPage * getWidth(), 0);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec sizes are used whatever their mode, and every page is forced to exactly that size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            // With width 480, page 2 spans 960..1440.
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        // Realigns only on a size change with no animation running, so the same page stays shown:
        // page 2 at a new width of 800 scrolls to 1600.
        if (changed && mScroller.isFinished()) {
            scrollTo(mCurrentPage * width, 0);
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                // A touch during a running animation is intercepted at once, so onTouchEvent's
                // down aborts the animation and the finger catches the pages.
                mDragging = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal distance counts, so vertical moves are left to the children.
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    startDrag(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    private void startDrag(MotionEvent ev) {
        mDragging = true;
        mLastX = ev.getX();
        if (getParent() != null) {
            // Keeps an enclosing scrolling parent from taking the gesture once pages are being
            // dragged.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (mListener != null) {
            mListener.onStartTracking(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false with no pages lets the touch go elsewhere.
        if (getPageCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mDownX = mLastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    startDrag(ev);
                }
                if (mDragging) {
                    // Finger moving left gives a positive dx, toward later pages; the offset is
                    // clamped to the first and last page, for example 0..1000 with 3 pages of
                    // width 500.
                    int dx = (int) (mLastX - ev.getX());
                    mLastX = ev.getX();
                    int max = (getPageCount() - 1) * getWidth();
                    int x = Math.max(0, Math.min(max, getScrollX() + dx));
                    scrollTo(x, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getXVelocity();
                    int target;
                    // Positive velocity means the finger moved right, so a fast release goes to
                    // the previous page, counted from mCurrentPage rather than the dragged
                    // position.
                    if (velocity > SNAP_VELOCITY && mCurrentPage > 0) {
                        target = mCurrentPage - 1;
                    } else if (velocity < -SNAP_VELOCITY && mCurrentPage < getPageCount() - 1) {
                        target = mCurrentPage + 1;
                    } else {
                        // Rounds to the nearest page: width 500 with scrollX 760 gives
                        // (760+250)/500 = 2, and 740 gives 1; a zero width would divide by zero.
                        target = getWidth() == 0 ? mCurrentPage : (getScrollX() + getWidth() / 2) / getWidth();
                    }
                    mDragging = false;
                    if (mListener != null) {
                        mListener.onStopTracking(this);
                    }
                    smoothScrollToPage(target);
                }
                // The tracker is released on every up or cancel, dragged or not.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
        }
        return true;
    }
}
