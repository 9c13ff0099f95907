/*
 * Shows the item's description as centred, clickable text with its drawable on the left, refreshed
 * from the item's fields on each change.
 */
package com.branoro.cloud.widget;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * An action bar item showing its description as text.
 */
public class TextActionBarItem extends ActionBarItem {

    @Override
    protected View createItemView() {
        TextView text = new TextView(mContext);
        // 12 dp are turned into pixels for this screen's density and used as left and right
        // padding only.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                mContext.getResources().getDisplayMetrics());
        text.setPadding(padding, 0, padding, 0);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        text.setClickable(true);
        return text;
    }

    @Override
    protected void onItemChanged(View itemView) {
        TextView text = (TextView) itemView;
        text.setText(mContentDescription);
        text.setContentDescription(mContentDescription);
        // The drawable keeps its own size; a null drawable shows no icon.
        text.setCompoundDrawablesWithIntrinsicBounds(mDrawable, null, null, null);
    }
}
