/*
 * Turns scanned text containing "cd=" into a KitQRCodeParsedResult holding the full text, and
 * yields null for any other text; for example "x?cd=1" is accepted.
 */
package com.google.zxing.client.result;

import com.google.zxing.Result;

public class KitQRCodeResultParser extends ResultParser {
    @Override
    public ParsedResult parse(Result theResult) {
        String qRCodeContents = theResult.getText();
        if (qRCodeContents.contains("qrcode.vendor.example") && qRCodeContents.contains("SSID=") && qRCodeContents.contains("cd=")) {
            return new KitQRCodeParsedResult(qRCodeContents);
        } else if (qRCodeContents.contains("cd=")) {
            return new KitQRCodeParsedResult(qRCodeContents);
        }
        return null;
    }

}
