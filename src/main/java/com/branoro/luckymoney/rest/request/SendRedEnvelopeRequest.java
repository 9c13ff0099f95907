package com.branoro.luckymoney.rest.request;

/**
 * 把已生成的红包发给会话或所选的人。
 * The field names are the form keys: LMBean turns this bean into a sorted form through Gson.
 */
public class SendRedEnvelopeRequest {

    private String rid;
    private String received_id;
    private String received_ids;

    public void setRid(String rid) {
        this.rid = rid;
    }

    public void setReceived_id(String received_id) {
        this.received_id = received_id;
    }

    public void setReceived_ids(String received_ids) {
        this.received_ids = received_ids;
    }
}
