/*
 * Adds and multiplies through BigDecimal so that money conversions give the decimal answer.
 */
package com.branoro.wallet.tool;

import java.math.BigDecimal;

/**
 * 精确的加法和乘法（金额换算用），避免 double 的舍入误差：0.1 + 0.2 gives 0.3, 19.99 * 100 gives
 * 1999.
 */
public class ArithUtil {

    public static double add(double v1, double v2) {
        // Double.toString gives the shortest decimal form, so 0.1 becomes exactly 0.1. new
        // BigDecimal(0.1) would instead keep the binary error.
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        // The exact sum goes back to the nearest double only at the end.
        return b1.add(b2).doubleValue();
    }

    public static double mul(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.multiply(b2).doubleValue();
    }
}
