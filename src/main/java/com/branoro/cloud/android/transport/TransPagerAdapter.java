/*
 * Serves a fixed list of prebuilt views as pages, one per position, with the position itself as
 * both item and id.
 */
package com.branoro.cloud.android.transport;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.branoro.cloud.widget.PagedAdapter;

import java.util.List;

public class TransPagerAdapter extends PagedAdapter {
    private List<View> mViews;

    public TransPagerAdapter(List<View> listViews, Context context) {
        mViews = listViews;
    }

    /**
     * A null list gives zero pages.
     */
    @Override
    public int getCount() {
        int count = 0;
        if (mViews != null) {
            count = mViews.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the stored view itself, ignoring convertView, and gives it match-parent layout
     * parameters when it has none so it fills the page.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = mViews.get(position);
        LayoutParams lp = v.getLayoutParams();
        if (lp == null) {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        v.setLayoutParams(lp);
        return v;
    }
}
