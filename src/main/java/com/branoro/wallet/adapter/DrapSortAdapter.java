/*
 * Extends ArrayAdapter so a caller-supplied Filter decides whether each row's drag handle is
 * shown. getView builds the row through ArrayAdapter, then sets the R.id.drag_handle child to
 * VISIBLE or GONE based on Filter.apply(). With no filter set, the handle is left as it was, which
 * for a recycled row is its last visibility. Once a filter is set, every row layout must contain
 * drag_handle.
 */
package com.branoro.wallet.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.branoro.connect.R;

import java.util.List;

/**
 * 加了一个Filter过滤器，用于显示或隐藏拖拽把手的功能
 */
public class DrapSortAdapter<T> extends ArrayAdapter<T> {

    public DrapSortAdapter(Context context, int resource) {
        super(context, resource);
    }

    public DrapSortAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public DrapSortAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    public DrapSortAdapter(Context context, int resource, int textViewResourceId,
                    List<T> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    /**
     * Null until setFilter is called; while it is null, getView does not touch the handle.
     */
    private Filter filter;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // apply() is called once for each row bind, so one filter result applies to all rows drawn
        // at that moment.
        if (filter != null) {
            if (filter.apply()) {
                view.findViewById(R.id.drag_handle).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.drag_handle).setVisibility(View.GONE);
            }
        }
        return view;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    /**
     * Takes no row argument, so it can only switch the handles of all rows together.
     */
    public interface Filter{
        boolean apply();
    }
}
