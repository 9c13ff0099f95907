package com.branoro.plugin;

import android.app.Activity;
import android.content.Context;

import com.branoro.bean.LoginBean;
import com.branoro.bean.PluginBean;
import com.branoro.bean.RyConfigBean;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * The user side offered to plugins: the configuration, login and plugin beans of the screen it is
 * made for. Nothing in the app asks for it yet (see the README).
 */
@EBean
public class IMideaUserImpl {

    @RootContext
    Context context;

    @RootContext
    Activity activity;

    @Bean
    RyConfigBean configBean;

    @Bean
    LoginBean loginBean;

    @Bean
    PluginBean pluginBean;

    @AfterInject
    protected void afterInject() {
    }
}
