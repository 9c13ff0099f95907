/*
 * Builds its whole layout in code: a box with rounded corners holds a ViewSwitcher with two 120 dp
 * pages, a centred spinner and a column with a 56 dp ConfirmView above a white text line. The
 * dialog itself does not switch pages or fill in the text; callers reach the switcher, the
 * ConfirmView and the text view through the getters.
 */
package com.branoro.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

/**
 * The loading dialog of the screens: child 0 of its switcher is a spinner; child 1 holds the
 * ConfirmView and a text line, shown once a submit succeeded or failed.
 */
public class SimpleConfirmDialog extends Dialog {

    private final ViewSwitcher mViewSwitcher;
    private final ConfirmView mConfirmView;
    private final TextView mTextView;

    public SimpleConfirmDialog(Activity activity) {
        super(activity);
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int box = dp(activity, 120);

        mViewSwitcher = new ViewSwitcher(activity);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#cc000000"));
        background.setCornerRadius(dp(activity, 8));
        mViewSwitcher.setBackgroundDrawable(background);

        LinearLayout loading = new LinearLayout(activity);
        loading.setGravity(Gravity.CENTER);
        loading.addView(new ProgressBar(activity));
        // The first page added is index 0, which the switcher shows at first, so the spinner is
        // visible when the dialog opens.
        mViewSwitcher.addView(loading, new ViewGroup.LayoutParams(box, box));

        LinearLayout result = new LinearLayout(activity);
        result.setOrientation(LinearLayout.VERTICAL);
        result.setGravity(Gravity.CENTER);
        mConfirmView = new ConfirmView(activity);
        result.addView(mConfirmView, new LinearLayout.LayoutParams(dp(activity, 56), dp(activity, 56)));
        mTextView = new TextView(activity);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setPadding(0, dp(activity, 8), 0, 0);
        result.addView(mTextView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mViewSwitcher.addView(result, new ViewGroup.LayoutParams(box, box));

        setContentView(mViewSwitcher);
        // The transparent window background keeps the default dialog frame from showing around the
        // rounded box.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private static int dp(Activity activity, int value) {
        // Converts dp to pixels and truncates: 120 dp at density 1.5 gives 180.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }

    public ViewSwitcher getmViewSwitcher() {
        return mViewSwitcher;
    }

    public ConfirmView getmConfirmView() {
        return mConfirmView;
    }

    public TextView getmTextView() {
        return mTextView;
    }
}
