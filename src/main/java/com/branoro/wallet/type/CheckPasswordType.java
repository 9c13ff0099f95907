package com.branoro.wallet.type;

/***
 * 业务描述：本类描述的是 检测密码结果
 */
public enum CheckPasswordType {
    /**
     * FAILED means the check itself failed, so the password state is unknown.
     */
    UNSET,//支付密码为空
    SET,//支付密码已设置
    FAILED//检测失败
}
