/*
 * Backs the picture grid of a new post. setPics supplies local file paths, and getCount adds one
 * trailing cell. getView shows each path through applicationBean's image loader, or shows the add
 * icon when getItem gives null. Cells are square, with the side computed in afterInject.
 */
package com.branoro.sns.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.util.ScreenUtil;
import com.branoro.connect.R;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * The picture grid of a new coworker post: the chosen pictures, then one "add" cell (at the
 * position equal to the number of pictures) that opens the gallery.
 */
@EBean
public class PublishDynamicAdapter extends BaseAdapter {

    @RootContext
    Context context;
    @Bean
    ConnectApplicationBean applicationBean;

    private List<String> pics = new ArrayList<String>();
    private int size;

    @AfterInject
    void afterInject() {
        size = ScreenUtil.dip2px(context, 75);
    }

    public void setPics(List<String> pics) {
        // A null list becomes an empty one, so getCount and getItem never see null. A non-null
        // list is kept as given, and nothing here notifies the adapter of the change.
        this.pics = pics == null ? new ArrayList<String>() : pics;
    }

    @Override
    public int getCount() {
        // There is always one cell more than there are pictures: with 3 pictures the count is 4,
        // and position 3 is the add cell.
        return pics.size() + 1;
    }

    @Override
    public String getItem(int position) {
        // Past the last picture, that is for the add cell, the item is null, and getView relies on
        // that null to choose the add icon.
        return position < pics.size() ? pics.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
        } else {
            // The cast holds because getView only ever returns ImageViews.
            imageView = (ImageView) convertView;
        }
        String path = getItem(position);
        if (path == null) {
            imageView.setImageResource(R.drawable.ic_sns_add_picture);
        } else {
            applicationBean.loadUrlImage(imageView, "file://" + path, R.drawable.chat_image_downloading);
        }
        return imageView;
    }
}
