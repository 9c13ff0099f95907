/*
 * Edits the small-amount password-free setting: a switch for the feature and a radio group of five
 * preset limits read from a string array. The fields enable and payValue hold the edits; the
 * switch and radio listeners update them, and the notice text shows the current limit. Leaving
 * through the action bar's left button compares them with SettingBean and asks for the payment
 * password when either differs. A passed check runs save() in the background, which commits both
 * through SettingBean.PaySettingBuilder and closes the screen only when the commit succeeds.
 */
package com.branoro.wallet.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.branoro.ConnectApplication;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.ApplicationBean;
import com.branoro.connect.R;
import com.branoro.helper.CustomActionBar;
import com.branoro.wallet.bean.SettingBean;
import com.branoro.wallet.helper.WalletIntentBuilder;
import com.branoro.wallet.tool.WalletIntentExtra;
import com.branoro.widget.SwitchButton;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;
import org.androidannotations.annotations.res.StringRes;

/**
 * 小额免密设置界面
 */
@EActivity(R.layout.activity_wallet_paysetting_small)
public class PaySettingSmallActivity extends MdBaseActivity {
    @App
    ConnectApplication application;

    /**
     * 小额免密设置Switch
     */
    @ViewById(R.id.setting_small)
    SwitchButton settingSmallSB;
    /**
     * 免密额度radiogruop
     */
    @ViewById(R.id.limit_money_value)
    RadioGroup limitMoneyValueRG;

    @ViewById(R.id.small_free_first)
    RadioButton mSmallFirstRB;
    @ViewById(R.id.small_free_second)
    RadioButton mSmallSecondRB;
    @ViewById(R.id.small_free_three)
    RadioButton mSmallThreeRB;
    @ViewById(R.id.small_free_four)
    RadioButton mSmallFourRB;
    @ViewById(R.id.small_free_five)
    RadioButton mSmallFveiRB;

    @ViewById(R.id.pay_setting_small_notice)
    TextView mNoticeTV;

    @Bean
    SettingBean settingBean;
    @Bean
    ApplicationBean mApplicationBean;

    @StringArrayRes(R.array.wallet_pay_small_free_money)
    String[] mSmallFrees;
    @StringRes(R.string.wallet_yuan)
    String mYuan;

