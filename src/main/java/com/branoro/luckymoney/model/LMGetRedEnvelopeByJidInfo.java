package com.branoro.luckymoney.model;

import java.util.List;

/**
 * One page of the envelopes a user sent in a year.
 */
public class LMGetRedEnvelopeByJidInfo extends LMBase {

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
