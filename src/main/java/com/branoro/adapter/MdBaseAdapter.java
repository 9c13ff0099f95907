package com.branoro.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * List adapter over an in-memory list of items. The data methods only change the list; callers
 * call notifyDataSetChanged themselves.
 */
public abstract class MdBaseAdapter<T> extends BaseAdapter {

    protected List<T> mDatas = new ArrayList<T>();

    public List<T> getDatas() {
        return mDatas;
    }

    /**
     * Replaces the items; null leaves the list empty.
     */
    public void setData(Collection<T> datas) {
        mDatas.clear();
        if (datas != null) {
            mDatas.addAll(datas);
        }
    }

    public void addData(Collection<T> datas) {
        if (datas != null) {
            mDatas.addAll(datas);
        }
    }

    public void setData(T[] datas) {
        setData(datas == null ? null : Arrays.asList(datas));
    }

    public void addData(T[] datas) {
        if (datas != null) {
            mDatas.addAll(Arrays.asList(datas));
        }
    }

    public void addData(T data) {
        mDatas.add(data);
    }

    public void addData(int index, T data) {
        mDatas.add(index, data);
    }

    public void removeData(T data) {
        mDatas.remove(data);
    }

    public void removeData(int index) {
        mDatas.remove(index);
    }

    public void clearData() {
        mDatas.clear();
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    /**
     * @return null for a position the data no longer holds (screens clear it on a background thread
     *         before the list hears of it; their getView checks for null)
     */
    @Override
    public T getItem(int position) {
        return position < mDatas.size() ? mDatas.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
