/*
 * Builds MeettingTimeAdapter by hand for a context: getInstance_ returns a new adapter per call,
 * and init_ fills the inflater, beans and context before afterInject, which needs xmppBean and
 * configBean. rebind repeats init_ with a new context.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyConfigBean_;
import com.branoro.bean.RyXMPPBean_;

public final class MeettingTimeAdapter_ extends MeettingTimeAdapter {
    private Context context_;

    private MeettingTimeAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static MeettingTimeAdapter_ getInstance_(Context context) {
        return new MeettingTimeAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        xmppBean = RyXMPPBean_.getInstance_(context_);
        configBean = RyConfigBean_.getInstance_(context_);
        context = context_;
        afterInject();
    }

    /**
     * Also recomputes property and domain through afterInject.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
