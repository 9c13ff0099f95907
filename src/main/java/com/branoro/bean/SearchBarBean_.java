/*
 * Generated factory that returns a new, injected SearchBarBean_ on every call, with no shared
 * instance; rebind points an existing one at another context.
 */
package com.branoro.bean;

import android.content.Context;
import android.view.LayoutInflater;

public final class SearchBarBean_ extends SearchBarBean {
    private Context context_;

    private SearchBarBean_(Context context) {
        context_ = context;
        init_();
    }

    public static SearchBarBean_ getInstance_(Context context) {
        return new SearchBarBean_(context);
    }

    private void init_() {
        mInflater = ((LayoutInflater) context_.getSystemService("layout_inflater"));
        context = context_;
        afterInject();
    }

    /**
     * Re-runs init_, so the inflater, the context and a fresh afterInject call all follow the new
     * context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
