package com.branoro.wallet.widget.gridpasswordview;

/**
 * Passed to setPasswordType to choose the password grid's input kind.
 */
public enum PasswordType {
    NUMBER, // 纯数字
    TEXT, // 文本
    TEXTVISIBLE, // 可视密码
    TEXTWEB // 网络文本
}
