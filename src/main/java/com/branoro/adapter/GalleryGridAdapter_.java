/*
 * Builds GalleryGridAdapter instances by filling the injected fields from a Context and then
 * calling afterInject, so the cell width and the selection list exist before use. rebind swaps the
 * context and runs the same setup again.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.bean.ConnectApplicationBean_;

public final class GalleryGridAdapter_
    extends GalleryGridAdapter
{

    private Context context_;

    private GalleryGridAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static GalleryGridAdapter_ getInstance_(Context context) {
        return new GalleryGridAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService("layout_inflater"));
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        context = context_;
        // Runs after the fields above are set because it reads context; on rebind it also replaces
        // selectItem with a new empty list, which drops the current selection.
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
