package com.branoro.bean;

import android.widget.BaseAdapter;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

/**
 * Redraws list adapters on the main thread, at once or after a short pause so that a burst of
 * changes redraws once.
 */
@EBean
public class AdapterBean extends BaseBean {

    /**
     * Redraws now, or after a second when delay is set.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void refreshView(BaseAdapter adapter, boolean delay) {
        if (delay) {
            notifyDataSetChanged(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws after half a second.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void shortDelayRefreshView(BaseAdapter adapter) {
        notifyDataSetChangedShort(adapter);
    }

    @UiThread(delay = 1000)
    public void notifyDataSetChanged(BaseAdapter adapter) {
        adapter.notifyDataSetChanged();
    }

    @UiThread(delay = 500)
    public void notifyDataSetChangedShort(BaseAdapter adapter) {
        adapter.notifyDataSetChanged();
    }
}
