package com.branoro.luckymoney.model;

import java.util.List;

/**
 * One page of the envelopes a user received in a year; each LMData's unitAmount is the amount
 * this user got.
 */
public class LMGetRedEnvelopeByReceivedIdInfo extends LMBase {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private boolean hasNextPage;
        private List<LMData> list;

        public boolean isHasNextPage() {
            return hasNextPage;
        }

        public List<LMData> getList() {
            return list;
        }
    }
}
