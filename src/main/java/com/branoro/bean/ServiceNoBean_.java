/*
 * Lazily creates the single ServiceNoBean instance bound to the application context. It fills the
 * instance's resource strings and collaborator singletons, then runs afterInject.
 */
package com.branoro.bean;

import android.content.Context;
import android.content.res.Resources;

import com.branoro.connect.R;
import com.branoro.database.ModuleDao_;
import com.branoro.database.ServiceNoDao_;
import com.branoro.rest.MdRestErrorHandler_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ServiceNoBean_ extends ServiceNoBean {
    private Context appContext_;
    private static ServiceNoBean_ instance_;
    
    private ServiceNoBean_(Context context) {
        appContext_ = context ;
    }
    
    public static ServiceNoBean_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the bean is built and restored afterwards.
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept so the singleton outlives no single screen.
            instance_ = new ServiceNoBean_(context.getApplicationContext());
            instance_.init();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }
    
    private void init() {
        Resources resources_ = appContext_.getResources();
        base_appkey = resources_.getString(R.string.base_appkey);
        mMessageServictTip = resources_.getString(com.branoro.core.R.string.messages_service);
        xmppBean = RyXMPPBean_.getInstance_(appContext_);
        configBean = RyConfigBean_.getInstance_(appContext_);
        mSettingBean = SettingBean_.getInstance_(appContext_);
        mServiceNoDao = ServiceNoDao_.getInstance_(appContext_);
        mdRestErrorHandler = MdRestErrorHandler_.getInstance_(appContext_);
        mModuleDao = ModuleDao_.getInstance_(appContext_);
        // Every collaborator is assigned before afterInject, which reads xmppBean.
        context = appContext_;
        afterInject();
    }
    
}
