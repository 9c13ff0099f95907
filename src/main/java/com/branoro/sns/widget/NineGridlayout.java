/*
 * Lays out up to nine picture views in a grid of square cells. setImagesData reuses, adds or
 * removes ImageView children to match the list and loads each picture through applicationBean; it
 * uses two columns for exactly four pictures and three otherwise. onMeasure and onLayout share
 * cellSize, so the cell side is always a third of the inner width less two gaps, whatever the
 * column count. A tap reports the child's index to the listener set with
 * setOnChildImageClickListener.
 */
package com.branoro.sns.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.connect.R;

import java.util.List;

/**
 * The pictures of a coworker post laid out in square cells, three to a row (four pictures as
 * two rows of two), nine at most. A tap on a picture reports its index.
 */
public class NineGridlayout extends ViewGroup {

    public interface OnChildImageClickListener {
        void onClickChild(int index);
    }

    private static final int MAX_COUNT = 9;

    private int gap;
    private int columns = 3;
    private OnChildImageClickListener mOnChildImageClickListener;

    public NineGridlayout(Context context) {
        super(context);
        init();
    }

    public NineGridlayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The gap is 4 dp in pixels: a density of 2.0 gives 8 px.
        gap = (int) (4 * getResources().getDisplayMetrics().density);
    }

    public void setOnChildImageClickListener(OnChildImageClickListener listener) {
        this.mOnChildImageClickListener = listener;
    }

    public void setImagesData(List<String> pictures, ConnectApplicationBean applicationBean) {
        // Pictures past the ninth are ignored, and a null or empty list removes every child.
        int count = pictures == null ? 0 : Math.min(pictures.size(), MAX_COUNT);
        columns = count == 4 ? 2 : 3;
        // Surplus children are dropped from the end only, so the children that remain keep
        // positions equal to their click indexes.
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        for (int i = 0; i < count; i++) {
            ImageView imageView;
            if (i < getChildCount()) {
                imageView = (ImageView) getChildAt(i);
            } else {
                imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The index is fixed when the view is created. It stays correct because removals
                // only ever take the last children.
                final int index = i;
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnChildImageClickListener != null) {
                            mOnChildImageClickListener.onClickChild(index);
                        }
                    }
                });
                addView(imageView);
            }
            applicationBean.loadUrlImage(imageView, pictures.get(i), R.drawable.chat_image_downloading);
        }
        requestLayout();
    }

    /**
     * Cells are a third of the width (less the gaps), also with two columns, so a 2 x 2 grid keeps
     * the cell size of the 3 x 3 one.
     */
    private int cellSize(int width) {
        return (width - gap * 2) / 3;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int cell = cellSize(width);
        int count = getChildCount();
        // Rows round up: 5 pictures in 3 columns give 2 rows, and 4 pictures in 2 columns also
        // give 2.
        int rows = count == 0 ? 0 : (count + columns - 1) / columns;
        int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(cellSpec, cellSpec);
        }
        // Example: an inner width of 300 px with an 8 px gap gives a cell of (300 - 16) / 3 = 94
        // px, so two rows need 2 * 94 + 8 = 196 px plus vertical padding.
        int height = rows == 0 ? 0 : rows * cell + (rows - 1) * gap;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The cell side is recomputed from the given bounds, which matches onMeasure when the
        // laid-out width equals the measured one.
        int cell = cellSize(r - l - getPaddingLeft() - getPaddingRight());
        for (int i = 0; i < getChildCount(); i++) {
            int row = i / columns;
            int column = i % columns;
            int left = getPaddingLeft() + column * (cell + gap);
            int top = getPaddingTop() + row * (cell + gap);
            getChildAt(i).layout(left, top, left + cell, top + cell);
        }
    }
}
