package com.branoro.wallet.tool;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 钱包工具：金额显示和收款二维码。The server counts money in cents; the screens show yuan with two
 * decimals.
 */
public class WalletUtils {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Cents as text to yuan: "1250" gives "12.50". Empty or unreadable text gives "0.00".
     */
    public static String getShowMoney(String cents) {
        if (TextUtils.isEmpty(cents)) {
            return "0.00";
        }
        try {
            return new BigDecimal(cents.trim()).divide(HUNDRED).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            return "0.00";
        }
    }

    /**
     * An amount already in yuan, with two decimals: 1000.0 gives "1000.00".
     */
    public static String getShowMoney(double yuan) {
        return BigDecimal.valueOf(yuan).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /**
     * Cents as a number to yuan: 500000.0 gives "5000.00".
     */
    public static String getShowMoneyFromDouble(double cents) {
        return BigDecimal.valueOf(cents).divide(HUNDRED).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /**
     * A square black-on-white QR code of the text, widthAndHeight pixels on each side.
     */
    public static Bitmap createQRCode(String str, int widthAndHeight) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix matrix = new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Moves the entry at from to position to, the way a drag-sort list moves a row: {a,b,c} with
     * from 0 and to 2 gives {b,c,a}.
     */
    public static String[] swarp(String[] array, int from, int to) {
        if (array == null || from == to || from < 0 || to < 0 || from >= array.length || to >= array.length) {
            return array;
        }
        String[] result = array.clone();
        String item = result[from];
        if (from < to) {
            System.arraycopy(result, from + 1, result, from, to - from);
        } else {
            System.arraycopy(result, to, result, to + 1, from - to);
        }
        result[to] = item;
        return result;
    }
}
