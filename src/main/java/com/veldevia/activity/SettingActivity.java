/*
 * Builds the settings screen: account, about, language, password change, downloads, messages,
 * cache clearing and logout. The language row maps the current locale to an index into the
 * languages array, where 0 is English and 1 is Chinese. Changing it saves the locale, reloads the
 * app and posts a refresh event. Cache size is measured on a background thread and shown on the UI
 * thread, both on entry and after clearing. Logout is a chain: the click starts the logout, and a
 * later LogoutEvent stores the last uid and moves to the login screen.
 */
package com.veldevia.activity;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.activity.AccountAndSafeActivity_;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.AppBean;
import com.branoro.bean.LanguageBean;
import com.branoro.bean.LoginBean;
import com.branoro.bean.RoleBean;
import com.branoro.bean.SettingBean;
import com.branoro.common.config.URL;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.util.FileUtil;
import com.branoro.common.util.SystemUtil;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.widget.ActionSheet;
import com.veldevia.tools.OutEvent;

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

@EActivity(R.layout.activity_out_setting)
@OptionsMenu(com.branoro.core.R.menu.setting)
public class SettingActivity extends MdBaseActivity {

    @Bean
    LoginBean loginBean;

    @ViewById
    TextView setting_language_value;

    @ViewById
    TextView setting_cache_value;

    @StringRes
    String settings;

    @Bean
    SettingBean settingBean;

    @StringArrayRes
    String[] languages;

    @Bean
    AppBean appBean;

    @Bean
    LanguageBean languageBean;

    @ViewById
    View modify_password;

    @Bean
    RoleBean roleBean;

    /**
     * Captured once when the views are bound, so the logout handler can still store and prefill
     * the last uid after the session ends.
     */
    String username;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(settings);
        getCustomActionBar().showBottomLine(true);

        // Users with a chain role are not offered the password change entry.
        if (roleBean.hasChainRole()) {
            modify_password.setVisibility(View.GONE);
        }

        // Any locale other than English maps to index 1, so the label shows the second languages
        // entry even for languages with no entry of their own.
        if (SystemUtil.getCurrentLocale(this).getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            indexLan = 0;
        } else {
            indexLan = 1;
        }
        setting_language_value.setText(languages[indexLan]);

        // Runs on a background thread; the measured size reaches the screen through refreshCache
        // on the UI thread.
        handleCache();

        username = application.getLastUid();
    }

    @Background
    void handleCache() {
        long fileSize = FileUtil.getAllSize(URL.PACKAGEPATH);
        refreshCache(fileSize);
    }

    @Click(R.id.account)
    void clickAccount() {
        AccountAndSafeActivity_.intent(this).start();
    }

    @Click(R.id.about)
    void clickAbout() {
        startActivity(ConnectIntentBuilder.buildSettingAbout());
    }

    /**
     * Shared between the initial locale check and the action sheet, so a repeat pick of the
     * current language does nothing.
     */
    int indexLan;

    @Click(R.id.language)
    void clickLanguage() {

        ActionSheet.ActionSheetListener listener = new ActionSheet.ActionSheetListener() {

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                if (indexLan != index) {
                    // The index is saved before the switch, so an index other than 0 or 1 would
                    // update the label without saving a locale.
                    indexLan = index;
                    switch (indexLan) {
                        case 0:
                            languageBean.saveSettingLanguage(java.util.Locale.ENGLISH);
                            break;
                        case 1:
                            languageBean.saveSettingLanguage(java.util.Locale.CHINESE);
                            break;
                    }
                    setting_language_value.setText(languages[index]);
                    // The app is reloaded and listeners are told to refresh, so screens already
                    // open can pick up the new language.
                    appBean.loadApp();
                    EventBus.getDefault().post(new MdEvent.RefreshLanguageEvent());
                }
            }

            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancle) {

            }
        };

        ActionSheet sheet = ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle(com.branoro.style.R.string.cancel)
                .setOtherButtonTitles(languages)
                .setCancelableOnTouchOutside(true).setListener(listener).build();
        sheet.show();
    }

    @Click(R.id.modify_password)
    void clickModify() {
        ResetPasswordActivity_.intent(this).start();
    }

    @Click(R.id.download)
    void clickDownPage() {
        DownLoadActivity_.intent(this).start();
    }

    @Click(R.id.logout)
    void clickLogout() {
        startService(ConnectIntentBuilder.buildXMPPServiceLogout(this));
        loginBean.doLogout();

    }

    @Click(R.id.setting_message)
    void clickMessage() {
        startActivity(ConnectIntentBuilder.buildSettingMessage());
    }

    @Click(R.id.setting_clear_cache)
    void clickClearCache() {
        new MaterialDialog.Builder(this).title(com.branoro.core.R.string.mc_setting_cache).content(com.branoro.core.R.string.confirm_clear_cache)
                .positiveText(com.branoro.style.R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                handleClearCache();
            }
        }).negativeText(com.branoro.style.R.string.cancel).show();
    }

    @Background
    void handleClearCache() {
        FileUtil.deleteFile(URL.PACKAGEPATH, false);
        long fileSize = FileUtil.getAllSize(URL.PACKAGEPATH);
        refreshCache(fileSize);
        appBean.unzipApp();
        delayLoadApp();
    }

    @UiThread
    void refreshCache(long fileSize) {
        setting_cache_value.setText(FileUtil.convertFileSize(fileSize));
    }

    /**
     * The reload waits 2 seconds after being scheduled, on the UI thread.
     */
    @UiThread(delay = 2000)
    void delayLoadApp() {
        appBean.loadApp();
    }

    public void onEventMainThread(MdEvent.LogoutEvent event) {
        // Saves the uid under "sys_last_login_uid" in the package-named preferences, asks the main
        // screen to finish, and opens login prefilled with the same uid.
        SharedPreferences sharedPreferences = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
        sharedPreferences.edit().putString("sys_last_login_uid", username).apply();
        EventBus.getDefault().post(new OutEvent.FinishMainEvent());
        LoginActivity_.intent(this).user(username).start();
        finish();
    }
}
