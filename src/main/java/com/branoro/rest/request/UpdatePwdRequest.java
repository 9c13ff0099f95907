/*
 * Password change body filled through its setters; nothing here compares newPwd with confirmPwd.
 */
package com.branoro.rest.request;

/**
 * A password change: the old password and the new one twice.
 */
public class UpdatePwdRequest extends BaseRequest {

    private String username;
    private String oldPwd;
    private String newPwd;
    /**
     * Pass the same text as newPwd; a mismatched pair is stored unchanged.
     */
    private String confirmPwd;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setOldPwd(String oldPwd) {
        this.oldPwd = oldPwd;
    }

    public void setNewPwd(String newPwd) {
        this.newPwd = newPwd;
    }

    public void setConfirmPwd(String confirmPwd) {
        this.confirmPwd = confirmPwd;
    }
}
