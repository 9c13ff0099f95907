package com.branoro.luckymoney.model;

/**
 * generateRedEnvelope and getRedEnvelope reply: one envelope.
 */
public class LMRedEnvelopeInfo extends LMBase {

    private LMData data;

    public LMData getData() {
        return data;
    }
}
