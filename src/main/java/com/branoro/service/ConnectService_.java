/*
 * Generated subclass that does the injection for ConnectService: its onCreate fills the bean
 * fields from their getInstance methods, calls afterInject, and only then runs the base onCreate.
 * intent(context) returns a builder for intents that start this subclass.
 */
package com.branoro.service;

import android.content.Context;

import com.branoro.ConnectApplication_;
import com.branoro.bean.AppBean_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyConfigBean_;
import com.branoro.bean.RyXMPPBean_;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class ConnectService_
    extends ConnectService
{


    @Override
    public void onCreate() {
        init_();
        super.onCreate();
    }

    public static ConnectService_.IntentBuilder_ intent(Context context) {
        return new ConnectService_.IntentBuilder_(context);
    }

    private void init_() {
        application = ConnectApplication_.getInstance();
        appBean = AppBean_.getInstance_(this);
        xmppBean = RyXMPPBean_.getInstance_(this);
        applicationBean = ConnectApplicationBean_.getInstance_(this);
        configBean = RyConfigBean_.getInstance_(this);
        // Called last, so xmppBean is already assigned when afterInject reads it.
        afterInject();
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<ConnectService_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            // Targets ConnectService_ rather than ConnectService, because only the subclass runs
            // init_ and sets the connection.
            super(context, ConnectService_.class);
        }

    }

}
