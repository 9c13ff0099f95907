/*
 * Drives the settings screen: it shows the current language, the size of the cached package
 * directory and an auto-unpack checkbox, and sends taps to the account, message and about screens.
 * Cache size is measured and cleared on background threads and written to its label on the UI
 * thread. After a clear, the app package is unzipped again and reloaded two seconds later. Picking
 * another language saves the locale, reloads the app and posts a refresh event. Logout keeps the
 * last uid in username so the LogoutEvent handler can fill the login screen with it.
 */
package com.branoro.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.bean.AppBean;
import com.branoro.bean.LanguageBean;
import com.branoro.bean.LoginBean;
import com.branoro.bean.ModuleBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.bean.SettingBean;
import com.branoro.common.config.URL;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.util.FileUtil;
import com.branoro.common.util.SystemUtil;
import com.branoro.connect.R;
import com.branoro.database.ModuleDao;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.widget.ActionSheet;
import com.lannonix.unicorn.storage.interfaces.RyConfiguration;

import de.greenrobot.event.EventBus;

import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_setting)
@OptionsMenu(com.branoro.core.R.menu.setting)
public class SettingActivity extends MdBaseActivity {

    @ViewById
    TextView setting_language_value;

    @ViewById
    TextView setting_cache_value;

    @ViewById
    View setting_debug_web_ll;

    @ViewById
    View setting_debug_native_ll;

    @ViewById
    View setting_redpack_ll;

    @ViewById
    CheckBox setting_redpack_cb;

    @ViewById
    View setting_nes_msg_ll;

    @ViewById
    View setting_cache_ll;

    @ViewById
    TextView setting_account_lock;

    @Bean
    ModuleDao moduleDao;

    @Bean
    ModuleBean moduleBean;

    @Bean
    SettingBean settingBean;

    @Bean
    LoginBean loginBean;

    @Bean
    AppBean appBean;

    @Bean
    LanguageBean languageBean;

    @Bean
    RyConfigBean configBean;

    @StringArrayRes
    String[] languages;

    @StringRes
    String settings;

    /**
     * Position in languages of the language shown as chosen: 0 for English, 1 for every other
     * locale; clickLanguage compares against it so that picking the current entry again does
     * nothing.
     */
    int indexLan;

