package com.branoro.wallet.tool;

import android.util.Base64;

import com.branoro.common.log.FxLog;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 支付宝订单：builds the order text for PayTask.pay and signs it with the merchant's RSA key
 * (SHA1withRSA, sign_type RSA). The merchant values are placeholders; with them no signature can be
 * made, the order goes unsigned and Alipay declines it.
 */
public class PayUtils {

    // 商户PID
    private static final String PARTNER = "YOUR_ALIPAY_PARTNER";
    // 商户收款账号
    private static final String SELLER = "YOUR_ALIPAY_SELLER";
    // 商户私钥，pkcs8格式
    private static final String RSA_PRIVATE = "YOUR_ALIPAY_RSA_PRIVATE";
    // 服务器异步通知页面路径
    private static final String NOTIFY_URL = "YOUR_ALIPAY_NOTIFY_URL";

    /**
     * @param subject 商品名称
     * @param body    商品详情
     * @param price   金额（元）
     * @param orderNo 商户订单号
     */
    public static String getPayInfo(String subject, String body, String price, String orderNo) {
        String orderInfo = getOrderInfo(subject, body, price, orderNo);
        String sign = sign(orderInfo);
        if (sign == null) {
            return orderInfo;
        }
        try {
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
        return orderInfo + "&sign=\"" + sign + "\"&sign_type=\"RSA\"";
    }

    private static String getOrderInfo(String subject, String body, String price, String orderNo) {
        StringBuilder orderInfo = new StringBuilder();
        orderInfo.append("partner=\"").append(PARTNER).append("\"");
        orderInfo.append("&seller_id=\"").append(SELLER).append("\"");
        orderInfo.append("&out_trade_no=\"").append(orderNo).append("\"");
        orderInfo.append("&subject=\"").append(subject).append("\"");
        orderInfo.append("&body=\"").append(body).append("\"");
        orderInfo.append("&total_fee=\"").append(price).append("\"");
        orderInfo.append("&notify_url=\"").append(NOTIFY_URL).append("\"");
        orderInfo.append("&service=\"mobile.securitypay.pay\"");
        orderInfo.append("&payment_type=\"1\"");
        orderInfo.append("&_input_charset=\"utf-8\"");
        orderInfo.append("&it_b_pay=\"30m\"");
        return orderInfo.toString();
    }

    /**
     * The Base64 SHA1withRSA signature of the content, or null when the key cannot be read.
     */
    private static String sign(String content) {
        try {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(RSA_PRIVATE, Base64.DEFAULT));
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
            Signature signature = Signature.getInstance("SHA1WithRSA");
            signature.initSign(privateKey);
            signature.update(content.getBytes("UTF-8"));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            return null;
        }
    }
}
