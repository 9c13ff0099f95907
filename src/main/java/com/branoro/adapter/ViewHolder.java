package com.branoro.adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * Finds a row's child views once and keeps them in the row's tag for the next bind.
 */
public class ViewHolder {

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View view, int id) {
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<View>();
            view.setTag(viewHolder);
        }
        View childView = viewHolder.get(id);
        if (childView == null) {
            childView = view.findViewById(id);
            viewHolder.put(id, childView);
        }
        return (T) childView;
    }

    public static void setText(View view, int id, CharSequence text) {
        TextView textView = get(view, id);
        textView.setText(text);
    }
}
