/*
 * Shows the wallet payment settings screen and opens the pay-mode and small-amount sub-screens
 * through intents from WalletIntentBuilder. Its status line reads on or off from
 * SettingBean.isPasswordPay(). The status is read again on every resume, so a change saved by a
 * sub-screen shows once the user comes back.
 */
package com.branoro.wallet.activity;

import android.widget.TextView;

import com.branoro.activity.MdBaseActivity;
import com.branoro.connect.R;
import com.branoro.wallet.bean.SettingBean;
import com.branoro.wallet.helper.WalletIntentBuilder;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 支付设置界面
 */
@EActivity(R.layout.activity_wallet_paysetting)
public class PaySettingActivity extends MdBaseActivity {
    @Bean
    SettingBean settingBean;

    @ViewById(R.id.status)
    TextView statusTV;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(R.string.wallet_pay_setting_title));

        refreshStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the read from afterViews so the text follows values saved while another screen
        // was on top.
        refreshStatus();
    }

    @Click(R.id.pay_mode)
    void payMode() {
        startActivity(WalletIntentBuilder.buildPaySettingMode());
    }

    @Click(R.id.pay_small)
    void paySmall() {
        startActivity(WalletIntentBuilder.buildPaySettingSmall());
    }

    private void refreshStatus() {
        statusTV.setText(settingBean.isPasswordPay() ? getString(R.string.wallet_pay_setting_status_on) : getString(R.string.wallet_pay_setting_status_off));
    }
}
