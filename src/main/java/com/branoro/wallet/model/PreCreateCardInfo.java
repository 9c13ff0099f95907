package com.branoro.wallet.model;

/**
 * 绑卡预校验（已发短信验证码）。
 */
public class PreCreateCardInfo {
}
