package com.branoro.wallet.model;

/**
 * 设置支付密码预校验（已发短信验证码）。
 */
public class PreInitPayPwdInfo {
}
