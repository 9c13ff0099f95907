package com.branoro.wallet.model;

/**
 * 开户结果。
 */
public class CreateInfo {
}
