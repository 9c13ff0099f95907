/*
 * Holds the raw text of a scanned code, typed MIDEA_KIT_RQCODE, and returns it unchanged as both
 * display result and text.
 */
package com.google.zxing.client.result;

public class KitQRCodeParsedResult extends ParsedResult {
    private String text;

    public KitQRCodeParsedResult(String qRCodeContents) {
        super(ParsedResultType.MIDEA_KIT_RQCODE);
        this.text = qRCodeContents;
    }

    public String getDisplayResult() {
        return text;
    }

    public String getText() {
        return text;
    }
}
