/*
 * Menu for the payment password, with entries to change it or to recover it. afterViews reads the
 * package type from the application. Each click then picks between this wallet's own activities
 * for CONNECT and the veldevia activities for CONNECT_OUT.
 */
package com.branoro.wallet.activity;

import android.os.Bundle;
import android.view.View;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.config.PackageType;
import com.branoro.connect.R;
import com.veldevia.activity.PayPwdModifyActivity_;
import com.veldevia.activity.PayPwdRetrieveActivity_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

@EActivity(R.layout.activity_wallet_password_manage)
public class PasswordManageActivity extends MdBaseActivity {

    @Bean
    ConnectApplicationBean applicationBean;

    private PackageType type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        mTitleBean.setTitleView(this, new CommonTitleBean.NavBarCallback() {
            @Override
            public void onClick(View clickType) {
                finish();
            }
        }, R.string.mc_wlt_pwd_manage);

        // type is assigned here, so the click handlers rely on afterViews having run first.
        type = application.getPackType();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void finishPage() {
        finish();
    }

    @Click(R.id.modify_pay_password)
    void clickChangePaymentPassword() {
        // CONNECT opens the wallet's PasswordModifyActivity, CONNECT_OUT opens
        // PayPwdModifyActivity, and any other value starts nothing.
        switch (type) {
            case CONNECT:
                PasswordModifyActivity_.intent(this).start();
                break;
            case CONNECT_OUT:
                PayPwdModifyActivity_.intent(this).start();
                break;
        }

    }

    @Click(R.id.retrieve_pay_password)
    void clickForgetPaymentPassword() {
        // Same choice as for changing the password, but between the two retrieve activities.
        switch (type) {
            case CONNECT:
                PasswordRetrieveActivity_.intent(this).start();
                break;
            case CONNECT_OUT:
                PayPwdRetrieveActivity_.intent(this).start();
                break;
        }
    }
}
