package com.branoro.bean;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.branoro.common.constans.MdEvent;
import com.branoro.common.constans.PreferencesConstants;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

import java.util.Locale;

import de.greenrobot.event.EventBus;

/**
 * The app language the user picked (kept in sys_language), applied to the app's resources.
 */
@EBean(scope = EBean.Scope.Singleton)
public class LanguageBean extends BaseBean {

    @Bean
    RyConfigBean configBean;

    /**
     * Keeps the language, switches the app to it and tells the IM server side (LanguageChangedEvent).
     */
    public void saveSettingLanguage(Locale locale) {
        configBean.getConfiguration().edit()
                .putString(PreferencesConstants.SYS_LANGUAGE, locale.getLanguage()).apply();
        applyLanguage(locale);
        EventBus.getDefault().post(new MdEvent.LanguageChangedEvent());
    }

    /**
     * Switches the app to the kept language, if the user picked one.
     */
    public void resumeSettingLanguage() {
        String language = configBean.getConfiguration().getString(PreferencesConstants.SYS_LANGUAGE);
        if (!TextUtils.isEmpty(language)) {
            applyLanguage(new Locale(language));
        }
    }

    private void applyLanguage(Locale locale) {
        Locale.setDefault(locale);
        Resources resources = context.getApplicationContext().getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
