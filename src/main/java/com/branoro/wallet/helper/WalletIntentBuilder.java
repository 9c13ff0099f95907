/*
 * Static helpers that build implicit Intents for the wallet screens, one action per screen, and
 * attach whatever data that screen needs as extras. Each action string is the inherited
 * INTENT_ACTION_MIDEA prefix followed by a screen name. The receiving screen has to read each
 * extra with the same key and type used here. The class holds no state, so the builders can be
 * called in any order.
 */
package com.branoro.wallet.helper;

import android.content.Intent;

import com.branoro.helper.IntentBuilder;
import com.branoro.wallet.model.PayInfo;
import com.branoro.wallet.rest.result.PaymentRecordResult;

public class WalletIntentBuilder extends IntentBuilder {

    /**
     * Each action is the prefix plus the screen name, and Android delivers the Intent by matching
     * this full string. A receiving component has to declare exactly this concatenated value, so
     * renaming a constant or the prefix changes which screen opens.
     */
    protected static final String INTENT_ACTION_ChangeDetailActivity = INTENT_ACTION_MIDEA
            + "ChangeDetailActivity";

    protected static final String INTENT_ACTION_ReceiptSettingActivity = INTENT_ACTION_MIDEA
            + "ReceiptSettingActivity";

    protected static final String INTENT_ACTION_PayPageActivity = INTENT_ACTION_MIDEA
            + "PayPageActivity";

    protected static final String INTENT_ACTION_PaySettingModeActivity = INTENT_ACTION_MIDEA
            + "PaySettingModeActivity";

    protected static final String INTENT_ACTION_PaySettingSmallActivity = INTENT_ACTION_MIDEA
            + "PaySettingSmallActivity";

    protected static final String INTENT_ACTION_PaySettingPasswordActivity = INTENT_ACTION_MIDEA
            + "PaySettingPasswordActivity";

    protected static final String INTENT_ACTION_PasswordSettingActivity = INTENT_ACTION_MIDEA
            + "PasswordSettingActivity";

    protected static final String INTENT_ACTION_RechargeResultActivity = INTENT_ACTION_MIDEA
            + "RechargeResultActivity";
    
    
    public static Intent buildChangeDetail(PaymentRecordResult.content detail){
        // The record goes under the key "change_datail_data", spelled exactly as it is, and the
        // detail screen has to use the same spelling to get it back.
        Intent intent = new Intent(INTENT_ACTION_ChangeDetailActivity);
        intent.putExtra("change_datail_data", detail);
        
        return intent;
    }
    
    public static Intent buildReceiptSetting(){
        return new Intent(INTENT_ACTION_ReceiptSettingActivity);
    }
    
    

    /**
     * 支付页面，带上要支付的订单。
     */
    public static Intent buildPayPage(PayInfo payInfo) {
        // The PayInfo is attached under "pay_info", so the pay page can read the order it is asked
        // to pay.
        Intent intent = new Intent(INTENT_ACTION_PayPageActivity);
        intent.putExtra("pay_info", payInfo);
        return intent;
    }

    /**
     * 支付方式设置。
     */
    public static Intent buildPaySettingMode() {
        return new Intent(INTENT_ACTION_PaySettingModeActivity);
    }

    /**
     * 小额免密设置。
     */
    public static Intent buildPaySettingSmall() {
        return new Intent(INTENT_ACTION_PaySettingSmallActivity);
    }

    /**
     * 验证支付密码后保存设置；结果在 "intent_extra_verify_setting_password_result"。
     */
    public static Intent buildVerifyPaysettingPassword() {
        return new Intent(INTENT_ACTION_PaySettingPasswordActivity);
    }

    /**
     * 设置支付密码，reset "0" 忘记密码，"1" 修改密码。
     */
    public static Intent buildSetPassword(String reset) {
        Intent intent = new Intent(INTENT_ACTION_PasswordSettingActivity);
        // The reset value is stored unchanged under "intent_extra_reset". Nothing here checks it,
        // so any string, including null, reaches the receiver.
        intent.putExtra("intent_extra_reset", reset);
        return intent;
    }

    /**
     * 充值结果：金额（元）和是否成功。
     */
    public static Intent buildRechargeResultActivity(double money, boolean success) {
        // The amount is stored as a double and the flag as a boolean, so the receiver has to use
        // the double and boolean getters with the keys "money" and "success". For example, a call
        // with 50.0 and true puts both values in the same Intent.
        Intent intent = new Intent(INTENT_ACTION_RechargeResultActivity);
        intent.putExtra("money", money);
        intent.putExtra("success", success);
        return intent;
    }

}
