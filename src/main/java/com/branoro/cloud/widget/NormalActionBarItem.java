package com.branoro.cloud.widget;

import android.view.View;
import android.widget.ImageButton;

/**
 * An action bar item showing its drawable.
 */
public class NormalActionBarItem extends ActionBarItem {

    @Override
    protected View createItemView() {
        ImageButton button = new ImageButton(mContext);
        button.setBackgroundColor(0);
        return button;
    }

    @Override
    protected void onItemChanged(View itemView) {
        ImageButton button = (ImageButton) itemView;
        button.setImageDrawable(mDrawable);
        button.setContentDescription(mContentDescription);
    }
}
