/*
 * Stand-in for AndroidSwipeLayout (com.daimajia.swipe), which is not served on Maven Central.
 * Written from this app's adapters: subclasses give the SwipeLayout id of a row,
 * generateView(position, parent) and fillValues(position, view). At most one row is open at a
 * time: opening a row closes the others. getOpenItems() lists the open position, or
 * AdapterView.INVALID_POSITION (-1) when none is open.
 */
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Only one row can be open at a time here: opening a row always closes the others, and there is no
 * setMode to allow several open rows at once as the library's adapter has.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {

    private int mOpenPosition = AdapterView.INVALID_POSITION;
    private final Map<SwipeLayout, PositionListener> mShownLayouts = new LinkedHashMap<SwipeLayout, PositionListener>();

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = generateView(position, parent);
        }
        bind(v, position);
        fillValues(position, v);
        return v;
    }

    private void bind(View view, int position) {
        int id = getSwipeLayoutResourceId(position);
        View found = view.findViewById(id);
        if (!(found instanceof SwipeLayout)) {
            return;
        }
        SwipeLayout swipeLayout = (SwipeLayout) found;
        PositionListener listener = mShownLayouts.get(swipeLayout);
        if (listener == null) {
            listener = new PositionListener(position);
            swipeLayout.addSwipeListener(listener);
            mShownLayouts.put(swipeLayout, listener);
        }
        listener.position = position;
        if (isOpen(position)) {
            swipeLayout.open(false);
        } else {
            swipeLayout.close(false);
        }
    }

    public void closeItem(int position) {
        if (mOpenPosition == position) {
            mOpenPosition = AdapterView.INVALID_POSITION;
        }
        for (Map.Entry<SwipeLayout, PositionListener> e : mShownLayouts.entrySet()) {
            if (e.getValue().position == position) {
                e.getKey().close(true);
            }
        }
    }

    public void closeAllExcept(SwipeLayout layout) {
        for (SwipeLayout s : mShownLayouts.keySet()) {
            if (s != layout) {
                s.close();
            }
        }
    }

    public List<Integer> getOpenItems() {
        return Collections.singletonList(mOpenPosition);
    }

    public List<SwipeLayout> getOpenLayouts() {
        return new ArrayList<SwipeLayout>(mShownLayouts.keySet());
    }

    public boolean isOpen(int position) {
        return mOpenPosition == position;
    }

    private class PositionListener extends SimpleSwipeListener {
        int position;

        PositionListener(int position) {
            this.position = position;
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            mOpenPosition = position;
            closeAllExcept(layout);
        }

        @Override
        public void onStartOpen(SwipeLayout layout) {
            closeAllExcept(layout);
        }

        @Override
        public void onClose(SwipeLayout layout) {
            if (mOpenPosition == position) {
                mOpenPosition = AdapterView.INVALID_POSITION;
            }
        }
    }
}
