package com.branoro.luckymoney.rest.request;

/**
 * 查看红包详情，领取记录分页。
 * The field names are the form keys: LMBean turns this bean into a sorted form through Gson.
 */
public class GetRedEnvelopeRequest {

    private String rid;
    private String dtlPageIndex;
    private String dtlPageSize;
    private String jid;

    public void setRid(String rid) {
        this.rid = rid;
    }

    public void setDtlPageIndex(String dtlPageIndex) {
        this.dtlPageIndex = dtlPageIndex;
    }

    public void setDtlPageSize(String dtlPageSize) {
        this.dtlPageSize = dtlPageSize;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }
}
