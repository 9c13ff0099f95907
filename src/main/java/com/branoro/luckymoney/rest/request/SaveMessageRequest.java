package com.branoro.luckymoney.rest.request;

/**
 * 领取人给红包留言。
 * The field names are the form keys: LMBean turns this bean into a sorted form through Gson.
 */
public class SaveMessageRequest {

    private String rid;
    private String jid;
    private String msg;

    public void setRid(String rid) {
        this.rid = rid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
