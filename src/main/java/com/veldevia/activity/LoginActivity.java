/*
 * Runs the login screen: it pre-fills the account, validates typed credentials, then starts a
 * login service intent and a login request and waits for a LoginEvent to route the user onward.
 * AndroidAnnotations generates LoginActivity_, which injects the views, beans, extras and
 * resources and wires the click and touch handlers below. mFailTime counts failed LoginEvents;
 * after the third failure a verification-code image is fetched in the background and later logins
 * must send that code. A language pick saves the locale and restarts this activity, carrying the
 * user and password values forward.
 */
package com.veldevia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.LanguageBean;
import com.branoro.bean.LoginBean;
import com.branoro.bean.RoleBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.bean.SettingBean;
import com.branoro.bean.SystemBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.util.SystemUtil;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.widget.ActionSheet;
import com.lannonix.unicorn.tools.AndroidUtils;

import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.Touch;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;
import org.androidannotations.annotations.res.StringRes;

/**
 * Views and injected beans are usable only from afterViews onward, because the generated subclass
 * binds them after the layout is inflated.
 */
@EActivity(R.layout.activity_out_login)
public class LoginActivity extends MdBaseActivity {
    @App
    ConnectApplication application;
    @ViewById
    EditText login_username_et, login_password_et, login_code_et;
    @ViewById
    ScrollView login_scrollview;
    @ViewById
    Button login;
    @ViewById
    LinearLayout code_layout;
    @Bean
    LoginBean loginBean;
    @ViewById
    ImageView login_img_code;
    @Bean
    SystemBean systemBean;
    @Bean
    ConnectApplicationBean applicationBean;
    @StringRes
    String base_ws, base_appkey, gesture_continue_to_use;
    @ViewById
    ImageButton login_user_clear, login_pwd_clear;
    @ViewById
    TextView login_forget_password, tv_gesture_tips;
    @StringArrayRes
    String[] languages;
    @Bean
    LanguageBean languageBean;
    /**
     * Index into the languages action sheet: 0 is English and 1 is Chinese. afterViews sets it
     * from the current locale, and clickChangeLanguage compares against it so picking the current
     * language does nothing.
     */
    int mLanguage;
    /**
     * Filled from extras when this activity restarts itself after a language change; clickLogin
     * overwrites both with the typed values.
     */
    @Extra
    String password, user;
    @Extra
    String code;
    @Bean
    MdRestErrorHandler restErrorHandler;
    @ViewById
    View layout_safe_first_recognize;
    @Bean
    RyConfigBean configBean;
    @Bean
    RoleBean roleBean;

    @Bean
    SettingBean settingBean;

    /**
     * Counts failures for this instance only, since it starts at 0 on each creation. Failures 1
     * and 2 keep the plain login; the third makes it 3, so the code field appears and clickLogin
     * then requires a code and calls doLoginCode.
     */
    int mFailTime = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both flags are assigned before super.onCreate, so the base class sees these values if it
        // reads them while creating.
        doNotStartService = true;
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    protected void afterViews(){
        login_username_et.addTextChangedListener(new LoginTextWatcher(login_username_et, login_user_clear));
        login_password_et.addTextChangedListener(new LoginTextWatcher(login_password_et, login_pwd_clear));

        login_username_et.setOnFocusChangeListener(new LoginFocusChange(login_username_et, login_user_clear, new int[]{com.branoro.core.R.drawable.ic_user, com.branoro.core.R.drawable.ic_user_input}, com.branoro.core.R.string.login_input_account));
        login_password_et.setOnFocusChangeListener(new LoginFocusChange(login_password_et, login_pwd_clear, new int[]{com.branoro.core.R.drawable.ic_pwd_lock, com.branoro.core.R.drawable.ic_pwd_lock_input}, com.branoro.core.R.string.login_input_password));

        // Hidden first; fillLastUserData below then sets the text, which fires the watchers and
        // shows the clear button again for any field it fills with a non-empty value.
        login_user_clear.setVisibility(View.INVISIBLE);
        login_pwd_clear.setVisibility(View.INVISIBLE);

        // Every non-English locale maps to index 1, so mLanguage is 0 only when the current
        // language is English.
        if (SystemUtil.getCurrentLocale(context).getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            mLanguage = 0;
        } else {
            mLanguage = 1;
        }

        fillLastUserData();

        login_forget_password.setVisibility(View.VISIBLE);
        // Hidden at start because mFailTime is 0; onEventMainThread shows it after the third
        // failure.
        code_layout.setVisibility(View.GONE);

    }

