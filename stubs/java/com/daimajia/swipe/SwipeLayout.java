/*
 * Stand-in for AndroidSwipeLayout (com.daimajia.swipe), which is not served on Maven Central.
 * Written from this app's callers: a FrameLayout whose last child (the surface) can be dragged to
 * the left, uncovering the first child (the bottom view, e.g. a delete button) laid at the right
 * edge. setSwipeEnabled, open/close (smooth or not) and listeners for opening and closing. A tap
 * on the row is handed on as an item click of the list that holds it.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Only a bottom view at the right edge, uncovered by dragging the surface to the left, is
 * supported here, whereas the library's SwipeLayout can also be dragged from the left, top and
 * bottom edges and has pull-out and lay-down show modes.
 */
public class SwipeLayout extends FrameLayout {

    public enum Status {
        Middle, Open, Close
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final ViewDragHelper mDragHelper;
    private final List<SwipeListener> mSwipeListeners = new ArrayList<SwipeListener>();
    private boolean mSwipeEnabled = true;
    private Status mLastStatus = Status.Close;
    private float mDownX, mDownY;
    private boolean mTap;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDragHelper = ViewDragHelper.create(this, mDragHelperCallback);
    }

    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    public View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    private int getDragDistance() {
        View bottom = getBottomView();
        return bottom == null ? 0 : bottom.getMeasuredWidth();
    }

    public void addSwipeListener(SwipeListener l) {
        mSwipeListeners.add(l);
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    public Status getOpenStatus() {
        View surface = getSurfaceView();
        if (surface == null) {
            return Status.Close;
        }
        int left = surface.getLeft();
        if (left == getPaddingLeft()) {
            return Status.Close;
        }
        if (left == getPaddingLeft() - getDragDistance()) {
            return Status.Open;
        }
        return Status.Middle;
    }

    public void open(boolean smooth) {
        moveSurfaceTo(getPaddingLeft() - getDragDistance(), smooth);
    }

    public void close() {
        close(true);
    }

    public void close(boolean smooth) {
        moveSurfaceTo(getPaddingLeft(), smooth);
    }

    private void moveSurfaceTo(int left, boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        if (smooth && ViewCompat.isLaidOut(this)) {
            if (mDragHelper.smoothSlideViewTo(surface, left, getPaddingTop())) {
                ViewCompat.postInvalidateOnAnimation(this);
            } else {
                dispatchStatus();
            }
        } else {
            surface.offsetLeftAndRight(left - surface.getLeft());
            dispatchStatus();
            invalidate();
        }
    }

    private void dispatchStatus() {
        Status status = getOpenStatus();
        if (status == mLastStatus) {
            return;
        }
        if (status == Status.Middle) {
            for (SwipeListener l : new ArrayList<SwipeListener>(mSwipeListeners)) {
                if (mLastStatus == Status.Close) {
                    l.onStartOpen(this);
                } else {
                    l.onStartClose(this);
                }
            }
        } else {
            for (SwipeListener l : new ArrayList<SwipeListener>(mSwipeListeners)) {
                if (status == Status.Open) {
                    l.onOpen(this);
                } else {
                    l.onClose(this);
                }
            }
        }
        mLastStatus = status;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View surface = getSurfaceView();
        int offset = surface == null ? 0 : surface.getLeft() - getPaddingLeft();
        if (mLastStatus == Status.Open) {
            offset = -getDragDistance();
        } else if (mLastStatus == Status.Close) {
            offset = 0;
        }
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount() - 1; i++) {
            View bottom = getChildAt(i);
            int bw = bottom.getMeasuredWidth();
            bottom.layout(width - getPaddingRight() - bw, getPaddingTop(), width - getPaddingRight(),
                    getPaddingTop() + Math.min(bottom.getMeasuredHeight(), height));
        }
        if (surface != null) {
            surface.layout(getPaddingLeft() + offset, getPaddingTop(),
                    getPaddingLeft() + offset + surface.getMeasuredWidth(), getPaddingTop() + surface.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled || getBottomView() == null) {
            return false;
        }
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mSwipeEnabled || getBottomView() == null) {
            return super.onTouchEvent(event);
        }
        mDragHelper.processTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mTap = true;
                super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - mDownX) > mDragHelper.getTouchSlop()
                        || Math.abs(event.getY() - mDownY) > mDragHelper.getTouchSlop()) {
                    mTap = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mTap) {
                    performAdapterViewItemClick();
                }
                mTap = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mTap = false;
                break;
        }
        return true;
    }

    /** A tap on the row is handed on as a click of its item in the enclosing list. */
    private void performAdapterViewItemClick() {
        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof AdapterView)) {
            parent = parent.getParent();
        }
        if (parent == null) {
            performClick();
            return;
        }
        AdapterView<?> view = (AdapterView<?>) parent;
        int position = view.getPositionForView(this);
        if (position != AdapterView.INVALID_POSITION) {
            View item = view.getChildAt(position - view.getFirstVisiblePosition());
            view.performItemClick(item, position, view.getAdapter().getItemId(position));
        }
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            dispatchStatus();
        }
    }

    private final ViewDragHelper.Callback mDragHelperCallback = new ViewDragHelper.Callback() {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return mSwipeEnabled && child == getSurfaceView();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getDragDistance();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int min = getPaddingLeft() - getDragDistance();
            return Math.max(min, Math.min(left, getPaddingLeft()));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return getPaddingTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            for (SwipeListener l : new ArrayList<SwipeListener>(mSwipeListeners)) {
                l.onUpdate(SwipeLayout.this, left - getPaddingLeft(), top - getPaddingTop());
            }
            dispatchStatus();
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            for (SwipeListener l : new ArrayList<SwipeListener>(mSwipeListeners)) {
                l.onHandRelease(SwipeLayout.this, xvel, yvel);
            }
            int distance = getDragDistance();
            int openedBy = getPaddingLeft() - releasedChild.getLeft();
            boolean open = xvel < 0 || (xvel == 0 && openedBy > distance / 2);
            int left = open ? getPaddingLeft() - distance : getPaddingLeft();
            if (mDragHelper.settleCapturedViewAt(left, getPaddingTop())) {
                ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
            }
        }
    };
}
