/*
 * Collects an amount from the user and hands it back to the calling screen as the double extra
 * "amount" with RESULT_OK. The confirm button is enabled only while change() sees a non-zero
 * amount with at most two decimals. Confirming rejects values above 1000, and pressing back
 * returns 0 instead of cancelling.
 */
package com.branoro.wallet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.connect.R;
import com.branoro.widget.ClearEditText;
import com.branoro.widget.ClearEditTextChangeListener;

import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_wallet_receipt_setting)
public class ReceiptSettingActivity extends MdBaseActivity implements ClearEditTextChangeListener {

    @ViewById(R.id.receipt_setting_amount)
    ClearEditText mAmountET;

    @ViewById(R.id.verify_code_next)
    Button mOKBtn;

    @Bean
    ConnectApplicationBean applicationBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base activity
        // creates itself.
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        mTitleBean.setTitleView(this, new CommonTitleBean.NavBarCallback() {

            @Override
            public void onClick(View view) {
                finish();
            }
        }, R.string.mc_wlt_receipt_set_money);
        mAmountET.setClearEditTextChangeListener(this);
        // Starts disabled; only change() turns it on once the text holds a valid amount.
        mOKBtn.setEnabled(false);
    }

    @Click(R.id.verify_code_next)
    void clickOk() {
        String input = mAmountET.getText().toString().trim();
        Double moneyFloat = Double.valueOf(input);
        // Strictly greater, so "1000" passes and "1000.01" shows the toast and keeps the screen
        // open.
        if(moneyFloat > 1000) {
            applicationBean.showToast("最多设置1000元");
            return;
        }

        finishPage(moneyFloat);

    }

    /**
     * 验证输入金额合法性
     */
    private boolean isOrderPay(String orderPay) {
        // One or more digits, an optional single dot, then up to two digits: "12.34" and "7."
        // match, "12.345" and ".5" do not.
        return Pattern.matches("\\d+[\\.]{0,1}\\d{0,2}", orderPay);
    }

    @Override
    public void onBackPressed() {
        // Back still reports RESULT_OK, with amount 0, so the caller always receives an "amount"
        // extra.
        finishPage(0);
    }

    private void finishPage(double amount) {
        Intent data = new Intent();
        data.putExtra("amount", amount);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void change(View view, boolean clearIconShown) {
        String money = mAmountET.getText().toString().trim();
        // Empty text or a lone "." would make Double.valueOf throw, so both disable the button
        // early.
        if (TextUtils.isEmpty(money) || TextUtils.equals(money, ".")) {
            mOKBtn.setEnabled(false);
            return;
        }

        double dMoney = Double.valueOf(money);

        // The regex is applied to the re-printed double, not the raw text: "007.5" becomes "7.5"
        // and "3" becomes "3.0", and both match.
        if (isOrderPay(String.valueOf(dMoney)) && Double.parseDouble(money) != 0)
            mOKBtn.setEnabled(true);
        else
            mOKBtn.setEnabled(false);
    }
}
