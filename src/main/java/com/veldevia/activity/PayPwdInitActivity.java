/*
 * Lets a user who has no pay password set one, by filling the grid password view with the custom
 * keyboard. Filling the last cell sends the digits to initPayPwd on a background thread. On
 * success the user record is queried again, a toast appears, the keyboard is hidden and the page
 * closes. The title bar's back arrow simply closes the page.
 */
package com.veldevia.activity;

import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.view.View;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.wallet.bean.KeyboardBean;
import com.branoro.wallet.widget.gridpasswordview.GridPasswordView;
import com.veldevia.bean.OutWalletBean;
import com.veldevia.model.BaseWalletInfo;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_out_pay_pwd_init)
public class PayPwdInitActivity extends MdBaseActivity {
    @Bean
    OutWalletBean mWalletBean;
    @Bean
    ConnectApplicationBean mApplicationBean;
    @ViewById(R.id.gpv_normal)
    GridPasswordView mPasswordET;
    @Bean
    KeyboardBean mKeyboardBean;
    @ViewById(R.id.keyboard_view)
    KeyboardView keyboardView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class's
        // onCreate runs.
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        mTitleBean.setTitleView(this, new CommonTitleBean.NavBarCallback() {
            @Override
            public void onClick(View v) {
                finishPage();
            }
        }, R.string.out_wlt_set_pay_pwd);
        mKeyboardBean.init(this, keyboardView, mPasswordET);
        mPasswordET.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {

            @Override
            public void onMaxLength(String psw) {
                // A single full-length entry triggers the request; there is no second confirmation
                // entry.
                requestInitPayPwd(psw);
            }

            @Override
            public void onChanged(String psw) {

            }

        });
    }

    @Background
    void requestInitPayPwd(String pwd) {
        try {
            showLoading();
            // If the result is null or unsuccessful, nothing more happens: the page stays open
            // with the entered digits. Exceptions are only logged.
            BaseWalletInfo mBaseWalletInfo = mWalletBean.initPayPwd(pwd);
            if (mBaseWalletInfo != null && mBaseWalletInfo.isSuccess()) {
                // Refreshes the bean's user info before the success UI, so later reads see that a
                // pay password now exists.
                mWalletBean.queryUser();
                refreshPreInitPayPwdUI(true);
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // Placed in finally, so loading is hidden on success, on failure and on exceptions.
            hideLoading();
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshPreInitPayPwdUI(boolean isSuccess) {
        // The false branch clears the cells so the password can be typed again.
        if (isSuccess) {
            mApplicationBean.showToast(R.string.out_wlt_set_pay_pwd_successfully);
            mKeyboardBean.hideKeyboard(keyboardView);
            finish();
        } else {
            mPasswordET.clearPassword();
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void finishPage() {
        finish();
    }
}