    /**
     * 填上次登录用户和密码数据
     */
    private void fillLastUserData() {
        //取用户和密码
        if(TextUtils.isEmpty(user)) {
            // Used only when no user extra was passed: the last saved login uid is read from the
            // preferences file named after the package. A non-empty value is also handed to
            // configuration as the user jid.
            user = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getString("sys_last_login_uid", "");
            if(!TextUtils.isEmpty(user)){
                configuration.setUserJid(user);
            }
        }

        if (!TextUtils.isEmpty(user)) {
            login_username_et.setText(user);
            // The password is filled only from the extra; the preferences supply the user name
            // alone, so after a plain launch the password field starts empty.
            if (!TextUtils.isEmpty(password)) {
                login_password_et.setText(password);
            } else {
                login_password_et.setText("");
            }
        } else {
            login_username_et.setText("");
            login_password_et.setText("");
        }
    }


    /**
     * Shows the given clear button while its field holds text and hides it once the field is
     * empty.
     */
    private class LoginTextWatcher implements TextWatcher {
        private View view;
        private ImageButton clear;
        private int id;

        public LoginTextWatcher(View view, ImageButton clear) {
            this.view = view;
            this.id = view.getId();
            this.clear = clear;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(s)) {
                clear.setVisibility(View.INVISIBLE);
            } else {
                clear.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }


    /**
     * icons[0] is the unfocused drawable and icons[1] the focused one. Gaining focus swaps in
     * icons[1], clears the hint, and shows the clear button only if text exists. Losing focus
     * hides the clear button even when text remains and restores icons[0] and the hint.
     */
    private class LoginFocusChange implements View.OnFocusChangeListener {
        private EditText editText;
        private ImageButton clearBtn;
        private int[] icons;
        private int hint;

        public LoginFocusChange(EditText editText, ImageButton clearBtn, int[] icons, int hint) {
            this.editText = editText;
            this.clearBtn = clearBtn;
            this.icons = icons;
            this.hint = hint;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                String result = editText.getText().toString();
                if (result.length() > 0) {
                    clearBtn.setVisibility(View.VISIBLE);
                }
                editText.setCompoundDrawablesWithIntrinsicBounds(icons[1], 0, 0, 0);
                editText.setHint("");
            } else {
                clearBtn.setVisibility(View.INVISIBLE);
                editText.setCompoundDrawablesWithIntrinsicBounds(icons[0], 0, 0, 0);
                editText.setHint(hint);
            }
        }
    }

    /**
     * Checks run in order, and the first failure shows a toast and returns before anything is
     * sent. For example, a password "abc" passes the empty check but fails the length check at 3 <
     * 4. The code is checked only once mFailTime is above 2.
     */
    @Click({R.id.login})
    void clickLogin() {
        user = login_username_et.getText().toString();
        password = AndroidUtils.getEditText(login_password_et);
        code = login_code_et.getText().toString();

        if (TextUtils.isEmpty(user)) {
            applicationBean.showToast(com.branoro.core.R.string.login_username_cannot_be_empty);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            applicationBean.showToast(com.branoro.core.R.string.login_password_cannot_be_empty);
            return;
        }
        if (password.length() < 4) {
            applicationBean.showToast(com.branoro.core.R.string.login_password_short);
            return;
        }
        if (mFailTime > 2){
            if (TextUtils.isEmpty(code)){
                applicationBean.showToast(com.branoro.core.R.string.login_code_cannot_be_empty);
                return;
            }
        }

        // The service intent and the REST request get the same credentials; which request is made
        // follows the same mFailTime threshold as the code check above.
        startService(ConnectIntentBuilder.buildXMPPServiceLogin(this, user, password));
        if (mFailTime > 2){
            loginBean.doLoginCode(user, password, code);
        } else {
            loginBean.doLogin(user, password);
        }


        // The loading view stays until onEventMainThread receives a LoginEvent and calls
        // hideLoading.
        showLoading();
    }

