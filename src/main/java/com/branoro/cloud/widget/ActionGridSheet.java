/*
 * Shows a choice sheet as a fragment with no view of its own. When the fragment creates its view,
 * it adds a dimmed full-window overlay to the activity's decor view. The overlay holds a bottom
 * panel with a three-column grid of icon-and-title choices and an optional cancel button. The
 * Builder supplies titles, icons, cancel text, listener and the outside-touch rule. show and
 * dismiss add and remove the fragment, and tearing down its view removes the overlay and tells the
 * listener whether the sheet was cancelled.
 */
package com.branoro.cloud.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A sheet that rises from the bottom of the screen with a grid of choices (icon and title) and a
 * cancel button, over a dimmed screen.
 */
public class ActionGridSheet extends Fragment {

    private static final String TAG = "ActionGridSheet";
    /**
     * Grid columns; also the divisor for the row count that sets the grid's height.
     */
    private static final int COLUMNS = 3;

    public interface ActionSheetListener {
        /**
         * @param isCancel true when the sheet closed without a choice
         */
        void onDismiss(ActionGridSheet actionSheet, boolean isCancel);

        /**
         * @param index the position of the choice, from 0
         */
        void onOtherButtonClick(ActionGridSheet actionSheet, int index);
    }

    private FragmentManager mFragmentManager;
    private String mCancelTitle;
    private String[] mTitles = new String[0];
    private List<Integer> mDrawables = new ArrayList<Integer>();
    private boolean mCancelableOnTouchOutside;
    private ActionSheetListener mListener;
    private View mOverlay;
    private ViewGroup mDecor;
    /**
     * True while the sheet is not shown; show and dismiss check it so repeated calls add or remove
     * the fragment only once.
     */
    private boolean mDismissed = true;
    /**
     * Reported to onDismiss as isCancel; only a grid choice sets it false, so closing by the
     * cancel button, an outside touch or a call to dismiss counts as cancelled.
     */
    private boolean mCancelled = true;

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    public void show() {
        if (!mDismissed) {
            return;
        }
        mDismissed = false;
        // A new showing starts as cancelled again, whatever the last one ended with.
        mCancelled = true;
        // The commit runs later on the main thread, and allowing state loss lets it go through
        // even after the activity saved its state.
        mFragmentManager.beginTransaction().add(this, TAG).commitAllowingStateLoss();
    }

    public void dismiss() {
        if (mDismissed) {
            return;
        }
        mDismissed = true;
        mFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The overlay goes into the decor view rather than the fragment's container, so it lies
        // over the whole window.
        mDecor = (ViewGroup) getActivity().getWindow().getDecorView();
        mOverlay = createOverlay(getActivity());
        mDecor.addView(mOverlay);
        // The base call gives the fragment no view of its own; the overlay is all that shows.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Taking the overlay off here ties its life to the fragment's view, whether the sheet was
        // dismissed or the activity is being torn down.
        if (mDecor != null && mOverlay != null) {
            mDecor.removeView(mOverlay);
        }
        mOverlay = null;
        if (mListener != null) {
            // Runs once the removal commits, so for a grid choice onOtherButtonClick has already
            // been called.
            mListener.onDismiss(this, mCancelled);
        }
        super.onDestroyView();
    }

    /**
     * Converts dp to whole pixels by the display's density, truncating; at density 2, dp(88) is
     * 176.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private View createOverlay(final Context context) {
        FrameLayout overlay = new FrameLayout(context);
        overlay.setBackgroundColor(0x88000000);
        // Clickable so touches on the dim area do not reach the screen below; a tap closes the
        // sheet only when outside touch is allowed.
        overlay.setClickable(true);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCancelableOnTouchOutside) {
                    dismiss();
                }
            }
        });

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        // Clickable so taps on the panel's empty space stop here and do not reach the overlay's
        // closing listener.
        panel.setClickable(true);
        panel.setPadding(dp(8), dp(16), dp(8), dp(8));

        GridView grid = new GridView(context);
        grid.setNumColumns(COLUMNS);
        grid.setVerticalSpacing(dp(12));
        grid.setAdapter(new GridAdapter(context));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Cleared before dismiss so onDismiss later reports the choice rather than a
                // cancel.
                mCancelled = false;
                dismiss();
                if (mListener != null) {
                    mListener.onOtherButtonClick(ActionGridSheet.this, position);
                }
            }
        });
        // Rounds up: 7 titles in 3 columns give (7 + 2) / 3 = 3 rows, so the grid is fixed at 3 ×
        // 88 dp; with no titles it has no height.
        int rows = (mTitles.length + COLUMNS - 1) / COLUMNS;
        panel.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rows * dp(88)));

        // No cancel title means no button; the sheet can then close by a choice, an allowed
        // outside touch or a call to dismiss.
        if (mCancelTitle != null) {
            Button cancel = new Button(context);
            cancel.setText(mCancelTitle);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(8);
            panel.addView(cancel, lp);
        }

        overlay.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return overlay;
    }

    private class GridAdapter extends BaseAdapter {
        private final Context mContext;

        GridAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mTitles.length;
        }

        @Override
        public Object getItem(int position) {
            return mTitles[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is one made below, with the icon as child 0 and the title as child
            // 1.
            LinearLayout cell = (LinearLayout) convertView;
            if (cell == null) {
                cell = new LinearLayout(mContext);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                cell.addView(new ImageView(mContext), new LinearLayout.LayoutParams(dp(48), dp(48)));
                TextView title = new TextView(mContext);
                title.setGravity(Gravity.CENTER);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                cell.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            ImageView icon = (ImageView) cell.getChildAt(0);
            // Icons pair with titles by position; a title past the end of the icon list shows with
            // no icon.
            if (position < mDrawables.size()) {
                icon.setImageResource(mDrawables.get(position));
            } else {
                icon.setImageDrawable(null);
            }
            ((TextView) cell.getChildAt(1)).setText(mTitles[position]);
            return cell;
        }
    }

    public static class Builder {
        private final Context mContext;
        private final FragmentManager mFragmentManager;
        private String mCancelTitle;
        private String[] mTitles = new String[0];
        private List<Integer> mDrawables = new ArrayList<Integer>();
        private boolean mCancelableOnTouchOutside;
        private ActionSheetListener mListener;

        Builder(Context context, FragmentManager fragmentManager) {
            mContext = context;
            mFragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(int titleId) {
            mCancelTitle = mContext.getString(titleId);
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            mTitles = titles;
            return this;
        }

        /**
         * @param drawables the icons of the choices, as resource ids, in the order of the titles
         */
        public Builder setOtherButtonDrawables(List<Integer> drawables) {
            mDrawables = drawables;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            mCancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Each call makes a new sheet with the builder's current settings; the sheet is not shown
         * until show() is called.
         */
        public ActionGridSheet build() {
            ActionGridSheet sheet = new ActionGridSheet();
            sheet.mFragmentManager = mFragmentManager;
            sheet.mCancelTitle = mCancelTitle;
            sheet.mTitles = mTitles;
            sheet.mDrawables = mDrawables;
            sheet.mCancelableOnTouchOutside = mCancelableOnTouchOutside;
            sheet.mListener = mListener;
            return sheet;
        }
    }
}
