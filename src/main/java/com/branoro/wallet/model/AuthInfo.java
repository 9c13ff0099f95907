package com.branoro.wallet.model;

/**
 * 实名认证结果。
 */
public class AuthInfo {
}
