/*
 * Keeps one checked flag, pushes each change down to the Checkable views inside it, and adds
 * state_checked to its own drawable state so a state-list background can react. setChecked is the
 * only path that changes the flag, and toggle goes through it.
 */
package com.branoro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A LinearLayout that can be checked: the checked state shows through its background's
 * state_checked and is passed on to the Checkable views inside it.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean mChecked;

    public CheckableLinearLayout(Context context) {
        super(context);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        // Does nothing when the value is unchanged, so children are not reset and the drawable
        // state is not rebuilt.
        if (mChecked != checked) {
            mChecked = checked;
            setChildrenChecked(this, checked);
            refreshDrawableState();
        }
    }

    /**
     * Recurses into plain ViewGroups but stops at a Checkable child, which then handles its own
     * descendants.
     */
    private void setChildrenChecked(ViewGroup group, boolean checked) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(checked);
            } else if (child instanceof ViewGroup) {
                setChildrenChecked((ViewGroup) child, checked);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so mergeDrawableStates has room for state_checked; the
        // refreshDrawableState call in setChecked is what triggers this rebuild.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
