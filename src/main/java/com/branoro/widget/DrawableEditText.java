/*
 * Finds which compound drawable a finger lifted over and reports it in place of the normal
 * handling of that release. onTouchEvent acts only on ACTION_UP while a listener is set, and
 * getTouchedDrawable maps the touch point to a side. Sides are checked left, right, top, bottom in
 * that order, so a touch in a corner goes to a side drawable first.
 */
package com.branoro.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText whose compound drawables can be tapped. The listener gets the drawable's position
 * as getCompoundDrawables orders them: 0 left, 1 top, 2 right, 3 bottom.
 */
public class DrawableEditText extends EditText {

    public interface DrawableClickListener {
        void onClick(int position, Drawable drawable);
    }

    private DrawableClickListener mDrawableClickListener;

    public DrawableEditText(Context context) {
        super(context);
    }

    public DrawableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnCompoundDrawableClick(DrawableClickListener listener) {
        this.mDrawableClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDrawableClickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            // A hit consumes the release by returning true without calling super, so the EditText
            // does not process that ACTION_UP itself.
            int position = getTouchedDrawable((int) event.getX(), (int) event.getY());
            if (position >= 0) {
                mDrawableClickListener.onClick(position, getCompoundDrawables()[position]);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Hit zones are strips along each edge as deep as the padding plus the drawable's bounds, not
     * the drawable's own rectangle; -1 means no zone matched. Example: a left padding of 16 and a
     * left drawable 24 px wide make any x up to 40 count as the left drawable, at any height.
     */
    private int getTouchedDrawable(int x, int y) {
        Drawable[] drawables = getCompoundDrawables();
        int width = getWidth();
        int height = getHeight();
        Rect bounds;
        if (drawables[0] != null) {
            bounds = drawables[0].getBounds();
            if (x <= getPaddingLeft() + bounds.width()) {
                return 0;
            }
        }
        if (drawables[2] != null) {
            bounds = drawables[2].getBounds();
            // Measured from the right edge: a width of 300, right padding of 16 and a drawable 24
            // wide give x from 260 upward.
            if (x >= width - getPaddingRight() - bounds.width()) {
                return 2;
            }
        }
        if (drawables[1] != null) {
            bounds = drawables[1].getBounds();
            if (y <= getPaddingTop() + bounds.height()) {
                return 1;
            }
        }
        if (drawables[3] != null) {
            bounds = drawables[3].getBounds();
            if (y >= height - getPaddingBottom() - bounds.height()) {
                return 3;
            }
        }
        return -1;
    }
}
