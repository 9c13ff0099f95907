/*
 * Base activity that, on creation, fetches the shared login, lock-pattern and XMPP beans and
 * stores every XMPP manager in a field for subclasses. Unless a subclass opts out, it sends the
 * user to the login screen when no login users are stored, and otherwise restarts the login if
 * needed and starts the XMPP service restart. On resume it runs the unlock check when the
 * application is flagged locked and refreshes the token. It also owns a single loading dialog,
 * driven through a main-thread handler, a class-name filter used by the lock-pattern logic, and
 * cached status bar colouring.
 */
package com.branoro.activity;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.zxing.client.android.CaptureActivity;
import com.branoro.ConnectApplication;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.CommonTitleBean_;
import com.branoro.bean.LoginBean;
import com.branoro.bean.LoginBean_;
import com.branoro.bean.PatternBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.bean.TelbevoPatternBean;
import com.branoro.bean.TelbevoPatternBean_;
import com.branoro.common.crop.CropImageActivity;
import com.branoro.common.util.DialogUtil;
import com.branoro.core.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.widget.ConfirmView;
import com.branoro.widget.SimpleConfirmDialog;
import com.veldevia.activity.LoginActivity;
import com.veldevia.activity.LoginActivity_;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyContactManager;
import com.lannonix.unicorn.xmpp.interfaces.RyDictionary;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussionManager;
import com.lannonix.unicorn.xmpp.interfaces.RyFeatureManager;
import com.lannonix.unicorn.xmpp.interfaces.RyFileSessionManager;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChatManager;
import com.lannonix.unicorn.xmpp.interfaces.RyInviteManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageRoamingManager;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganization;
import com.lannonix.unicorn.xmpp.interfaces.RyPresenceManager;
import com.lannonix.unicorn.xmpp.interfaces.RySessionManager;
import com.lannonix.unicorn.xmpp.interfaces.RyVCardManager;

import java.util.ArrayList;
import java.util.List;

public class MdBaseActivity extends BaseActivity implements PatternBean.Filter{
    protected CommonTitleBean mTitleBean;
    /**
     * The one loading dialog shared by showLoading, createLoading and both hideLoading variants;
     * null means none has been built or the last one was dismissed.
     */
    private Dialog mDialog;
    private LoginBean loginBean;
    protected Handler mainHandler;
    /**
     * Read in onCreate and onResume, so a subclass must set it to true before super.onCreate runs,
     * for example in a field initializer, to skip the login redirect, service start and token
     * refresh.
     */
    protected boolean doNotStartService = false;
    /**
     * Each manager below is taken once from xmppBean in onCreate and stays null until then.
     */
    protected RyPresenceManager presenceManager;
    protected RyJidProperty property;
    protected RyChat chat;
    protected RyMessageManager messageManager;
    protected RyConnection connection;
    protected RyFileSessionManager fileSessionManager;
    protected RyFeatureManager featureManager;
    protected RyDiscussionManager discussionManager;
    protected RyContactManager contactManager;
    protected RyGroupChatManager groupChatManager;
    protected RySessionManager sessionManager;
    protected RyOrganization organization;
    protected RyDictionary dictionary;
    protected RyInviteManager inviteManager;
    protected RyVCardManager vCardManager;
    protected RyMessageRoamingManager messageRoamingManager;
    //config
    protected RyXMPPBean xmppBean;
    private TelbevoPatternBean patternBean;
    /**
     * Filled in onCreate, so apply() must not be called before onCreate has run.
     */
    private List<Class<?>> filterClassName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar shadow is removed only when an action bar exists and is showing.
        if(getSupportActionBar() != null && getSupportActionBar().isShowing()){
            getSupportActionBar().setElevation(0);
        }
        // Bound to the main looper, so dialog work posted from any thread runs on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());

        loginBean = LoginBean_.getInstance_(this);
        patternBean = TelbevoPatternBean_.getInstance_(this);
        //config
        xmppBean = RyXMPPBean_.getInstance_(this);
        presenceManager = xmppBean.providePresenceManager();
        property = xmppBean.provideJidProperty();
        chat = xmppBean.provideChat();
        messageManager = xmppBean.provideMessageManager();
        connection = xmppBean.provideConnection();
        fileSessionManager = xmppBean.provideFileSessionManager();
        featureManager = xmppBean.provideFeatureManager();
        discussionManager = xmppBean.provideDiscussionManager();
        contactManager = xmppBean.provideContactManager();
        groupChatManager = xmppBean.provideGroupChatManager();
        sessionManager = xmppBean.provideSessionManager();
        organization = xmppBean.provideOrganization();
        dictionary = xmppBean.provideDictionary();
        inviteManager = xmppBean.provideInviteManager();
        vCardManager = xmppBean.provideVCardManager();
        messageRoamingManager = xmppBean.provideMessageRoamingManager();
        mTitleBean = CommonTitleBean_.getInstance_(context);

