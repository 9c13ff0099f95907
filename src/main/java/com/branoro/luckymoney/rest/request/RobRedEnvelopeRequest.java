package com.branoro.luckymoney.rest.request;

/**
 * 抢红包。
 * The field names are the form keys: LMBean turns this bean into a sorted form through Gson.
 */
public class RobRedEnvelopeRequest {

    private String jid;
    private String rid;
    private String sendRecordId;

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public void setSendRecordId(String sendRecordId) {
        this.sendRecordId = sendRecordId;
    }
}
