/*
 * Binds a caller-supplied list of items to rows inflated from one layout resource, and subclasses
 * supply only convert. The list is kept by reference, not copied, so changes the caller makes to
 * it appear after notifyDataSetChanged.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter for rows of one layout: each row is inflated once and handed to convert with its item;
 * ViewHolder caches the row's child views.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected List<T> mDatas;
    protected LayoutInflater mInflater;
    private final int mItemLayoutId;

    public CommonAdapter(Context context, List<T> datas, int itemLayoutId) {
        this.mContext = context;
        this.mDatas = datas;
        this.mInflater = LayoutInflater.from(context);
        this.mItemLayoutId = itemLayoutId;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows and getItem is not
        // reached for it.
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating against parent without attaching gives the row the layout parameters its
            // parent expects. A reused row still shows its previous item, so convert must set
            // every view it uses.
            convertView = mInflater.inflate(mItemLayoutId, parent, false);
        }
        convert(convertView, getItem(position), position);
        return convertView;
    }

    public abstract void convert(View helper, T item, int position);
}
