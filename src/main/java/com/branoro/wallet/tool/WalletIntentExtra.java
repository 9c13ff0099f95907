/*
 * Constants for wallet intents, added to the shared IntentExtra set: a request code for password
 * verification, extra keys for its result, the old password, reset, amount, pay info and transfer
 * data, and the flag values "1" for change and "0" for forgot password.
 */
package com.branoro.wallet.tool;

import com.branoro.common.constans.IntentExtra;

/***
 * 业务描述：本类描述的是 钱包的额外字段属性
 */
public class WalletIntentExtra extends IntentExtra {

    public static final int INTENT_EXTRA_VERIFY_SETTING_PASSWORD_REQUEST_CODE = 1;

    public static final String INTENT_EXTRA_VERIFY_SETTING_PASSWORD_RESULT = "intent_extra_verify_setting_password_result";

    //旧的密码
    public static final String INTENT_EXTRA_OLD_PWD = "intent_extra_old_pwd";

    //向当前activity传递参数 0-忘记密码 1-修改密码
    //修改密码标志
    public static final String INTENT_EXTRA_PASSWORD_CHANGE = "1";
    //忘记密码标志
    public static final String INTENT_EXTRA_PASSWORD_FORGOT = "0";

    //传递参数 reset
    public static final String INTENT_EXTRA_RESET = "intent_extra_reset";

    public static final String INTENT_EXTRA_SET_AMOUNT_VALUE = "intent_extra_set_amount_value";

    public static final String INTENT_EXTRA_WALLET_PAYINFO = "intent_extra_wallet_payinfo";

    //转账金额
    public static final String INTENT_WALLET_TRANSFER_MONEY = "intent_wallet_transfer_money";

    //转账名称
    public static final String INTENT_WALLET_TRANSFER_NAME = "intent_wallet_transfer_name";
}
