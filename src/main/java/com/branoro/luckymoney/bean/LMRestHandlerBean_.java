/*
 * Creates a fresh LMRestHandlerBean on each getInstance_ call and wires in the shared LMBean
 * singleton, the application bean and the given context before afterInject; rebind redoes that
 * wiring with a new context.
 */
package com.branoro.luckymoney.bean;

import android.content.Context;

import com.branoro.bean.ConnectApplicationBean_;

public final class LMRestHandlerBean_ extends LMRestHandlerBean {


    private Context context_;

    private LMRestHandlerBean_(Context context) {
        context_ = context;
        init_();
    }

    public static LMRestHandlerBean_ getInstance_(Context context) {
        return new LMRestHandlerBean_(context);
    }

    private void init_() {
        mLMBean = LMBean_.getInstance_(context_);
        mApplicationBean = ConnectApplicationBean_.getInstance_(context_);
        mContext = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
