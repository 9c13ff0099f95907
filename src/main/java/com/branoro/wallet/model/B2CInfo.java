package com.branoro.wallet.model;

/**
 * b2c 支付结果；非空即支付成功。
 */
public class B2CInfo {
}
