/*
 * Answers wallet requests from a Cordova web page: execute switches on the action name, and each
 * handled branch replies through the supplied CallbackContext. Replies are JSON objects, mostly
 * built by getJsonObjectResult with a boolean result and a message. The balance actions run their
 * network queries in an AsyncTask and reply from onPostExecute. The recharge and common trade
 * actions register a PluginCallback on the WalletBean and then open PayActivity, so the page gets
 * its reply only when that callback is invoked.
 */
package com.branoro.wallet.plugin;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.branoro.CoreInjectApplication;
import com.branoro.common.log.FxLog;
import com.branoro.model.UserInfo;
import com.branoro.wallet.activity.PayActivity_;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.wallet.bean.WalletBean_;
import com.branoro.wallet.model.BalanceInfo;
import com.branoro.wallet.model.EcardBalanceInfo;
import com.branoro.wallet.tool.WalletUtils;
import com.branoro.wallet.type.TradeType;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * 钱包相关的Cordova插件
 */
public class MideaWalletPlugin extends CordovaPlugin {

    /**
     * Returns true for each action it takes on, including ones that end in callbackContext.error;
     * false reaches Cordova only for an unknown action, or for a commonTrade call whose args are
     * null or whose first argument is not a JSON object.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean result = false;
        Activity webActivity = cordova.getWebActivity();
        final Context context = webActivity.getBaseContext();
        final WalletBean_ walletBean = WalletBean_.getInstance_(context);
        CoreInjectApplication app = (CoreInjectApplication) context.getApplicationContext();
        // The signed-in user supplies the employee number used by the e-card recharge and e-card
        // balance actions.
        final UserInfo user = app.getCurrentUser();

        if (TextUtils.equals(action, "rechargeEcard")) {
            //充值一卡通
            try {
                // optString never yields null (a missing item gives an empty string), so this
                // check in effect only tests args; an empty or non-numeric amount instead throws
                // in Double.parseDouble below and lands in the catch.
                if (args != null && args.optString(0) != null) {
                    walletBean.setPluginCallback(new WalletBean.PluginCallback() {
                        @Override
                        public void onSuccess(String msg) {
                            JSONObject result = getJsonObjectResult(true, "\u5145\u503c\u4e00\u5361\u901a\u6210\u529f");
                            callbackContext.success(result);
                        }

                        @Override
                        public void onFailed(String msg) {
                            // A failed recharge is still delivered through success, so the page
                            // must inspect the result flag rather than rely on its error callback.
                            JSONObject result = getJsonObjectResult(false, "\u5145\u503c\u4e00\u5361\u901a\u5931\u8d25");
                            callbackContext.success(result);
                        }
                    });

                    // The amount is sent in hundredths as an integer string: "12.34" becomes
                    // BigDecimal 12.34, then 1234, then "1234"; intValue drops anything past two
                    // decimals, so "12.345" also gives "1234".
                    PayActivity_.intent(webActivity)
                            .mTradeType(TradeType.ECARD)
                            .mAmount(String.valueOf(BigDecimal.valueOf(Double.parseDouble(args.optString(0))).movePointRight(2).intValue()))
                            .mPersonId(user.getEmployeenumber())
                            .start();
                    // Passing 0 for both animations opens the pay screen without a transition
                    // animation.
                    webActivity.overridePendingTransition(0, 0);
                } else {
                    callbackContext.error("");
                }
            } catch (Exception e) {
                // A failed parse is logged and answered with error. The action still returns true.
                FxLog.e(e.getMessage());
                callbackContext.error("");
            }
            result = true;

        } else if (TextUtils.equals(action, "walletBalance")) {
            //钱包余额
            new AsyncTask<Void, Void, JSONObject>() {
                @Override
                protected JSONObject doInBackground(Void... params) {
                    JSONObject result;
                    try {
                        // A null info or any thrown exception both produce result false with no
                        // balance field.
                        BalanceInfo info = walletBean.queryBalance(true);
                        if (info != null) {
                            result = getJsonObjectResult(true, "\u83b7\u53d6\u94b1\u5305\u4f59\u989d\u6210\u529f");
                            // The balance key is added only on success, formatted by
                            // WalletUtils.getShowMoney from the available balance.
                            result.put("balance", WalletUtils.getShowMoney(info.getAvailableBalance()));
                        } else {
                            result = getJsonObjectResult(false, "\u83b7\u53d6\u94b1\u5305\u4f59\u989d\u5931\u8d25");
                        }
                    } catch (Exception e) {
                        FxLog.e(e.getMessage());
                        result = getJsonObjectResult(false, "\u83b7\u53d6\u94b1\u5305\u4f59\u989d\u5931\u8d25");
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(JSONObject result) {
                    super.onPostExecute(result);
                    callbackContext.success(result);
                }
            }.execute();
            result = true;

        } else if (TextUtils.equals(action, "ecardBalance")) {
            //一卡通余额
            new AsyncTask<Void, Void, JSONObject>() {
                @Override
                protected JSONObject doInBackground(Void... params) {
                    JSONObject result;
                    try {
                        // Queried by the current user's employee number; as with the wallet
                        // balance, failures come back through success as result false.
                        EcardBalanceInfo info = walletBean.queryEcardBalance(user.getEmployeenumber());
                        if (info != null) {
                            result = getJsonObjectResult(true, "\u83b7\u53d6\u4e00\u5361\u901a\u4f59\u989d\u6210\u529f");
                            result.put("balance", WalletUtils.getShowMoney(info.getBalance()));
                        } else {
                            result = getJsonObjectResult(false, "\u83b7\u53d6\u4e00\u5361\u901a\u4f59\u989d\u5931\u8d25");
                        }
                    } catch (Exception e) {
                        FxLog.e(e.getMessage());
                        result = getJsonObjectResult(false, "\u83b7\u53d6\u4e00\u5361\u901a\u4f59\u989d\u5931\u8d25");
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(JSONObject result) {
                    super.onPostExecute(result);
                    callbackContext.success(result);
                }
            }.execute();
            result = true;
        } else if (TextUtils.equals(action, "commonTrade") && args != null) {
            JSONObject tradeParams = args.optJSONObject(0);
            if (tradeParams != null) {
                String tradeNo = tradeParams.optString("tradeNo");
                // Missing fields take defaults: trade type 1, amount "0", business type 1, and an
                // empty title or trade number.
                int tradeTypeId = tradeParams.optInt("tradeType", 1);
                // With the default "0" the pay screen receives "0"; a non-numeric amount makes
                // Double.parseDouble throw, and this branch has no catch, so the exception leaves
                // execute.
                String amount = tradeParams.optString("amount", "0");
                String title = tradeParams.optString("title");
                int businessType = tradeParams.optInt("businessType", 1);
                // An empty trade number is answered with an error object and true, so Cordova
                // treats the action as handled.
                if (TextUtils.isEmpty(tradeNo)) {
                    callbackContext.error(getJsonObjectResult(false, "\u4ea4\u6613\u5355\u53f7\u9519\u8bef"));
                    return true;
                }

                TradeType tradeType;
                int tradeTypeNumber;
                // Only ids 1 and 2 are accepted, mapped to the pay and check trade types; any
                // other id is rejected before a callback is registered or a screen is opened.
                if (tradeTypeId == 1) {
                    tradeType = TradeType.COMMON_TRADE_PAY;
                    tradeTypeNumber = 1;
                } else if (tradeTypeId == 2) {
                    tradeType = TradeType.COMMON_TRADE_CHECK;
                    tradeTypeNumber = 2;
                } else {
                    callbackContext.error(getJsonObjectResult(false, "\u4ea4\u6613\u7c7b\u578b\u4e0d\u6b63\u786e"));
                    return true;
                }

                // The bean's message is itself parsed as JSON and passed on whole: success goes to
                // the page's success callback and failure to its error callback. A message that is
                // not valid JSON is only printed, and the page gets no reply.
                walletBean.setPluginCallback(new WalletBean.PluginCallback() {
                    @Override
                    public void onSuccess(String msg) {
                        try {
                            JSONObject result = new JSONObject(msg);
                            callbackContext.success(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String msg) {
                        try {
                            JSONObject result = new JSONObject(msg);
                            callbackContext.error(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // tradeTypeNumber carries the same choice as tradeType as a plain number.
                PayActivity_.intent(webActivity)
                        .mCTTitle(title)
                        .mCTTradeNo(tradeNo)
                        .mCTTradeType(tradeTypeNumber)
                        .mTradeType(tradeType)
                        .mCTBusinessType(businessType)
                        .mAmount(String.valueOf(BigDecimal.valueOf(Double.parseDouble(amount)).movePointRight(2).intValue()))
                        .start();
                webActivity.overridePendingTransition(0, 0);
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds the object with keys result and msg that most replies use; a JSONException from put
     * is printed, and the partly filled object is still returned.
     */
    private JSONObject getJsonObjectResult(boolean result, String msg) {
        JSONObject returnJsonResult = new JSONObject();
        try {
            returnJsonResult.put("result", result);
            returnJsonResult.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnJsonResult;
    }
}
