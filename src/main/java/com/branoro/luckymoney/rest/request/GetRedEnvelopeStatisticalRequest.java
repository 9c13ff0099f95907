package com.branoro.luckymoney.rest.request;

/**
 * 某年发出红包的统计。
 * The field names are the form keys: LMBean turns this bean into a sorted form through Gson.
 */
public class GetRedEnvelopeStatisticalRequest {

    private String jid;
    private String year;

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setYear(String year) {
        this.year = year;
    }
}
