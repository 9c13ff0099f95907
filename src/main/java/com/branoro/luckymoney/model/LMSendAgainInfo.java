package com.branoro.luckymoney.model;

/**
 * sendRedEnvelope reply: the id of this sending of the envelope.
 */
public class LMSendAgainInfo extends LMBase {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private int sendRecordId;

        public int getSendRecordId() {
            return sendRecordId;
        }
    }
}
