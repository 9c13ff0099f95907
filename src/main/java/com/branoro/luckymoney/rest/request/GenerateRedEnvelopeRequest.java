/*
 * Collects the fields of a new envelope as strings, so callers must format numbers and amounts
 * before setting them, and Gson writes them unchanged. Being Serializable lets it travel in an
 * Intent extra between screens; only total_amount has a getter, and the rest are read through
 * Gson's reflection when the form is built.
 */
package com.branoro.luckymoney.rest.request;

import java.io.Serializable;

/**
 * 生成红包：发送人、接收会话、金额（元）和支付方式。Passed to PayActivity as an extra, then sent
 * with the pay fields filled.
 * The field names are the form keys: LMBean turns this bean into a sorted form through Gson.
 */
public class GenerateRedEnvelopeRequest implements Serializable {

    /**
     * Field names stay as written, underscores included: renaming one changes the form key the
     * server receives.
     */
    private String jid;
    private String received_id;
    private String received_ids;
    private String message;
    private String quantity;
    private String total_amount;
    private String type;
    private String unit_amount;
    private String src;
    private String ssoToken;
    private String payType;
    private String bindNo;
    private String payPwd;

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setReceived_id(String received_id) {
        this.received_id = received_id;
    }

    public void setReceived_ids(String received_ids) {
        this.received_ids = received_ids;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setTotal_amount(String total_amount) {
        this.total_amount = total_amount;
    }

    public String getTotal_amount() {
        return total_amount;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUnit_amount(String unit_amount) {
        this.unit_amount = unit_amount;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setSsoToken(String ssoToken) {
        this.ssoToken = ssoToken;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public void setBindNo(String bindNo) {
        this.bindNo = bindNo;
    }

    public void setPayPwd(String payPwd) {
        this.payPwd = payPwd;
    }
}
