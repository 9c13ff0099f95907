package com.branoro.wallet.model;

/**
 * 转账结果；非空即转账成功。
 */
public class TransferInfo {
}
