/*
 * Cordova-based base activity that repeats the startup rules of the other base activity without
 * its XMPP managers or loading dialog. On creation it loads the login and lock-pattern beans and,
 * unless doNotStartService is set, opens the login screen and finishes when no login users are
 * stored, or else restarts login if needed and starts the XMPP service restart. It then builds the
 * class list that apply() matches against. On resume it runs the unlock check when the application
 * is flagged locked and refreshes the token.
 */
package com.branoro.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.zxing.client.android.CaptureActivity;
import com.branoro.ConnectApplication;
import com.branoro.bean.LoginBean;
import com.branoro.bean.LoginBean_;
import com.branoro.bean.PatternBean;
import com.branoro.bean.TelbevoPatternBean;
import com.branoro.bean.TelbevoPatternBean_;
import com.branoro.common.crop.CropImageActivity;
import com.branoro.helper.ConnectIntentBuilder;
import com.veldevia.activity.LoginActivity;
import com.veldevia.activity.LoginActivity_;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.MideaCordovaActivity;

public class MdBaseCordovaActivity extends MideaCordovaActivity implements PatternBean.Filter  {
    private LoginBean loginBean;
    private TelbevoPatternBean patternBean;
    private List<Class<?>> filterClassName;
    /**
     * Must be set true before super.onCreate runs, for example in a subclass field initializer, to
     * skip the login redirect, service start and token refresh.
     */
    protected boolean doNotStartService = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginBean = LoginBean_.getInstance_(this);
        patternBean = TelbevoPatternBean_.getInstance_(this);
        if(!doNotStartService) {
            ConnectApplication connectApplication = (ConnectApplication) getApplication();
            if(!connectApplication.hasLoginUsers()){
                startActivity(ConnectIntentBuilder.buildLogin(null, null));
                finish();
            }
            else {
                if(!connectApplication.isLogin()){
                    loginBean.doRestart();
                }
                // This call sits outside any try block, so an exception from starting the service
                // leaves onCreate.
                startService(ConnectIntentBuilder.buildXMPPServiceRestart(this));
            }
        }
        // Built even after finish() in the no-users case; both underscore-suffixed and plain class
        // variants are listed for simple-name matching.
        filterClassName = new ArrayList<Class<?>>();
        //splash
        filterClassName.add(SplashActivity_.class);
        //登录登出
        filterClassName.add(LoginActivity_.class);
        //锁屏
        filterClassName.add(SetLockActivity_.class);
        filterClassName.add(SettingUnlockActivity_.class);
        filterClassName.add(SplashActivity.class);
        filterClassName.add(LoginActivity.class);
        filterClassName.add(SetLockActivity.class);
        filterClassName.add(SettingUnlockActivity.class);

        filterClassName.add(CropImageActivity.class);
        filterClassName.add(CaptureActivity.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the lock flag right after the check keeps the unlock screen from being started
        // again on the next resume.
        if(application.isLock()){
            patternBean.checkAndStartUnlockActivity(this);
            application.setLock(false);
        }
        if(!doNotStartService) {
            loginBean.updateToken2(false);
        }
    }


    /**
     * 判断是否需要检测锁屏判断
     */
    @Override
    public boolean apply(String filterContext){
        // True when the non-empty argument is a substring of any listed simple name, e.g. "Splash"
        // matches SplashActivity; null or empty gives false.
        if (!TextUtils.isEmpty(filterContext)){
            for (Class<?> cls:filterClassName){
                String className = cls.getSimpleName();
                if (className.contains(filterContext)){
                    return true;
                }
            }
        }
        return false;
    }
}
