/*
 * Builds one child per adapter item, places them side by side, and scrolls the row with scrollTo,
 * keeping the offset between 0 and mMaxX. mDataChanged is set at start, by setAdapter and by the
 * data observer, and makes the next measure or layout pass rebuild every child from the adapter;
 * onLayout then recomputes mMaxX from the children's total width. dispatchTouchEvent feeds every
 * touch to a GestureDetector whose listener drags, flings through the OverScroller, stops flings
 * and turns taps into item clicks, while computeScroll advances a fling frame by frame. Scroll
 * state changes go through setScrollState, which reports only real transitions.
 */
package com.branoro.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * A list laid out from left to right, scrolled and flung sideways. Its children are made from the
 * adapter whenever the data changes; a tap on a child is reported as an item click, and the
 * scroll state (idle, touch scroll, fling) as it changes.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    public interface OnScrollStateChangedListener {

        enum ScrollState {
            SCROLL_STATE_IDLE,
            SCROLL_STATE_TOUCH_SCROLL,
            SCROLL_STATE_FLING
        }

        void onScrollStateChanged(ScrollState scrollState);
    }

    private ListAdapter mAdapter;
    private OnScrollStateChangedListener mOnScrollStateChangedListener;
    private OnScrollStateChangedListener.ScrollState mScrollState =
            OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE;
    private final OverScroller mScroller;
    private final GestureDetector mGestureDetector;
    /**
     * The horizontal scroll offset in pixels; mMaxX is the largest allowed offset, the content
     * width beyond the view's width, set in onLayout.
     */
    private int mCurrentX;
    private int mMaxX;
    /**
     * Starts true so the first measure builds children even before setAdapter; with no adapter
     * that leaves none.
     */
    private boolean mDataChanged = true;

    /**
     * Both a change and an invalidation only flag a rebuild and request layout; the children are
     * remade in the next measure or layout pass.
     */
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    public void setOnScrollStateChangedListener(OnScrollStateChangedListener listener) {
        mOnScrollStateChangedListener = listener;
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregistering the old observer keeps a previous adapter's changes from triggering
        // rebuilds of this list.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        mDataChanged = true;
        requestLayout();
    }

    /**
     * AdapterView requires these; this list keeps no selection, so there is no selected view and
     * setSelection does nothing.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure fixes the view's own size first; only the height may be replaced below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mDataChanged) {
            rebuildChildren();
        }
        // Children get the height inside the padding as an upper limit, or no limit when the
        // parent gives none.
        int childHeightSpec = MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom(),
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                        ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
        int maxChildHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = child.getLayoutParams();
            // A fixed positive width is applied exactly; MATCH_PARENT and WRAP_CONTENT are
            // negative constants, so both leave the child free to choose its width.
            int childWidthSpec = params != null && params.width > 0
                    ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(childWidthSpec, childHeightSpec);
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }
        // Unless the height is exact, the view wraps the tallest child: children 40 and 56 tall
        // with 8 px padding at top and bottom give 72.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            setMeasuredDimension(getMeasuredWidth(),
                    maxChildHeight + getPaddingTop() + getPaddingBottom());
        }
    }

    private void rebuildChildren() {
        mDataChanged = false;
        // Every child is dropped and each adapter position gets a new view with no recycled view
        // passed in, so child index i always matches adapter position i.
        removeAllViewsInLayout();
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View child = mAdapter.getView(i, null, this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                // Children without params fill the height and choose their own width.
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(child, -1, params, true);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Covers data that changed after the last measure: the rebuilt children are measured at
        // the size this layout already has.
        if (mDataChanged) {
            rebuildChildren();
            measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
        }
        int x = getPaddingLeft();
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // Example: a 300 px wide view without padding holding five 100 px children ends at x 500,
        // giving mMaxX 200; content narrower than the view gives 0.
        mMaxX = Math.max(0, x + getPaddingRight() - (right - left));
        // Shrinking data can lower mMaxX below the current offset; clamping keeps the last child
        // at the right edge instead of leaving blank space after it.
        if (mCurrentX > mMaxX) {
            mCurrentX = mMaxX;
        }
        scrollTo(mCurrentX, 0);
    }

    @Override
    public void computeScroll() {
        // Runs as part of drawing; while the scroller is still moving its position is clamped and
        // applied, and postInvalidate asks for the next frame.
        if (mScroller.computeScrollOffset()) {
            mCurrentX = Math.max(0, Math.min(mScroller.getCurrX(), mMaxX));
            scrollTo(mCurrentX, 0);
            postInvalidate();
        } else if (mScrollState == OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING) {
            setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
        }
    }

    /**
     * The gesture detector takes every touch: drags scroll the list, flings fling it, and a tap
     * on a child is reported as an item click.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // super.dispatchTouchEvent is never called, so children get no touch events and only the
        // detector sees them.
        boolean handled = mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // The detector has already run, so on a release fast enough to fling, onFling has already
        // switched the state to FLING and it is left alone; a slow release ends the touch scroll
        // as idle.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && mScrollState == OnScrollStateChangedListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL) {
            setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
        }
        return handled;
    }

    private void setScrollState(OnScrollStateChangedListener.ScrollState state) {
        if (state != mScrollState) {
            mScrollState = state;
            if (mOnScrollStateChangedListener != null) {
                mOnScrollStateChangedListener.onScrollStateChanged(state);
            }
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // A touch during a fling stops it at once.
            if (!mScroller.isFinished()) {
                mScroller.forceFinished(true);
                setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
            }
            // Returning true claims the gesture, so the following events of the stream reach the
            // detector.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Keeps the parent, such as a vertical scroller, from taking over the touch stream in
            // the middle of a drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL);
            // distanceX is the previous x minus the current one, so moving the finger left raises
            // the offset and brings later items into view; offset 50, distance 30 and mMaxX 200
            // give 80.
            mCurrentX = Math.max(0, Math.min(mCurrentX + (int) distanceX, mMaxX));
            scrollTo(mCurrentX, 0);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The velocity is negated because a rightward fling, which is positive, must lower the
            // offset; the scroller's bounds are 0 to mMaxX across and 0 down.
            mScroller.fling(mCurrentX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
            setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING);
            postInvalidate();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Adding the scroll offset turns the touch point into child coordinates, which are
            // laid out unscrolled; y needs no shift because the list never scrolls vertically.
            int x = (int) e.getX() + getScrollX();
            int y = (int) e.getY();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                    // i is the adapter position, because rebuildChildren adds one child per
                    // position in order.
                    performItemClick(child, i, mAdapter.getItemId(i));
                    return true;
                }
            }
            // False when the tap lands in padding or past the last child.
            return false;
        }
    }
}
