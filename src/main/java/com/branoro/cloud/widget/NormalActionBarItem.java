package com.branoro.cloud.widget;

import android.view.View;
import android.widget.ImageButton;

import com.branoro.widget.LabeledImageButton;

/**
 * An action bar item showing its drawable, with its description as a word over it.
 */
public class NormalActionBarItem extends ActionBarItem {

    @Override
    protected View createItemView() {
        ImageButton button = new LabeledImageButton(mContext, null);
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
