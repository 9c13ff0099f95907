/*
 * Generated factory for TelbevoPatternBean: each getInstance_ call builds a new instance and
 * injects both setting beans and the context from the given Context.
 */
package com.branoro.bean;

import android.content.Context;

public final class TelbevoPatternBean_ extends TelbevoPatternBean {
    private Context context_;

    private TelbevoPatternBean_(Context context) {
        context_ = context;
        init_();
    }

    public static TelbevoPatternBean_ getInstance_(Context context) {
        return new TelbevoPatternBean_(context);
    }

    private void init_() {
        setting = SettingBean_.getInstance_(context_);
        telbevoSettingBean = TelbevoSettingBean_.getInstance_(context_);
        context = context_;
    }

    /**
     * Replaces the context and reruns init_, so setting and telbevoSettingBean are fetched again
     * for the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
