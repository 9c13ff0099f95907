package com.branoro.luckymoney.rest.request;

/**
 * 某年收到红包的统计。
 * The field names are the form keys: LMBean turns this bean into a sorted form through Gson.
 */
public class StatisticalByReceivedIdRequest {

    private String jid;
    private String year;

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setYear(String year) {
        this.year = year;
    }
}
