/*
 * Package-private contract for a password entry widget: callers write, clear and read its text,
 * switch between masked and visible display, choose a PasswordType, and register a
 * GridPasswordView change listener.
 */
package com.branoro.wallet.widget.gridpasswordview;

interface PasswordView {

    void clearPassword();

    void setPassword(String password);

    /**
     * 切换文本和密码状态
     */
    void togglePasswordVisibility();

    String getPassWord();

    /**
     * 设置密码或者文本
     *
     * @param passwordVisibility true为设置文本，false为设置非文本
     */
    void setPasswordVisibility(boolean passwordVisibility);

    /**
     * 设置文本类型
     *
     * @param type 密码输入类型
     */
    void setPasswordType(PasswordType type);

    /**
     * 设置密码输入监听和完成监听
     */
    void setOnPasswordChangedListener(GridPasswordView.OnPasswordChangedListener onPasswordChangedListener);

}
