package com.branoro.cloud.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branoro.connect.R;
import com.branoro.widget.LabeledImageButton;

import java.util.ArrayList;

/**
 * The title bar of the cloud screens: a left button (back, or the app's logo), the title, then
 * the screen's own items in the order they were added, so the last child is the last item.
 */
public class ActionBar extends LinearLayout {

    /** The kinds of bar: with a back button, bare, with the logo, or left to the screen. */
    public enum Type {
        Back, Empty, Logo, UserDefin
    }

    public interface OnActionBarListener {
        /**
         * @param itemId the id the item was added with; -1 for the left button
         */
        void onActionBarItemClicked(int itemId);
    }

    private static final int LEFT_ITEM_ID = -1;

    private final ImageButton mLeftButton;
    private final TextView mTitleView;
    private final ArrayList<ActionBarItem> mItems = new ArrayList<ActionBarItem>();
    private OnActionBarListener mListener;
    private Type mType = Type.Back;

    public ActionBar(Context context) {
        this(context, null);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        int height = getResources().getDimensionPixelSize(R.dimen.gd_action_bar_height);
        mLeftButton = new LabeledImageButton(context, null);
        mLeftButton.setBackgroundColor(0);
        mLeftButton.setImageResource(R.drawable.cloud_gd_action_bar_back);
        mLeftButton.setContentDescription(context.getString(R.string.mc_common_title_back));
        mLeftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onActionBarItemClicked(LEFT_ITEM_ID);
                }
            }
        });
        addView(mLeftButton, new LayoutParams(height, LayoutParams.MATCH_PARENT));

        mTitleView = new TextView(context);
        mTitleView.setId(R.id.gd_action_bar_title);
        mTitleView.setSingleLine(true);
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTitleView.setGravity(Gravity.CENTER_VERTICAL);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        addView(mTitleView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    public void setType(Type type) {
        mType = type == null ? Type.Back : type;
        switch (mType) {
            case Back:
                mLeftButton.setImageResource(R.drawable.cloud_gd_action_bar_back);
                mLeftButton.setContentDescription(getContext().getString(R.string.mc_common_title_back));
                mLeftButton.setVisibility(VISIBLE);
                mLeftButton.setEnabled(true);
                break;
            case Logo:
                mLeftButton.setImageDrawable(getContext().getApplicationInfo().loadIcon(getContext().getPackageManager()));
                mLeftButton.setContentDescription(null);
                mLeftButton.setVisibility(VISIBLE);
                mLeftButton.setEnabled(false);
                break;
            case Empty:
            case UserDefin:
                mLeftButton.setVisibility(GONE);
                break;
        }
    }

    public void setOnActionBarListener(OnActionBarListener listener) {
        mListener = listener;
    }

    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
    }

    /**
     * Puts the layout in the middle of the bar, in place of the title.
     */
    public void setCenterLayout(int layoutId) {
        View center = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        int index = indexOfChild(mTitleView);
        mTitleView.setVisibility(GONE);
        addView(center, index + 1, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    public void setLeftIcon(Drawable icon) {
        mLeftButton.setImageDrawable(icon);
    }

    public void setLeftActionBarVisiable(int visibility) {
        mLeftButton.setVisibility(visibility);
    }

    /**
     * @return a new item of that kind for this bar, not added yet
     */
    public <T extends ActionBarItem> T newActionBarItem(Class<T> itemClass) {
        try {
            T item = itemClass.newInstance();
            item.setActionBar(this);
            return item;
        } catch (Exception e) {
            throw new IllegalArgumentException(itemClass.getName() + " can't be made", e);
        }
    }

    /**
     * Adds the item at the end, with its position among the items as its id, or the next id
     * after it that no item uses.
     */
    public ActionBarItem addItem(ActionBarItem item) {
        int itemId = mItems.size();
        while (getItem(itemId) != null) {
            itemId++;
        }
        return addItem(item, itemId);
    }

    /**
     * Adds the item at the end; clicks on it report itemId.
     */
    public ActionBarItem addItem(ActionBarItem item, final int itemId) {
        item.setActionBar(this);
        item.setItemId(itemId);
        View view = item.getItemView();
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onActionBarItemClicked(itemId);
                }
            }
        });
        mItems.add(item);
        int size = getResources().getDimensionPixelSize(R.dimen.gd_action_bar_height);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        view.setMinimumWidth(size);
        return item;
    }

    /**
     * @return the item added with that id, or null
     */
    public ActionBarItem getItem(int itemId) {
        for (ActionBarItem item : mItems) {
            if (item.getItemId() == itemId) {
                return item;
            }
        }
        return null;
    }

    public void removeItem(ActionBarItem item) {
        if (mItems.remove(item)) {
            removeView(item.getItemView());
        }
    }
}
