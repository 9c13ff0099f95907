package com.branoro.adapter;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * MdBaseAdapter's data methods on a swipe adapter, whose rows slide open to show their actions.
 * The data methods only change the list; callers call notifyDataSetChanged themselves.
 */
public abstract class MdBaseSwipeAdapter<T> extends BaseSwipeAdapter {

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

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
