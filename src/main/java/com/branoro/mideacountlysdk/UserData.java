/*
 * Holds the four user fields that Countly adds to its reports; each starts as null, base events
 * include only the fields that are set, and behavior and crash reports use only the account.
 */
package com.branoro.mideacountlysdk;

public class UserData {

    private String user_account;            // 用户账号
    private String user_dept;               // 所在部门
    private String user_post;               // 职位
    private String user_role;               // 角色

    public String getUser_account() {
        return user_account;
    }

    public void setUser_account(String user_account) {
        this.user_account = user_account;
    }

    public String getUser_dept() {
        return user_dept;
    }

    public void setUser_dept(String user_dept) {
        this.user_dept = user_dept;
    }

    public String getUser_post() {
        return user_post;
    }

    public void setUser_post(String user_post) {
        this.user_post = user_post;
    }

    public String getUser_role() {
        return user_role;
    }

    public void setUser_role(String user_role) {
        this.user_role = user_role;
    }
}
