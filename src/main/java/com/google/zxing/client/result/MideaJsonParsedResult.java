/*
 * Carries scanned text already accepted as JSON, typed MIDEA_JSON, and returns it unchanged as its
 * display result.
 */
package com.google.zxing.client.result;

/**
 * Json扫描结果
 **/
public final class MideaJsonParsedResult extends ParsedResult {
    private String json;

    public MideaJsonParsedResult(String json) {
        super(ParsedResultType.MIDEA_JSON);
        this.json = json;
    }

    public String getDisplayResult() {
        return json;
    }
}
