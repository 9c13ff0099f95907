package com.branoro.wallet.type;

/**
 * 交易种类，充值、提现、皮包充值等产生 交易或者可以下单的种类
 */

public enum TradeType {
    /*钱包充值*/
    RECHARGE,

    /*皮包充值--*/
    TOPUP,

    /*钱包提现--*/
    WITHDRAW,

    /*转账转账*/
    TRANSFER,

    /*钱包电子卡*/
    ECARD,

    /*红包*/
    LUCKY_MONEY,

    /*钱包商户通用支付*/
    COMMON_TRADE_PAY,

    /*钱包商户查询*/
    COMMON_TRADE_CHECK
}
