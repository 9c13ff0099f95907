package com.branoro.wallet.model;

/**
 * 找回支付密码预校验（已发短信验证码）。
 */
public class PreResetPayPwdInfo {
}
