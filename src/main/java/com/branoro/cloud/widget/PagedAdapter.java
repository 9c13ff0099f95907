package com.branoro.cloud.widget;

import android.widget.BaseAdapter;

/**
 * The pages of a {@link PagedView}: getView(position, ...) gives the page at that position.
 */
public abstract class PagedAdapter extends BaseAdapter {
}
