package com.branoro.luckymoney.model;

import java.util.List;

/**
 * One red envelope as the server describes it. Amounts are yuan, times "yyyy-MM-dd HH:mm:ss".
 */
public class LMData {

    /** the sender */
    private String jid;
    private int rid;
    /** LMType number */
    private int type;
    private String message;
    private int sendRecordId;
    /** pay result of generateRedEnvelope: "" or "0" is paid */
    private String resultCode;
    private String resultMsg;
    /** the amount the asking user got, 0 if none */
    private double mySplitAmount;
    /** the receivers of a Direct envelope, jids separated by commas */
    private String sendee;
    private boolean splitOver;
    private int quantity;
    private double totalAmount;
    /** the amount opened so far */
    private double splitAmount;
    /** in the received list: the amount the asking user got */
    private double unitAmount;
    private int receivedCount;
    /** ms from sending to the last share opened */
    private long duration;
    private String expiredTime;
    private String createTime;
    private RedEnvelopeDtls redEnvelopeDtls;

    public String getJid() {
        return jid;
    }

    public int getRid() {
        return rid;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public int getSendRecordId() {
        return sendRecordId;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public double getMySplitAmount() {
        return mySplitAmount;
    }

    public String getSendee() {
        return sendee;
    }

    public boolean isSplitOver() {
        return splitOver;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public double getSplitAmount() {
        return splitAmount;
    }

    public double getUnitAmount() {
        return unitAmount;
    }

    public int getReceivedCount() {
        return receivedCount;
    }

    public long getDuration() {
        return duration;
    }

    public String getExpiredTime() {
        return expiredTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public RedEnvelopeDtls getRedEnvelopeDtls() {
        return redEnvelopeDtls;
    }

    /**
     * One page of the opened shares.
     */
    public static class RedEnvelopeDtls {
        private boolean hasNextPage;
        private List<RedEnvelopeDtlsList> list;

        public boolean isHasNextPage() {
            return hasNextPage;
        }

        public List<RedEnvelopeDtlsList> getList() {
            return list;
        }
    }
}
