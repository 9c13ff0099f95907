/*
 * Keeps the wallet's payment settings and recharge-mode choices. PaySettingBuilder collects limits
 * and options into a PayLimitRequest, commit sends it through WalletBean, and on success
 * getAllPaymentSetting refreshes the cached content read by the getters. Recharge modes live in
 * the RyConfigBean configuration as a string of digits, each an index into the wallet_pay_mode
 * string array. savePayMode writes that string, and getPayMode and getPayModeNumber read it back,
 * falling back to defaults when the feature flag is off or the string is empty.
 */
package com.branoro.wallet.bean;

import android.content.Context;
import android.text.TextUtils;

import com.branoro.bean.BaseBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.common.config.URL;
import com.branoro.connect.R;
import com.branoro.wallet.rest.request.PayLimitRequest;
import com.branoro.wallet.rest.result.PaymentSettingResult;
import com.branoro.wallet.type.PayModeType;
import com.lannonix.unicorn.storage.interfaces.RyConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class SettingBean extends BaseBean {

    private static final String TRADE_CHANNEL = "tradeChannel";
    private static final String DAY_PAY_LIMIT = "daypayLimit";
    private static final String MONTH_PAY_LIMIT = "monthpayLimit";
    private static final String PASSWORD_PAY = "passwordPay";
    private static final String PASSWORD_PAY_LIMIT = "passwordPayLimit";

    @Bean
    RyConfigBean configBean;

    /**
     * Each setter changes the same request and returns the builder for chaining; settings left
     * unset keep whatever the request starts with.
     */
    static public class PaySettingBuilder {
        private PayLimitRequest request = new PayLimitRequest();
        private Context contxt;

        public PaySettingBuilder(String uid) {
            request.setAppKey(URL.APPKEY);
            request.setUsername(uid);
        }

        public PaySettingBuilder setTradeChannel(PayModeType type) {
            if (type != null && request != null)
                request.setTradeChannel(type.getChannel());
            return this;
        }

        public PaySettingBuilder setDayPayLimit(double limit) {
            if (request != null)
                request.setDaypayLimit(limit);
            return this;
        }

        public PaySettingBuilder setMonthPayLimit(double limit) {
            if (request != null)
                request.setMonthpayLimit(limit);
            return this;
        }

        public PaySettingBuilder setPasswordPay(boolean open) {
            if (request != null)
                request.setPasswordPay(open);
            return this;
        }

        public PaySettingBuilder setPasswordPayLimit(double limit) {
            if (request != null)
                request.setPasswordPayLimit(limit);
            return this;
        }

        /**
         * Returns the send result; only a successful send reloads the cached settings of the
         * SettingBean singleton.
         */
        public boolean commit(Context contxt) {
            boolean result = WalletBean_.getInstance_(contxt).setPaymentSetting(request);
            if(result) {
                SettingBean_.getInstance_(contxt).getAllPaymentSetting();
            }
            return result;
        }

    }

    @Bean
    WalletBean mWalletBean;
    private PaymentSettingResult.content mSetting;
    private PaymentSettingResult mPaymentSettingResult;

    @Override
    @AfterInject
    protected void afterInject() {
        super.afterInject();
    }


    /**
     * The cached content is replaced only when a result with content arrives; otherwise the
     * previous content stays, and before any load the getters return null, 0 or false.
     */
    public void getAllPaymentSetting() {

        mPaymentSettingResult = mWalletBean.getPaymentSettingResult();
        if (mPaymentSettingResult != null && mPaymentSettingResult.getContent() != null)
            mSetting = mPaymentSettingResult.getContent();
    }

    public String getTradechannel() {
        return mSetting != null ? mSetting.getTradeChannel() : null;
    }

    public double getDayPayLimit() {
        return mSetting != null ? mSetting.getDaypayLimit() : 0;
    }

    public double getMonthPayLimit() {
        return mSetting != null ? mSetting.getMonthpayLimit() : 0;
    }

    public boolean isPasswordPay() {
        return mSetting != null ? mSetting.isPasswordPay() : false;
    }

    public double getPasswordPayLimit() {
        return mSetting != null ? mSetting.getPasswordPayLimit() : 0;
    }

    public String[] getPayMode() {

        String rechargeMode = configBean.getConfiguration().getString("user_wallet_recharge_mode");
        String[] defaultStringArray = context.getResources().getStringArray(R.array.wallet_pay_mode);

        String[] payModes;
        // 如果未开启支付方式设置或者值为空，使用默认支付方式
        if (!isPayModeEnable() || TextUtils.isEmpty(rechargeMode))
            payModes = defaultStringArray;
        else {
            // Each character is read as one digit and used as an index: with "20" the result is
            // the third and then the first default entry. A non-digit character throws
            // NumberFormatException, and a digit past the array end throws
            // ArrayIndexOutOfBoundsException.
            payModes = new String[rechargeMode.length()];
            for (int i = 0; i < rechargeMode.length(); i++) {
                payModes[i] = defaultStringArray[Integer.parseInt(String.valueOf(rechargeMode.charAt(i)))];
            }
        }
        return payModes;
    }

    public List<Integer> getPayModeNumber() {

        String rechargeMode = configBean.getConfiguration().getString("user_wallet_recharge_mode");

        List<Integer> payMode = new ArrayList<>();
        // 如果未开启支付方式设置或者值为空，使用默认支付方式
        if (!isPayModeEnable() || TextUtils.isEmpty(rechargeMode)) {
            // The fallback here is indices 0 and 1 only, while getPayMode falls back to the whole
            // default array.
            payMode.add(0);
            payMode.add(1);
        } else {
            for (int i = 0; i < rechargeMode.length(); i++) {
                payMode.add(Integer.parseInt(String.valueOf(rechargeMode.charAt(i))));
            }
        }
        return payMode;
    }

    public void savePayMode(String[] mode) {
        if (mode != null) {
            String[] defaultMode = context.getResources().getStringArray(R.array.wallet_pay_mode);
            RyConfiguration.Editor editor = configBean.getConfiguration().edit();

            // 以默认支付方式数组中的下标保存所选支付方式
            StringBuilder sb = new StringBuilder();
            // For each selected label, every default entry equal to it appends its index, and
            // labels with no match are skipped; selecting the third and then the first entry
            // stores "20".
            for (int i = 0; i < mode.length; i++) {
                for (int j = 0; j < defaultMode.length; j++) {
                    if (TextUtils.equals(mode[i], defaultMode[j]))
                        sb.append(String.valueOf(j));
                }
            }

            editor.putString("user_wallet_recharge_mode", sb.toString());
            // The stored string is what getPayMode and getPayModeNumber read while the mode
            // setting is enabled.
            editor.apply();
        }
    }

    public boolean isPayModeEnable() {
        // When this flag is false, both readers ignore the stored mode string and use their
        // defaults.
        return configBean.getConfiguration().getBoolean("user_wallet_pay_mode_enable");
    }

    public void setPayModeEnable(boolean enable) {
        RyConfiguration.Editor edit = configBean.getConfiguration().edit();

        edit.putBoolean("user_wallet_pay_mode_enable", enable);
        edit.apply();
    }
}