        if(!doNotStartService) {
            ConnectApplication connectApplication = (ConnectApplication) getApplication();
            // With no stored login users the login screen is opened and this activity finishes;
            // onCreate still goes on and builds the filter list below.
            if(!connectApplication.hasLoginUsers()){
                startActivity(ConnectIntentBuilder.buildLogin(null, null));
                finish();
            }
            else {
                // A login restart is requested only when users exist but the application is not
                // logged in; the service restart is started in both cases.
                if(!connectApplication.isLogin()){
                    loginBean.doRestart();
                }
                // A failure to start the service is printed and ignored, so the rest of onCreate
                // still runs.
                try{
                    startService(ConnectIntentBuilder.buildXMPPServiceRestart(MdBaseActivity.this));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        // Both the underscore-suffixed and plain variant of each class are listed, since apply()
        // matches on simple names.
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
        // The lock flag is cleared right after the unlock check, so the check does not run again
        // until something sets the flag once more.
        if(application.isLock()){
            patternBean.checkAndStartUnlockActivity(this);
            application.setLock(false);
        }
        if(!doNotStartService) {
            loginBean.updateToken2(false);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissal is posted, so any loading dialog is closed shortly after the activity leaves
        // the foreground.
        hideLoading();
    }

    public void showLoading() {
        showLoading(true);
    }

    /**
     * Does nothing once the activity is finishing; a dialog that is already showing is dismissed
     * and replaced, so each call shows a dialog with this call's cancel setting.
     */
    public void showLoading(final boolean cancel) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    if (mDialog == null) {
                        mDialog = DialogUtil.showDialog(activity);
                    }
                    if (mDialog != null && !mDialog.isShowing() && mDialog.getContext() != null) {
                        // The cast requires DialogUtil.showDialog to return a SimpleConfirmDialog.
                        SimpleConfirmDialog dialogWrap = (SimpleConfirmDialog) mDialog;
                        // Child 1 is the result view that hideLoading(boolean) switches to, so the
                        // switcher is put back on child 0, the loading view, before showing.
                        if (dialogWrap.getmViewSwitcher().getDisplayedChild() != 0) {
                            dialogWrap.getmViewSwitcher().setDisplayedChild(0);
                        }
                        // The same flag controls both back-button cancelling and cancelling by a
                        // touch outside the dialog.
                        mDialog.setCancelable(cancel);
                        mDialog.setCanceledOnTouchOutside(cancel);
                        mDialog.show();
                    }
                }
            }
        });
    }



    /**
     * 提前 create dialog
     */
    public void createLoading(){
        // Builds the dialog ahead of time without showing it and on the calling thread; a later
        // showLoading reuses it because it is not yet showing.
        if (mDialog == null) {
            mDialog = DialogUtil.showDialog(this);
        }
    }

    /**
     * Clearing mDialog after dismissing means the next showLoading builds a new dialog.
     */
    public void hideLoading() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                    mDialog = null;
                }
            }
        });
    }

    /**
     * Rather than closing at once, switches the dialog to its result view with a success or
     * failure text and animation, and dismisses it only when the confirm view reports that its
     * animation finished; without a dialog it returns at once.
     */
    public void hideLoading(boolean isSuccess )
    {
        SimpleConfirmDialog dialog = (SimpleConfirmDialog) mDialog;
        if(dialog == null){
            return;
        }
        if(dialog.getmConfirmView() != null){
            dialog.getmConfirmView().setOnAnimFinishListener(new ConfirmView.OnAnimFinishListener() {
                @Override
                public void onAnimFinish() {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                }
            });
        }
        if(isSuccess){
            dialog.getmTextView().setText(getResources().getString(R.string.dialog_submit_success));
            dialog.getmConfirmView().animatedWithState(ConfirmView.State.Success);
            dialog.getmViewSwitcher().setDisplayedChild(1);
        }else{
            dialog.getmTextView().setText(getResources().getString(R.string.dialog_submit_failed));
            dialog.getmConfirmView().animatedWithState(ConfirmView.State.Fail);
            dialog.getmViewSwitcher().setDisplayedChild(1);
        }
    }

    /**
     * 判断是否需要检测锁屏判断
     */
    @Override
    public boolean apply(String filterContext){
        // Returns true when the non-empty argument is a substring of any listed simple name, e.g.
        // "Login" matches both LoginActivity and LoginActivity_; null or empty input gives false.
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
    /**
     * Uses the same substring matching as apply(), over a list that also holds MainActivity and
     * its underscore variant.
     */
    private class SwipeBackFilter implements PatternBean.Filter{
        private List<Class<?>> filterClassName;
        private SwipeBackFilter(){
            filterClassName = new ArrayList<Class<?>>();
            //splash
            filterClassName.add(SplashActivity_.class);
            //登录登出
            filterClassName.add(LoginActivity_.class);
            //锁屏
            filterClassName.add(SetLockActivity_.class);
            filterClassName.add(SettingUnlockActivity_.class);
            filterClassName.add(MainActivity_.class);
            filterClassName.add(SplashActivity.class);
            filterClassName.add(LoginActivity.class);
            filterClassName.add(SetLockActivity.class);
            filterClassName.add(SettingUnlockActivity.class);
            filterClassName.add(CropImageActivity.class);
            filterClassName.add(CaptureActivity.class);

            filterClassName.add(MainActivity.class);
        }

        @Override
        public boolean apply(String filterContext) {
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

    /**
     * Together with lastColorSet this caches the last applied colour, so a repeat call with the
     * same colour skips all window changes; the flag lets -1 still be applied on the first call.
     */
    int lastColor = -1;
    private boolean lastColorSet = false;
    protected void updateStateBar(int color){
        try {
            if(!lastColorSet || color != lastColor) {
                // Window flags and colours change only on Lollipop and later, but the cache below
                // is updated on every version, so older devices also skip repeat calls.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = activity.getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    // A colour of 0, fully transparent, lays the content out behind the status and
                    // navigation bars; any other colour keeps only the stable layout flag.
                    if (color == 0) {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    } else {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    }
                    // The same colour is applied to both the status bar and the navigation bar.
                    window.setStatusBarColor(color);
                    window.setNavigationBarColor(color);
                }
                lastColor = color;
                lastColorSet = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    protected void updateStateBarWithRes(int resColor){
        try{
            // Resolves the colour resource and delegates; an unknown resource id is printed and
            // the bars are left unchanged.
            int color = getResources().getColor(resColor);
            updateStateBar(color);
        }catch (Resources.NotFoundException e){
            e.printStackTrace();
        }

    }

}
