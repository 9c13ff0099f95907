package com.branoro.luckymoney.rest.request;

/**
 * 某年发出的红包，分页。
 * The field names are the form keys: LMBean turns this bean into a sorted form through Gson.
 */
public class GetRedEnvelopeByJidRequest {

    private String jid;
    private String year;
    private String pageIndex;
    private String pageSize;

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setPageIndex(String pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }
}
