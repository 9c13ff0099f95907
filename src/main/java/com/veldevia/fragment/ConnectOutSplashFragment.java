package com.veldevia.fragment;

import android.content.Intent;

import com.branoro.ConnectApplication;
import com.branoro.bean.LanguageBean;
import com.branoro.bean.RoleBean;
import com.branoro.connect.R;
import com.branoro.fragment.MdBaseFragment;
import com.veldevia.activity.LoginActivity_;
import com.veldevia.chain.activity.MainActivity_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;

@EFragment(R.layout.fragment_out_splash)
public class ConnectOutSplashFragment extends MdBaseFragment {

    @App
    ConnectApplication application;
    @Bean
    LanguageBean languageBean;
    @Bean
    RoleBean roleBean;


    @AfterViews
    void afterViews() {
        languageBean.resumeSettingLanguage();
        delayCheck();
    }

    @UiThread(delay = 4000)
    void delayCheck() {
        if (!application.hasLoginUsers()) {
            LoginActivity_.intent(mActivity)
                    .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .start();
        } else {
            if (roleBean.hasChainRole()) {
                MainActivity_.intent(mActivity).from("splash").flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
            } else {
                com.veldevia.activity.MainActivity_.intent(mActivity).from("splash").flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
            }
        }
        mActivity.finish();
    }

}
