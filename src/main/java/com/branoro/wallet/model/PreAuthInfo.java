package com.branoro.wallet.model;

/**
 * 实名认证预校验（已发短信验证码）。
 */
public class PreAuthInfo {
}
