package com.branoro.luckymoney.rest.request;

/**
 * 拆红包。
 * The field names are the form keys: LMBean turns this bean into a sorted form through Gson.
 */
public class SplitRedEnvelopeRequest {

    private String jid;
    private String rid;

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }
}
