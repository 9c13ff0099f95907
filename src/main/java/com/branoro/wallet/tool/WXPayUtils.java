package com.branoro.wallet.tool;

import android.app.Activity;

import com.branoro.common.util.MD5Util;
import com.branoro.connect.R;
import com.branoro.wallet.bean.PayBean;
import com.branoro.wallet.model.PayInfo;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.UUID;

/**
 * 微信支付：sends the order (prepay id = the server's order number) to the WeChat app as a PayReq
 * signed with the merchant key, MD5 of the sorted fields plus "&key=" upper-cased. WeChat answers
 * later through WalletEvent.WXPayResultEvent; when the request cannot be handed to WeChat at all
 * the payment fails at once.
 */
public class WXPayUtils {

    private Activity mActivity;
    private PayInfo mPayInfo;
    private PayBean.PayCallBack mCallBack;
    private IWXAPI mApi;

    public WXPayUtils(Activity activity, PayInfo payInfo, PayBean.PayCallBack callBack) {
        mActivity = activity;
        mPayInfo = payInfo;
        mCallBack = callBack;
        mApi = WXAPIFactory.createWXAPI(activity, null);
        mApi.registerApp(Constants.APP_ID);
    }

    public void pay() {
        PayReq req = new PayReq();
        req.appId = Constants.APP_ID;
        req.partnerId = Constants.MCH_ID;
        req.prepayId = mPayInfo.getOrderNo();
        req.packageValue = "Sign=WXPay";
        req.nonceStr = UUID.randomUUID().toString().replace("-", "");
        req.timeStamp = mPayInfo.getTimeStamp();
        // 参数名按字典序排列
        String content = "appid=" + req.appId
                + "&noncestr=" + req.nonceStr
                + "&package=" + req.packageValue
                + "&partnerid=" + req.partnerId
                + "&prepayid=" + req.prepayId
                + "&timestamp=" + req.timeStamp
                + "&key=" + Constants.API_KEY;
        req.sign = MD5Util.getMd5(content).toUpperCase();
        if (!mApi.sendReq(req) && mCallBack != null) {
            mCallBack.failed(mPayInfo, mActivity.getString(R.string.wallet_wxpay_failed));
        }
    }
}