    @AfterViews
    void afterViews(){
        getCustomActionBar().setTitle(settings);
        getCustomActionBar().showBottomLine(true);

        Locale currentLocale = SystemUtil.getCurrentLocale(SettingActivity.this);
        // Only the language code is compared, so en-US and en-GB both give 0, and any non-English
        // locale, not just Chinese, gives 1.
        if (currentLocale.getLanguage().equals(Locale.ENGLISH.getLanguage())){
            indexLan = 0;
        } else {
            indexLan = 1;
        }

        // Relies on languages holding at least two entries, with index 0 and 1 meaning the same
        // languages that clickLanguage saves for them.
        setting_language_value.setText(languages[indexLan]);

        setting_debug_web_ll.setVisibility(View.GONE);
        setting_debug_native_ll.setVisibility(View.GONE);

        // Returns at once because it runs in the background; the label is filled in later by
        // refreshCache.
        handleCache();

        //红包显示限制
        String[] redPackPermission = context.getResources().getStringArray(R.array.auto_unpack);
        boolean permission = false; //默认没有权限
        // The row is shown only when some non-empty entry of auto_unpack equals the current uid
        // exactly; an empty array or blank entries leave it hidden.
        if (redPackPermission.length > 0){
            for (String str : redPackPermission){
                if (!TextUtils.isEmpty(str)){
                    if (str.equals(application.getUid())){
                        permission = true;
                        break;
                    }
                }
            }
        }
        setting_redpack_ll.setVisibility(permission ? View.VISIBLE : View.GONE);
        // Without a configured user JID the checkbox keeps its layout state and no listener is
        // set, so toggling it stores nothing.
        if (!TextUtils.isEmpty(configBean.getConfiguration().getUserJid())) {
            setting_redpack_cb.setChecked(configBean.getConfiguration().getBoolean("user_auto_repack"));
            // Attached after setChecked, so loading the stored value does not write it straight
            // back.
            setting_redpack_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    RyConfiguration.Editor editor = configBean.getConfiguration().edit();
                    editor.putBoolean("user_auto_repack", isChecked);
                    editor.apply();
                }
            });
        }
    }

    /**
     * Clears only after the positive button; the negative button just closes the dialog.
     */
    @Click(R.id.setting_cache_ll)
    void clicClearCache() {
        new MaterialDialog.Builder(SettingActivity.this)
                .title(com.branoro.core.R.string.mc_setting_cache)
                .content(com.branoro.core.R.string.confirm_clear_cache)
                .positiveText(com.branoro.style.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        handleClearCache();
                    }
                }).negativeText(com.branoro.style.R.string.cancel)
                .show();
    }

    @Click(R.id.setting_account_ll)
    void clickAccount(){
        AccountAndSafeActivity_.intent(SettingActivity.this).start();
    }

    //消息提醒
    @Click(R.id.setting_message_ll)
    void clickMessage(){
        startActivity(ConnectIntentBuilder.buildSettingMessage());
    }

    //关于
    @Click(R.id.setting_about_ll)
    void clickAbout(){
        startActivity(ConnectIntentBuilder.buildSettingAbout());
    }

    @Click(R.id.setting_language_ll)
    void clickLanguage(){

        ActionSheet.ActionSheetListener actionSheetListener = new ActionSheet.ActionSheetListener() {
            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
            }

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                // Re-picking the current entry does nothing. Index 0 saves English and 1 saves
                // Chinese; any other index still updates indexLan, the label, the reload and the
                // event, but saves no locale.
                if (indexLan != (index)){
                    indexLan = index;
                    switch (indexLan) {
                        case 0:
                            languageBean.saveSettingLanguage(Locale.ENGLISH);
                            break;
                        case 1:
                            languageBean.saveSettingLanguage(Locale.CHINESE);
                            break;
                        default:
                            break;
                    }
                    setting_language_value.setText(languages[index]);
                    // The app is reloaded and RefreshLanguageEvent posted so its subscribers can
                    // redraw in the new language.
                    appBean.loadApp();
                    EventBus.getDefault().post(new MdEvent.RefreshLanguageEvent());
                }
            }
        };

        ActionSheet actionSheet = ActionSheet.createBuilder(SettingActivity.this, getSupportFragmentManager())
                .setCancelButtonTitle(com.branoro.style.R.string.cancel)
                .setOtherButtonTitles(languages)
                .setCancelableOnTouchOutside(true)
                .setListener(actionSheetListener).build();
        actionSheet.show();
    }

    /**
     * The uid is read before logout starts so it is still at hand when the LogoutEvent arrives;
     * the logout service is started before loginBean.doLogout is called.
     */
    @Click(R.id.setting_logout_btn)
    void clickLogout(){
        username = application.getLastUid();
        startService(ConnectIntentBuilder.buildXMPPServiceLogout(SettingActivity.this));
        loginBean.doLogout();
    }

    /**
     * Called on the main thread for each LogoutEvent. Only Success acts: it opens the login screen
     * for the current pack type, filled with the saved username and no password, then closes this
     * screen. Pack types other than CONNECT and CONNECT_OUT only close it, and any other state
     * leaves it open.
     */
    public void onEventMainThread(MdEvent.LogoutEvent event) {
        switch (event.getState()){
            case Success:
                switch (application.getPackType()){
                    case CONNECT:
                        startActivity(ConnectIntentBuilder.buildLogin(username, null));
                        break;
                    case CONNECT_OUT:
                        // These flags clear the existing task, so the login screen starts with no
                        // activity below it.
                        com.veldevia.activity.LoginActivity_.intent(SettingActivity.this).user(username).password(null)
                                .flags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
                        break;
                    default:
                        break;
                }
                finish();
                break;
            default:
                break;
        }
    }

    String username;

    @Click(R.id.setting_debug_web)
    void clickDebugWeb(){
        DebugActivity_.intent(SettingActivity.this).start();
    }

    @Click(R.id.setting_debug_native)
    void clickDebugNative(){
        DebugNativeActivity_.intent(SettingActivity.this).start();
    }

    /**
     * Deletes the package directory's contents, then reads its size right away so the label shows
     * the cleared state before unzipApp runs; the reload is scheduled last.
     */
    @Background
    void handleClearCache(){
        FileUtil.deleteFile(URL.PACKAGEPATH, false);
        long size = FileUtil.getAllSize(URL.PACKAGEPATH);
        refreshCache(size);
        appBean.unzipApp();
        delayLoadApp();
    }

    @Background
    void handleCache() {
        long size = FileUtil.getAllSize(URL.PACKAGEPATH);
        refreshCache(size);
    }

    /**
     * Runs on the UI thread 2000 ms after handleClearCache schedules it, which is after unzipApp
     * has been called.
     */
    @UiThread
    (delay = 2000)
    void delayLoadApp(){
        appBean.loadApp();
    }

    /**
     * Posted to the UI thread because both callers run in the background; convertFileSize turns
     * the byte count into display text.
     */
    @UiThread
    void refreshCache(long size){
        setting_cache_value.setText(FileUtil.convertFileSize(size));
    }
}
