/*
 * Takes the last six characters of the trimmed account id; for example "  abcdefgh123456 " trims
 * to "abcdefgh123456" and gives "123456", while an empty id or one shorter than six gives null.
 */
package com.veldevia.bean;

import android.text.TextUtils;

import com.branoro.bean.BaseBean;

import org.androidannotations.annotations.EBean;

/**
 * 员工自助（MMP）工具：MMP 版以身份证号作为登录账号，账号后六位即身份证后六位。
 */
@EBean
public class EssToolsBean extends BaseBean {

    /**
     * 身份证后六位（含末位 X），账号不足六位时返回 null
     */
    public String getIdcardLast6Num(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        String idcard = uid.trim();
        return idcard.length() >= 6 ? idcard.substring(idcard.length() - 6) : null;
    }
}