    /**
     * This handler and clickForget open the same forgot-password screen from two different views.
     */
    @Click(R.id.forget)
    void clickCannot(){
        startActivity(ConnectIntentBuilder.buildForgetPassword());
    }

    @Click(R.id.forget_password)
    void clickForget(){
        startActivity(ConnectIntentBuilder.buildForgetPassword());
    }

    @Click(R.id.language)
    void clickChangeLanguage() {
        // index follows the order of the languages array. Saving the locale and then starting a
        // fresh instance is what makes the new language show, since this instance keeps its old
        // resources.
        ActionSheet.ActionSheetListener listener = new ActionSheet.ActionSheetListener() {

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                if (mLanguage != index) {
                    mLanguage = index;
                    switch (mLanguage) {
                        case 0:
                            languageBean.saveSettingLanguage(Locale.ENGLISH);
                            break;
                        case 1:
                            languageBean.saveSettingLanguage(Locale.CHINESE);
                            break;
                    }

                    // NEW_TASK with CLEAR_TASK replaces the whole task with a fresh LoginActivity.
                    // The user and password passed are the field values from the extras or the
                    // last clickLogin, not text typed since then.
                    LoginActivity_.intent(LoginActivity.this).user(user).password(password).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
                    finish();
                }
            }

            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

            }
        };

        ActionSheet actionSheet = ActionSheet.createBuilder(LoginActivity.this, getSupportFragmentManager())
                .setCancelButtonTitle(com.branoro.style.R.string.cancel)
                .setOtherButtonTitles(languages).setCancelableOnTouchOutside(true).setListener(listener).build();

        actionSheet.show();
    }

    @Click(R.id.login_user_clear)
    void clickClearUser() {
        login_username_et.setText("");
    }

    @Click(R.id.login_pwd_clear)
    void clickClearPwd() {
        login_password_et.setText("");
    }

    /**
     * Acts only on finger lift by scheduling a scroll. Returning false lets the EditText still
     * handle the touch normally, so focus and cursor placement keep working.
     */
    @Touch({R.id.login_username_et, R.id.login_password_et, R.id.login_code_et})
    boolean onEditTextTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (v.getId() == R.id.login_username_et || v.getId() == R.id.login_password_et || v.getId() == R.id.login_code_et) {
                    changeScrollView();
                }
                break;
        }
        return false;
    }


    /**
     * Runs on the UI thread 500 ms after it is called. Scrolling to the view's own height is
     * clamped to the end of the scroll range, which moves the form to its bottom.
     */
    @UiThread(delay = 500, propagation = UiThread.Propagation.REUSE)
    void changeScrollView() {
        login_scrollview.smoothScrollTo(0, login_scrollview.getHeight());
    }

    /**
     * hideLoading comes first so the spinner started in clickLogin ends on both outcomes. The
     * Success branch returns early, and any other state only hides loading.
     */
    public void onEventMainThread(MdEvent.LoginEvent event) {
        hideLoading();
        switch (event.getState()) {
            case Success:
                // CONNECT_OUT picks its home screen by the user's roles; the other pack types go to
                // the main screen.
                switch (application.getPackType()){
                    case CONNECT_OUT:
                        hasRoleTags();
                        break;
                    default:
                        startActivity(ConnectIntentBuilder.buildMain("login").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish();
                        break;
                }
                return;
            case Fail:
                // The code image is loaded only when user is non-empty, because the download URL
                // needs the username. Every failure after the third loads a fresh image.
                mFailTime++;
                if (mFailTime > 2){
                    if (!TextUtils.isEmpty(user)) {
                        code_layout.setVisibility(View.VISIBLE);
                        downCodeImg();
                    }
                }
                break;
        }
    }

    /*************************
     * 以下是验证码相关start
     ***************************************************/
    @Click(R.id.login_img_code)
    void clickCodeImg() {
        downCodeImg();
    }

    /**
     * Runs off the UI thread because systemBean.downloadUrl fetches over the network. The username
     * is URI-encoded, so "a b" becomes "a%20b". A null result leaves the current image unchanged.
     */
    @Background
    void downCodeImg() {
        String url = base_ws + "/map/system/account/code?username=" + Uri.encode(user) + "&appKey=" + base_appkey + "&imgW=500&imgH=200";
        Drawable codeDraw = systemBean.downloadUrl(url);
        if (null != codeDraw) {
            showCodeImg(codeDraw);
        }
    }

    /**
     * Hops back to the UI thread, since ImageView may only be changed there.
     */
    @UiThread
    void showCodeImg(Drawable codeDraw) {
        login_img_code.setImageDrawable(codeDraw);
    }

    /***************************
     * 验证码相关end
     *******************************************/

    /*************************
     * 以下是指纹识别相关start
     *******************************************/


    @Click(R.id.is_gesture_password_safe)
    void clickRecognize(){

    }


    /**
     * Close and skip both go straight to the main screen with CLEAR_TOP, the same target as the
     * default Success branch.
     */
    @Click(R.id.safe_recognize_close)
    void clickCloseRecognize(){
        startActivity(ConnectIntentBuilder.buildMain("login").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Click(R.id.gesture_recognize_confirm_layout)
    void clickGestureRecognize(){
        // Proceeds only when the tips text equals gesture_continue_to_use; any other text makes
        // the click do nothing.
        if (TextUtils.equals(tv_gesture_tips.getText().toString(), gesture_continue_to_use)){
            startActivity(ConnectIntentBuilder.buildMain("login").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
    }

    @Click(R.id.gesture_recognize_skip_layout)
    void clickSkipRecognize(){
        startActivity(ConnectIntentBuilder.buildMain("login").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    /**
     * Picks between two different generated MainActivity_ classes: the one in this package for
     * users passing isOutRole, and the chain package's one otherwise. It finishes after either
     * start.
     */
    private void hasRoleTags(){
        if(isOutRole()){
            MainActivity_.intent(LoginActivity.this).from("login").flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
        }else{
            com.veldevia.chain.activity.MainActivity_.intent(LoginActivity.this).from("login").flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
        }
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Holds the same tags as ROLES_OUT plus "supplier".
     */
    private final String[] ROLES_OUT_CHAIN = { "shoppers", "super_DG", "supplier","mt_salesman","salesReport"};
    /**
     * Returns false when either the stored last-login uid or the role tag string is empty.
     * Matching is by substring: it returns true at the first listed tag contained anywhere in
     * user_rolestag.
     */
    public boolean isOutOrChainRole(){
        String jid= configBean.getConfiguration().getString("sys_last_login_uid");
        boolean result=false;
        if(!TextUtils.isEmpty(jid))
        {
            String rolestag= configBean.getConfiguration().getString("user_rolestag");
            if(!TextUtils.isEmpty(rolestag))
            {
                for(String tag:ROLES_OUT_CHAIN)
                    if(rolestag.contains(tag))
                        return result=true;
            }
        }
        return result;
    }

    private final String[] ROLES_OUT={"shoppers", "super_DG","mt_salesman","salesReport"};
    /**
     * Works like isOutOrChainRole without "supplier". A tag string containing only "supplier"
     * therefore returns false here, and hasRoleTags sends that user to the chain main screen.
     */
    public boolean isOutRole(){
        String jid= configBean.getConfiguration().getString("sys_last_login_uid");
        boolean result=false;
        if(!TextUtils.isEmpty(jid))
        {
            String rolestag= configBean.getConfiguration().getString("user_rolestag");
            if(!TextUtils.isEmpty(rolestag))
            {
                for(String tag:ROLES_OUT)
                    if(rolestag.contains(tag))
                        return result=true;
            }
        }
        return result;
    }
}
