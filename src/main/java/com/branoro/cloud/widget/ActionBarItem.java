package com.branoro.cloud.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One button of the {@link ActionBar}. Made with {@link ActionBar#newActionBarItem(Class)},
 * shown once added to the bar.
 */
public abstract class ActionBarItem {

    protected Context mContext;
    protected ActionBar mActionBar;
    protected Drawable mDrawable;
    protected CharSequence mContentDescription;
    private View mItemView;
    private int mItemId;

    void setActionBar(ActionBar actionBar) {
        mActionBar = actionBar;
        mContext = actionBar.getContext();
    }

    void setItemId(int itemId) {
        mItemId = itemId;
    }

    public int getItemId() {
        return mItemId;
    }

    public ActionBarItem setDrawable(int drawableId) {
        return setDrawable(mContext.getResources().getDrawable(drawableId));
    }

    public ActionBarItem setDrawable(Drawable drawable) {
        mDrawable = drawable;
        if (mItemView != null) {
            onItemChanged(mItemView);
        }
        return this;
    }

    public ActionBarItem setContentDescription(int contentDescriptionId) {
        return setContentDescription(mContext.getString(contentDescriptionId));
    }

    public ActionBarItem setContentDescription(CharSequence contentDescription) {
        mContentDescription = contentDescription;
        if (mItemView != null) {
            onItemChanged(mItemView);
        }
        return this;
    }

    public CharSequence getContentDescription() {
        return mContentDescription;
    }

    /**
     * @return the item's view, made on first use
     */
    public View getItemView() {
        if (mItemView == null) {
            mItemView = createItemView();
            onItemChanged(mItemView);
        }
        return mItemView;
    }

    /** Makes the view that shows the item. */
    protected abstract View createItemView();

    /** Shows the item's current drawable and description on its view. */
    protected abstract void onItemChanged(View itemView);
}
