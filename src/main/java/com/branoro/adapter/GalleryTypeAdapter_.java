/*
 * Creates GalleryTypeAdapter with its fields resolved from a Context: the count format string from
 * resources, the inflater, the application bean and the context, then calls afterInject. rebind
 * re-resolves all of these for a new context and leaves selectItem and thumbnailsMap as they were.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.core.R;

public final class GalleryTypeAdapter_
    extends GalleryTypeAdapter
{

    private Context context_;

    private GalleryTypeAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static GalleryTypeAdapter_ getInstance_(Context context) {
        return new GalleryTypeAdapter_(context);
    }

    private void init_() {
        // Read from com.branoro.core.R, the same resource named in the base class's @StringRes.
        gallery_count = context_.getResources().getString(R.string.gallery_count);
        inflater = ((LayoutInflater) context_.getSystemService("layout_inflater"));
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        context = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
