package com.branoro.luckymoney.model;

/**
 * splitRedEnvelope reply: code 14 when this user's share was opened, with the numbers the split
 * notice to the sender carries.
 */
public class LMSplitRedEnvelopeInfo extends LMBase {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private int rid;
        private int sendRecordId;
        /** the sender's jid */
        private String jid;
        /** shares opened so far */
        private int splitQuantity;
        private int quantity;

        public int getRid() {
            return rid;
        }

        public int getSendRecordId() {
            return sendRecordId;
        }

        public String getJid() {
            return jid;
        }

        public int getSplitQuantity() {
            return splitQuantity;
        }

        public int getQuantity() {
            return quantity;
        }
    }
}
