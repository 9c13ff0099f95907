/*
 * Builds its children eagerly from a ListAdapter. setAdapter moves the data observer from the old
 * adapter to the new one and then rebuilds, and the observer rebuilds on every change or
 * invalidation. Each rebuild removes all children and asks the adapter for a fresh view per item,
 * passing no view to reuse, so nothing is recycled. Enabled items get a click listener that
 * forwards the position and the adapter's id for it.
 */
package com.branoro.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A LinearLayout filled with one child per adapter item, for short lists inside scrolling
 * content; it is rebuilt whenever the adapter's data changes.
 */
public class LinearListView extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, long id);
    }

    private ListAdapter mAdapter;
    private OnItemClickListener mOnItemClickListener;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            setupChildren();
        }

        @Override
        public void onInvalidated() {
            setupChildren();
        }
    };

    public LinearListView(Context context) {
        super(context);
    }

    public LinearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(ListAdapter adapter) {
        // Unregistering the old adapter first keeps it from rebuilding this layout after it has
        // been replaced.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        setupChildren();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    private void setupChildren() {
        removeAllViews();
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View child = mAdapter.getView(i, null, this);
            final int position = i;
            // Items the adapter marks disabled get no listener here, so tapping them reports no
            // item click.
            if (mAdapter.isEnabled(i)) {
                child.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is read when the tap happens, so one set after the rebuild
                        // still receives clicks.
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(LinearListView.this, v, position,
                                    mAdapter.getItemId(position));
                        }
                    }
                });
            }
            addView(child);
        }
    }
}
