package com.branoro.wallet.type;

/**
 * 附加类型操作，即操作界面
 *
 */

public enum BindCardType {

    /**
     * Appending new constants at the end keeps existing ordinal values unchanged.
     */
    REAL_NAME_AUTH,// 实名认证
    BIND_CARD_ONLY,// 仅绑行卡
    ADD_NEW_CARD// 增加新卡(弹出列表页面)

}
