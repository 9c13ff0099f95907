package com.branoro.bean;

import android.content.Context;

import com.branoro.ConnectApplication;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Base of the app's beans: the injected context, the application, and the hook that subclasses
 * mark with @AfterInject.
 */
@EBean
public abstract class BaseBean {

    @RootContext
    protected Context context;

    protected void afterInject() {
    }

    public ConnectApplication getApplication() {
        return (ConnectApplication) context.getApplicationContext();
    }
}
