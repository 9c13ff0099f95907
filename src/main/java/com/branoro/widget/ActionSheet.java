/*
 * Builds a dialog of buttons anchored to the bottom of the window from values stored in the
 * fragment arguments. Builder collects the titles, the outside-touch flag, the listener and the
 * FragmentManager. build() puts the titles and the flag in the arguments Bundle and assigns the
 * listener and FragmentManager straight to the new instance's fields, and show() uses that stored
 * manager. onCreateDialog reads the Bundle back and stacks one button per other title above a
 * cancel button. Button clicks set isCancel before dismissing, and onDismiss passes that flag on,
 * so the listener learns whether a dismissal came from an other button.
 */
package com.branoro.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A sheet of buttons that slides up from the bottom: one button per "other" title and a cancel
 * button under them. A tap on an other button reports its index, then the sheet closes.
 */
public class ActionSheet extends DialogFragment {

    private static final String ARG_CANCEL_TITLE = "cancel_title";
    private static final String ARG_OTHER_TITLES = "other_titles";
    private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";
    private static final String TAG = "actionSheet";

    public interface ActionSheetListener {

        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    /**
     * Set only by Builder.build() as plain fields, not through the arguments Bundle.
     */
    private ActionSheetListener mListener;
    private FragmentManager mFragmentManager;
    /**
     * Starts true, so any dismissal not started by an other button reports isCancel true; only an
     * other button's click sets it false.
     */
    private boolean isCancel = true;

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    /**
     * Relies on mFragmentManager, which only Builder.build() assigns; an instance made with new
     * ActionSheet() has none.
     */
    public void show() {
        show(mFragmentManager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Context context = getActivity();
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        // The same dp(10) value is also the gap above the cancel button; at a density of 2.0 it is
        // 20 px.
        int padding = dp(context, 10);
        panel.setPadding(padding, padding, padding, padding);
        panel.setBackgroundColor(Color.TRANSPARENT);

        // A Builder whose setOtherButtonTitles was never called stores null here, and the sheet
        // then holds the cancel button alone.
        String[] titles = args.getStringArray(ARG_OTHER_TITLES);
        if (titles != null) {
            for (int i = 0; i < titles.length; i++) {
                // Copied into a final local so each anonymous listener keeps its own position; the
                // changing loop variable cannot be captured.
                final int index = i;
                Button button = createButton(context, titles[i]);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Set before dismiss() because onDismiss reads the flag to tell the
                        // listener this was not a cancel; onOtherButtonClick then gets the
                        // position in the titles array, 0 for the first.
                        isCancel = false;
                        dismiss();
                        if (mListener != null) {
                            mListener.onOtherButtonClick(ActionSheet.this, index);
                        }
                    }
                });
                panel.addView(button);
            }
        }
        Button cancel = createButton(context, args.getString(ARG_CANCEL_TITLE));
        // The cast holds because createButton always sets LinearLayout.LayoutParams; the larger
        // margin replaces the 1 px gap and sets the cancel button apart from the others.
        LinearLayout.LayoutParams cancelParams = (LinearLayout.LayoutParams) cancel.getLayoutParams();
        cancelParams.topMargin = padding;
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel button has no click callback of its own; the listener hears of it
                // only through onDismiss with isCancel true.
                isCancel = true;
                dismiss();
            }
        });
        panel.addView(cancel);

        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        // With a transparent window and a transparent panel only the white buttons show; gravity
        // BOTTOM plus MATCH_PARENT width spreads the sheet along the window's bottom edge.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // False when the Builder flag was never set, because that boolean field defaults to false.
        dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE));
        return dialog;
    }

    /**
     * Makes a white button 48 dp tall at full width; its 1 px top margin leaves a thin transparent
     * line between stacked buttons.
     */
    private Button createButton(Context context, String title) {
        Button button = new Button(context);
        button.setText(title);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTextColor(Color.parseColor("#333333"));
        button.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 48));
        params.topMargin = 1;
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Converts dp to pixels and truncates the result: 48 dp at density 1.5 gives 72, and at 1.33
     * gives 63.84, cast to 63.
     */
    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Runs on every dismissal; super runs first, then the listener gets the flag left by the last
     * button click, or the default true.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDismiss(this, isCancel);
        }
    }

    /**
     * Each setter returns the Builder so calls chain; fields never set stay null or false.
     */
    public static class Builder {

        private final Context mContext;
        private final FragmentManager mFragmentManager;
        private String mCancelButtonTitle;
        private String[] mOtherButtonTitles;
        private boolean mCancelableOnTouchOutside;
        private ActionSheetListener mListener;

        public Builder(Context context, FragmentManager fragmentManager) {
            mContext = context;
            mFragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            mCancelButtonTitle = title;
            return this;
        }

        /**
         * Resolves the string resource at once through the Builder's Context.
         */
        public Builder setCancelButtonTitle(int strId) {
            return setCancelButtonTitle(mContext.getString(strId));
        }

        public Builder setOtherButtonTitles(String... titles) {
            mOtherButtonTitles = titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            mCancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            this.mListener = listener;
            return this;
        }

        /**
         * Each call makes a new ActionSheet with a new Bundle, so one Builder can build several
         * sheets.
         */
        public ActionSheet build() {
            Bundle args = new Bundle();
            args.putString(ARG_CANCEL_TITLE, mCancelButtonTitle);
            args.putStringArray(ARG_OTHER_TITLES, mOtherButtonTitles);
            args.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, mCancelableOnTouchOutside);
            ActionSheet actionSheet = new ActionSheet();
            actionSheet.setArguments(args);
            actionSheet.mListener = mListener;
            actionSheet.mFragmentManager = mFragmentManager;
            return actionSheet;
        }
    }
}
