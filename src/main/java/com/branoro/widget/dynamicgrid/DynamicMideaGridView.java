/*
 * Records the touch point on every down and move so startDrag can place the lifted copy under the
 * finger. startDrag paints the visible cell into a bitmap and hides the cell. Moves then shift the
 * bitmap by the grip offset, and moveMobileItem asks the adapter to reorder. layoutChildren keeps
 * the dragged cell hidden across relayouts, and endDrag shows every cell again. Edit mode is
 * tracked apart from dragging and ends only through stopEditMode.
 */
package com.branoro.widget.dynamicgrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A grid whose items can be rearranged by dragging. startEditMode(position) lifts the item at
 * position (usually from a long press); the lifted copy follows the finger, and each time it
 * passes over another cell the adapter (a DynamicGridAdapterInterface) moves the item there.
 * Lifting the finger drops it. Like the other Midea lists it takes the full height of its rows,
 * for use inside a scroll view.
 */
public class DynamicMideaGridView extends GridView {

    public interface OnEditModeChangeListener {
        void onEditModeChanged(boolean inEditMode);
    }

    public interface OnDropListener {
        void onActionDrop();
    }

    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    private OnEditModeChangeListener mEditModeChangeListener;
    private OnDropListener mDropListener;
    private OnDragListener mDragListener;
    private boolean mIsEditMode = false;
    private boolean mWobbleInEditMode = true;

    private boolean mDragging = false;
    private int mMobilePosition = INVALID_POSITION;
    private Bitmap mHoverBitmap;
    private int mHoverLeft;
    private int mHoverTop;
    private int mTouchOffsetX;
    private int mTouchOffsetY;
    /**
     * -1 means no touch has been seen yet; startDrag lifts nothing until a real touch point
     * exists.
     */
    private int mLastX = -1;
    private int mLastY = -1;

    public DynamicMideaGridView(Context context) {
        super(context);
    }

    public DynamicMideaGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicMideaGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnEditModeChangeListener(OnEditModeChangeListener listener) {
        this.mEditModeChangeListener = listener;
    }

    public void setOnDropListener(OnDropListener listener) {
        this.mDropListener = listener;
    }

    public void setOnDragListener(OnDragListener listener) {
        this.mDragListener = listener;
    }

    /**
     * Whether the cells wobble while in edit mode; the callers turn it off, so cells keep still.
     */
    public void setWobbleInEditMode(boolean wobbleInEditMode) {
        this.mWobbleInEditMode = wobbleInEditMode;
    }

    public boolean isEditMode() {
        return mIsEditMode;
    }

    public void startEditMode(int position) {
        ViewParent parent = getParent();
        if (parent != null) {
            // Stops an enclosing scroll view from taking over the gesture while items are being
            // dragged.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        if (!mIsEditMode) {
            mIsEditMode = true;
            if (mEditModeChangeListener != null) {
                mEditModeChangeListener.onEditModeChanged(true);
            }
        }
        if (position != INVALID_POSITION) {
            startDrag(position);
        }
    }

    public void stopEditMode() {
        mIsEditMode = false;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
        if (mEditModeChangeListener != null) {
            mEditModeChangeListener.onEditModeChanged(false);
        }
    }

    private void startDrag(int position) {
        View view = getViewForPosition(position);
        // Only a cell on screen can be lifted; a position scrolled out of view, or a call before
        // any touch, leaves edit mode on without a drag.
        if (view == null || mLastX < 0) {
            return;
        }
        // Sizes of at least one pixel keep createBitmap from rejecting a cell that has not been
        // laid out.
        mHoverBitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(mHoverBitmap));
        mHoverLeft = view.getLeft();
        mHoverTop = view.getTop();
        // Example: a touch at (150, 320) on a cell at (100, 300) gives a grip offset of (50, 20),
        // which stays under the finger as the copy moves.
        mTouchOffsetX = mLastX - mHoverLeft;
        mTouchOffsetY = mLastY - mHoverTop;
        view.setVisibility(View.INVISIBLE);
        mMobilePosition = position;
        mDragging = true;
        if (mDragListener != null) {
            mDragListener.onDragStarted(position);
        }
        invalidate();
    }

    private View getViewForPosition(int position) {
        // Children cover only the visible range: position 12 with first visible position 8 is
        // child 4.
        int index = position - getFirstVisiblePosition();
        if (index < 0 || index >= getChildCount()) {
            return null;
        }
        return getChildAt(index);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = (int) event.getX();
                mLastY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                mLastX = (int) event.getX();
                mLastY = (int) event.getY();
                if (mDragging) {
                    mHoverLeft = mLastX - mTouchOffsetX;
                    mHoverTop = mLastY - mTouchOffsetY;
                    moveMobileItem();
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    endDrag();
                    // The up event is consumed, so the grid does not treat the drop as a click on
                    // the cell beneath it.
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Moves the dragged item to the cell under the centre of its lifted copy.
     */
    private void moveMobileItem() {
        int centerX = mHoverLeft + mHoverBitmap.getWidth() / 2;
        int centerY = mHoverTop + mHoverBitmap.getHeight() / 2;
        // The centre decides the target, so the copy must cover half of another cell before the
        // item moves; pointToPosition gives INVALID_POSITION where no cell lies.
        int target = pointToPosition(centerX, centerY);
        ListAdapter adapter = getAdapter();
        if (target == INVALID_POSITION || target == mMobilePosition
                || !(adapter instanceof DynamicGridAdapterInterface)) {
            return;
        }
        int oldPosition = mMobilePosition;
        ((DynamicGridAdapterInterface) adapter).reorderItems(oldPosition, target);
        // Later moves compare against and reorder from the new position; when the adapter reports
        // the change, the relayout hides the cell that now holds the item.
        mMobilePosition = target;
        if (mDragListener != null) {
            mDragListener.onDragPositionsChanged(oldPosition, target);
        }
    }

    private void endDrag() {
        mDragging = false;
        mHoverBitmap = null;
        mMobilePosition = INVALID_POSITION;
        for (int i = 0; i < getChildCount(); i++) {
            // Every visible child is shown again, since the hidden cell may by now be any of them.
            getChildAt(i).setVisibility(View.VISIBLE);
        }
        invalidate();
        if (mDropListener != null) {
            mDropListener.onActionDrop();
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // After a move the grid is laid out anew; the cell now holding the dragged item stays
        // hidden under its lifted copy.
        for (int i = 0; i < getChildCount(); i++) {
            boolean mobile = mDragging && getFirstVisiblePosition() + i == mMobilePosition;
            getChildAt(i).setVisibility(mobile ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children, so the lifted copy appears above every cell.
        if (mDragging && mHoverBitmap != null) {
            canvas.drawBitmap(mHoverBitmap, mHoverLeft, mHoverTop, null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST height of Integer.MAX_VALUE >> 2 lets the grid measure every row at full
        // height; the shift keeps the size clear of the two bits a MeasureSpec uses for its mode.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
