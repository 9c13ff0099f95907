package com.branoro.wallet.model;

/**
 * 修改支付密码结果。
 */
public class PreModifyPayPwdInfo {
}
