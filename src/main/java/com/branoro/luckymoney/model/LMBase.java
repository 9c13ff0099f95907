package com.branoro.luckymoney.model;

/**
 * Every red-envelope server reply carries a code; 1 is success, the others are listed in
 * LMBean.statusMessages.
 */
public class LMBase {

    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return code == 1;
    }
}
