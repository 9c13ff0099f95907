package com.branoro.luckymoney.model;

/**
 * One opened share of an envelope: who opened it, when, how much, and the thank-you note.
 * Two rows are the same share when they name the same receiver.
 */
public class RedEnvelopeDtlsList {

    private String jid;
    private boolean bestLuck;
    private String message;
    /** yyyy-MM-dd HH:mm:ss */
    private String openTime;
    private double amount;

    public String getJid() {
        return jid;
    }

    public boolean isBestLuck() {
        return bestLuck;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOpenTime() {
        return openTime;
    }

    public double getAmount() {
        return amount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RedEnvelopeDtlsList)) {
            return false;
        }
        RedEnvelopeDtlsList other = (RedEnvelopeDtlsList) o;
        return jid != null ? jid.equals(other.jid) : other.jid == null;
    }

    @Override
    public int hashCode() {
        return jid != null ? jid.hashCode() : 0;
    }
}
