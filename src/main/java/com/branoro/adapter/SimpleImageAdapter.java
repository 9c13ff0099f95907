/*
 * Shows picture URLs as square cells of fixed size in a list or grid. Each cell is a plain
 * ImageView built in code rather than inflated, and recycled cells are reused as they are.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.util.ScreenUtil;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

/**
 * A grid of pictures given by their urls, each shown as a square cell.
 */
@EBean
public class SimpleImageAdapter extends MdBaseAdapter<String> {

    @SystemService
    LayoutInflater inflater;
    @RootContext
    Context context;
    @Bean
    ConnectApplicationBean applicationBean;

    /**
     * Side of each cell in pixels: 80 dp, which is 240 px on a screen with density 3.
     */
    private int size;

    @AfterInject
    void afterInject() {
        size = ScreenUtil.dip2px(context, 80);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // AbsListView.LayoutParams is used because the parent is an AdapterView. Setting size
            // × size keeps the cell square, and CENTER_CROP fills it by cropping the longer side.
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
        } else {
            imageView = (ImageView) convertView;
        }
        // Called for recycled cells too, so a reused cell is pointed at its new URL. The
        // downloading drawable is passed as the placeholder.
        applicationBean.loadUrlImage(imageView, getItem(position), com.branoro.core.R.drawable.chat_image_downloading);
        return imageView;
    }
}
