/*
 * Keeps one RadioButton checked among buttons nested in any child layouts by hooking each one with
 * a shared listener when it is added or when inflation finishes. When a hooked button becomes
 * checked, the listener unchecks the previously recorded button, records the new id and reports
 * it. The protection flag is raised around those unchecks so that the listener ignores the events
 * they cause.
 */
package com.branoro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A radio group whose RadioButtons may sit at any depth inside its child layouts (a tab bar whose
 * buttons carry badges beside them). Checking one unchecks the others and reports its id.
 */
public class NestRadioGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(NestRadioGroup group, int checkedId);
    }

    private int mCheckedId = View.NO_ID;
    private boolean mProtectFromCheckedChange = false;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    private final CompoundButton.OnCheckedChangeListener mChildOnCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mProtectFromCheckedChange) {
                        return;
                    }
                    // Unchecks are ignored: the group reacts only to the button that became
                    // checked, and unchecking the old one is its own job.
                    if (!isChecked) {
                        return;
                    }
                    setCheckedId(buttonView.getId());
                }
            };

    public NestRadioGroup(Context context) {
        super(context);
    }

    public NestRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        attach(child);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflated children are walked once more; attaching a button again sets the same listener
        // and the same recorded id.
        for (int i = 0; i < getChildCount(); i++) {
            attach(getChildAt(i));
        }
    }

    /**
     * Hooks every RadioButton found under the view; a button that is checked already becomes the
     * group's choice.
     */
    private void attach(View view) {
        if (view instanceof RadioButton) {
            RadioButton button = (RadioButton) view;
            // A button without an id gets a generated one, since the group tracks and finds its
            // choice by id alone.
            if (button.getId() == View.NO_ID) {
                button.setId(View.generateViewId());
            }
            button.setOnCheckedChangeListener(mChildOnCheckedChangeListener);
            // A button already checked in the layout becomes the choice quietly: the earlier
            // choice is unchecked under protection and the group's listener is not called.
            if (button.isChecked()) {
                mProtectFromCheckedChange = true;
                if (mCheckedId != View.NO_ID && mCheckedId != button.getId()) {
                    setCheckedStateForView(mCheckedId, false);
                }
                mProtectFromCheckedChange = false;
                mCheckedId = button.getId();
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                attach(group.getChildAt(i));
            }
        }
    }

    private void setCheckedId(int id) {
        // Re-checking the current button skips the uncheck but still reports the id to the
        // listener.
        if (mCheckedId != View.NO_ID && mCheckedId != id) {
            mProtectFromCheckedChange = true;
            setCheckedStateForView(mCheckedId, false);
            mProtectFromCheckedChange = false;
        }
        mCheckedId = id;
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, mCheckedId);
        }
    }

    private void setCheckedStateForView(int viewId, boolean checked) {
        // findViewById searches the whole subtree, so the old button is found however deep it
        // sits.
        View checkedView = findViewById(viewId);
        if (checkedView instanceof RadioButton) {
            ((RadioButton) checkedView).setChecked(checked);
        }
    }
}
