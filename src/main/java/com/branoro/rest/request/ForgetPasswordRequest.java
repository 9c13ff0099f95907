package com.branoro.rest.request;

/**
 * A forgotten-password claim: the account, its card (employee) number and its mobile number.
 */
public class ForgetPasswordRequest extends BaseRequest {

    private String username;
    private String cardno;
    private String mobile;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setCardno(String cardno) {
        this.cardno = cardno;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
