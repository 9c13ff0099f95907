package com.branoro.cloud.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup of quick actions shown next to the view it was opened from. Subclasses lay out the
 * actions ({@link #populateQuickActions(List)}) and decide where the popup goes
 * ({@link #onMeasureAndLayout(Rect, View)}, which calls {@link #setWidgetSpecs(int, int, boolean)}).
 *
 * @param <T> the kind of action shown
 */
public abstract class QuickActionWidget<T> extends PopupWindow {

    public interface OnQuickActionClickListener<T> {
        void onQuickActionClicked(QuickActionWidget<T> widget, int position, T action);
    }

    private final Context mContext;
    private final ArrayList<T> mQuickActions = new ArrayList<T>();
    private boolean mIsDirty;
    private boolean mDismissOnClick = true;
    private OnQuickActionClickListener<T> mOnQuickActionClickListener;
    private int mScreenWidth;
    private int mScreenHeight;
    private int mPopupY;

    /** The view the popup was last opened from. */
    protected View mLocationView;

    public QuickActionWidget(Context context) {
        super(context);
        mContext = context;
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContentView(int layoutId) {
        setContentView(LayoutInflater.from(mContext).inflate(layoutId, null));
    }

    protected int getScreenWidth() {
        return mScreenWidth;
    }

    protected int getScreenHeight() {
        return mScreenHeight;
    }

    /**
     * @return how far the popup overlaps its anchor; this popup draws no arrow, so 0
     */
    protected int getArrowOffsetY() {
        return 0;
    }

    /**
     * Where {@link #show(View)} puts the popup: its width and its top on the screen (isOnTop
     * tells whether that is above the anchor; with no arrow drawn, nothing else depends on it).
     */
    protected void setWidgetSpecs(int width, int popupY, boolean isOnTop) {
        setWidth(width);
        mPopupY = popupY;
    }

    public boolean getDismissOnClick() {
        return mDismissOnClick;
    }

    public void setOnQuickActionClickListener(OnQuickActionClickListener<T> listener) {
        mOnQuickActionClickListener = listener;
    }

    public OnQuickActionClickListener<T> getOnQuickActionClickListener() {
        return mOnQuickActionClickListener;
    }

    public void addQuickAction(T action) {
        if (action != null) {
            mQuickActions.add(action);
            mIsDirty = true;
        }
    }

    /**
     * Opens the popup by the anchor view.
     */
    public void show(View anchor) {
        mLocationView = anchor;
        View contentView = getContentView();
        if (contentView == null) {
            throw new IllegalStateException("No content view: call setContentView first");
        }
        if (mIsDirty) {
            populateQuickActions(mQuickActions);
            mIsDirty = false;
        }
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        Rect anchorRect = new Rect(loc[0], loc[1], loc[0] + anchor.getWidth(), loc[1] + anchor.getHeight());
        onMeasureAndLayout(anchorRect, contentView);
        int width = getWidth() > 0 ? getWidth() : contentView.getMeasuredWidth();
        int x = Math.max(0, Math.min(anchorRect.right, mScreenWidth) - width);
        showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x, mPopupY);
    }

    /** Puts the actions into the content view. */
    protected abstract void populateQuickActions(List<T> quickActions);

    /** Measures the content and calls {@link #setWidgetSpecs(int, int, boolean)}. */
    protected abstract void onMeasureAndLayout(Rect anchorRect, View contentView);
}
