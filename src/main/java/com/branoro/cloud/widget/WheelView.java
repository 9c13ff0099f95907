/*
 * Draws the adapter's strings in a column centred on the current item, which is black while the
 * others are gray, in a view sized for five rows. A drag adds the finger's vertical movement to an
 * offset that shifts the drawing. Each half row crossed steps the current item through
 * setCurrentItem, which notifies the changing listeners; release drops the offset back to 0.
 * Scrolling listeners hear a down and an up or cancel.
 */
package com.branoro.cloud.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel picker: the items of a {@link WheelAdapter} in a column, the current one in the
 * middle; dragging turns the wheel item by item. Changing listeners hear each new current item,
 * scrolling listeners when a drag starts and ends.
 */
public class WheelView extends View {

    /**
     * Sets the measured height in rows; onDraw also draws one row beyond these on each side.
     */
    private static final int VISIBLE_ITEMS = 5;

    private WheelAdapter mAdapter;
    private int mCurrentItem;
    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();
    private final Paint mItemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mLastY;
    /**
     * Pixels the drawing is shifted from rest, positive downward; stepping keeps it within half a
     * row except at the first and last item.
     */
    private float mDragOffset;
    private boolean mScrolling;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        mItemPaint.setTextSize(textSize);
        mItemPaint.setColor(Color.GRAY);
        mItemPaint.setTextAlign(Paint.Align.CENTER);
        mCurrentPaint.setTextSize(textSize);
        mCurrentPaint.setColor(Color.BLACK);
        mCurrentPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Resets to item 0 without notifying changing listeners; the layout is redone because the
     * width depends on the adapter's maximum length.
     */
    public void setAdapter(WheelAdapter adapter) {
        mAdapter = adapter;
        mCurrentItem = 0;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Clamps to the items: with 10 items, index 12 becomes 9; listeners hear only a real change,
     * with old and new index, and calls with no adapter or no items are ignored.
     */
    public void setCurrentItem(int index) {
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return;
        }
        index = Math.max(0, Math.min(index, mAdapter.getItemsCount() - 1));
        if (index != mCurrentItem) {
            int old = mCurrentItem;
            mCurrentItem = index;
            for (OnWheelChangedListener listener : mChangingListeners) {
                listener.onChanged(this, old, index);
            }
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    private int getItemHeight() {
        // Rows are twice the text size, so 36 px text gives 72 px rows.
        return (int) (mItemPaint.getTextSize() * 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxLength = mAdapter != null ? mAdapter.getMaximumLength() : 0;
        // At least four widths of "0", so a maximum length of 2 still measures four digits wide,
        // plus padding.
        int width = (int) (mItemPaint.measureText("0") * Math.max(maxLength, 4)) + getPaddingLeft() + getPaddingRight();
        int height = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        // resolveSize lets the parent's spec cap or override the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mAdapter == null) {
            return;
        }
        int itemHeight = getItemHeight();
        float centerY = getHeight() / 2f + mDragOffset;
        float x = getWidth() / 2f;
        // Three rows each side of the current one, one more than fit, so rows sliding in during a
        // drag are already drawn.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = mCurrentItem - half; i <= mCurrentItem + half; i++) {
            if (i < 0 || i >= mAdapter.getItemsCount()) {
                continue;
            }
            String text = mAdapter.getItem(i);
            if (text == null) {
                continue;
            }
            // Centres the text on its row, since ascent is negative; the item two below the
            // current one with 72 px rows sits 144 px below the centre.
            float y = centerY + (i - mCurrentItem) * itemHeight - (mItemPaint.ascent() + mItemPaint.descent()) / 2;
            canvas.drawText(text, x, y, i == mCurrentItem ? mCurrentPaint : mItemPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                // A down alone tells scrolling listeners a scroll started, before any movement.
                mScrolling = true;
                for (OnWheelScrollListener listener : mScrollingListeners) {
                    listener.onScrollingStarted(this);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                mDragOffset += event.getY() - mLastY;
                mLastY = event.getY();
                int itemHeight = getItemHeight();
                // Past half a row, the item steps back and the offset drops by one row so the
                // drawing doesn't jump: offset 40 with 72 px rows becomes -32; the loops cover
                // moves spanning several rows.
                while (mDragOffset > itemHeight / 2f && mCurrentItem > 0) {
                    mDragOffset -= itemHeight;
                    setCurrentItem(mCurrentItem - 1);
                }
                while (mDragOffset < -itemHeight / 2f && mCurrentItem < mAdapter.getItemsCount() - 1) {
                    mDragOffset += itemHeight;
                    setCurrentItem(mCurrentItem + 1);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The offset drops to 0 at once, with no animation.
                mDragOffset = 0;
                invalidate();
                if (mScrolling) {
                    mScrolling = false;
                    for (OnWheelScrollListener listener : mScrollingListeners) {
                        listener.onScrollingFinished(this);
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