    /**
     * Edited state of the feature switch, compared in back() with the stored flag.
     */
    private boolean enable;
    /**
     * Edited limit; it starts from getDayPayLimit() and is then replaced by whichever preset the
     * radio group checks.
     */
    private double payValue;


    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(R.string.pay_setting_small_title));
        getCustomActionBar().setActionBarListener(new CustomActionBar.ActionBarClickListener() {
            @Override
            public void leftClick() {
                back();
            }
        });
        enable = settingBean.isPasswordPay();
        payValue = settingBean.getDayPayLimit();
        settingSmallSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    limitMoneyValueRG.setVisibility(View.VISIBLE);
                    enable = true;
                } else {
                    limitMoneyValueRG.setVisibility(View.GONE);
                    enable = false;
                }
            }
        });
        limitMoneyValueRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked button to index 0 to 4 of mSmallFrees; an id outside the five,
                // such as -1 when nothing is checked, leaves 0.0.
                double result = 0.0d;
                switch (checkedId) {
                    case R.id.small_free_first:
                        result = Double.valueOf(mSmallFrees[0]);
                        break;
                    case R.id.small_free_second:
                        result = Double.valueOf(mSmallFrees[1]);
                        break;
                    case R.id.small_free_three:
                        result = Double.valueOf(mSmallFrees[2]);
                        break;
                    case R.id.small_free_four:
                        result = Double.valueOf(mSmallFrees[3]);
                        break;
                    case R.id.small_free_five:
                        result = Double.valueOf(mSmallFrees[4]);
                        break;
                }
                payValue = result;
                mNoticeTV.setText(String.format(getString(R.string.wallet_paysetting_notice), payValue));
            }
        });
        // Both listeners are attached before this point, so setting the switch and the radio group
        // can run them and overwrite enable and payValue.
        if (settingBean.isPasswordPay()) {
            limitMoneyValueRG.setVisibility(View.VISIBLE);
            settingSmallSB.setChecked(true);
        } else {
            settingSmallSB.setChecked(false);
            limitMoneyValueRG.setVisibility(View.GONE);
        }
        mNoticeTV.setText(String.format(getString(R.string.wallet_paysetting_notice), payValue));
        // When the check changes the selection, the radio listener sets payValue to that preset,
        // replacing the day limit read above.
        resumeLimitValue();
        initRadioButton();
    }


    private void initRadioButton() {
        // Labels each button with its preset amount followed by the currency text.
        mSmallFirstRB.setText(mSmallFrees[0] + mYuan);
        mSmallSecondRB.setText(mSmallFrees[1] + mYuan);
        mSmallThreeRB.setText(mSmallFrees[2] + mYuan);
        mSmallFourRB.setText(mSmallFrees[3] + mYuan);
        mSmallFveiRB.setText(mSmallFrees[4] + mYuan);
    }

    @Background
    void save() {
        // Runs on a background thread; commit returns whether the save succeeded.
        showLoading();
        boolean mSuccess = new SettingBean.PaySettingBuilder(application.getUid())
                .setPasswordPay(enable)
                .setPasswordPayLimit(payValue).commit(this);
        if (mSuccess) {
            mApplicationBean.showToast(R.string.wallet_pay_setting_save_current_success);
            // Success closes the screen through the UI thread; failure shows a long toast and
            // keeps the screen open.
            complete();
        } else {
            noticeFailed();
        }
        hideLoading();
    }

    /**
     * REUSE runs the call directly when already on the UI thread and posts it otherwise, as when
     * it is called from save()'s background thread.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void complete() {
        finish();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void noticeFailed() {
        Toast.makeText(this, getString(R.string.wallet_paysetting_small_commit_fail), Toast.LENGTH_LONG).show();
    }

    private void resumeLimitValue() {
        // The stored limit is cast to int, dropping any fraction (99.9 becomes 99), and compared
        // with each preset parsed as an integer; with no match, it falls back to the first preset.
        int value = (int) settingBean.getPasswordPayLimit();
        if (value == Integer.valueOf(mSmallFrees[0])) {
            limitMoneyValueRG.check(R.id.small_free_first);
        } else if (value == Integer.valueOf(mSmallFrees[1])) {
            limitMoneyValueRG.check(R.id.small_free_second);
        } else if (value == Integer.valueOf(mSmallFrees[2])) {
            limitMoneyValueRG.check(R.id.small_free_three);
        } else if (value == Integer.valueOf(mSmallFrees[3])) {
            limitMoneyValueRG.check(R.id.small_free_four);
        } else if (value == Integer.valueOf(mSmallFrees[4])) {
            limitMoneyValueRG.check(R.id.small_free_five);
        } else {
            limitMoneyValueRG.check(R.id.small_free_first);
        }
    }

    private void back() {
        // Any difference from the stored flag or the password-pay limit needs password
        // verification; otherwise the screen closes at once.
        if (enable != settingBean.isPasswordPay() || payValue != settingBean.getPasswordPayLimit()) {
            startActivityForResult(WalletIntentBuilder.buildVerifyPaysettingPassword(), WalletIntentExtra.INTENT_EXTRA_VERIFY_SETTING_PASSWORD_REQUEST_CODE);
            overridePendingTransition(0, 0);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for this request code that carries the verification extra is acted on.
        if (resultCode != Activity.RESULT_OK || requestCode != WalletIntentExtra.INTENT_EXTRA_VERIFY_SETTING_PASSWORD_REQUEST_CODE
                || data == null || !data.getExtras().containsKey("intent_extra_verify_setting_password_result")) {
            return;
        }
        boolean result = data.getExtras().getBoolean("intent_extra_verify_setting_password_result");
        // A pass saves and closes if the commit succeeds; a fail or cancel closes without saving.
        if (result) {
            save();
        } else {
            finish();
        }
    }
}
