/*
 * Builds a ShowListAdapter by hand from a Context and returns a fresh instance on every
 * getInstance_ call. The string resource, inflater, application, beans and root context are filled
 * in before afterInject runs. rebind repeats the whole setup with another context, rebuilding the
 * date formats and nickname lookup.
 */
package com.branoro.luckymoney.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;

import com.branoro.ConnectApplication_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.connect.R;

public final class ShowListAdapter_ extends ShowListAdapter {

    private Context context_;

    private ShowListAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ShowListAdapter_ getInstance_(Context context) {
        return new ShowListAdapter_(context);
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        lm_yuan = resources_.getString(R.string.lm_yuan);
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        application = ConnectApplication_.getInstance();
        xmppBean = RyXMPPBean_.getInstance_(context_);
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        context = context_;
        // Only an Activity context fills activity; otherwise it stays null and tapping the message
        // prompt does nothing.
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("ShowListAdapter_", "Due to Context class " + context_.getClass().getSimpleName() + ", the @RootContext Activity won't be populated");
        }
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
