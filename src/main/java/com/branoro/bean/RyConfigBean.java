package com.branoro.bean;

import com.lannonix.unicorn.storage.impl.RyConfigurationImpl;
import com.lannonix.unicorn.storage.interfaces.RyConfiguration;

import org.androidannotations.annotations.EBean;

/**
 * Holds the one configuration store of the app (device "sys_" keys and the current user's
 * "user_" keys).
 */
@EBean(scope = EBean.Scope.Singleton)
public class RyConfigBean extends BaseBean {

    private RyConfiguration configuration;

    public synchronized RyConfiguration getConfiguration() {
        if (configuration == null) {
            configuration = new RyConfigurationImpl(context);
        }
        return configuration;
    }
}
