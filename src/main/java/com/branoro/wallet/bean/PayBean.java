/*
 * Runs wallet payments in three ways. pay opens an in-app pay page and waits for a PayResultEvent
 * on the EventBus. alipay builds an order string, runs the Alipay SDK off the main thread and maps
 * its status code to the caller's callback. wxpay hands the order to WXPayUtils and waits for a
 * WXPayResultEvent. The pay flow keeps one pending callback and activity behind the mIsPaying
 * flag, which finishPay must clear before another pay call is accepted.
 */
package com.branoro.wallet.bean;

import android.app.Activity;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.BaseBean;
import com.branoro.core.R;
import com.branoro.wallet.helper.WalletIntentBuilder;
import com.branoro.wallet.model.AlipayResult;
import com.branoro.wallet.model.PayInfo;
import com.branoro.wallet.tool.PayUtils;
import com.branoro.wallet.tool.WXPayUtils;
import com.branoro.wallet.tool.WalletEvent;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.ColorRes;

/**
 * 支付工具
 * 启动支付页面
 */
@EBean(scope = EBean.Scope.Singleton)
public class PayBean extends BaseBean
{

    /**
     * Receives the outcome of a payment; the WeChat path calls both methods with a null PayInfo.
     */
    public interface PayCallBack
    {
        void success(PayInfo payInfo);
        void failed(PayInfo payInfo, String error);
    }

    @Bean
    ApplicationBean mApplicationBean;

    @Bean
    WalletBean mWalletBean;

    @ColorRes(R.color.black)
    int mColorBlack;

    @ColorRes(R.color.gray)
    int mColorGray;

    /**
     * Callback of the pay-page flow: set by pay, cleared by finishPay, and read by the
     * PayResultEvent handler and getPayCallBack.
     */
    private PayCallBack mPayCallBack;
    /**
     * Callback of the latest wxpay call; each new call replaces it, and it is cleared after one
     * WXPayResultEvent is handled.
     */
    private PayCallBack mWXPayCallBack;
    /**
     * True from an accepted pay call until finishPay; while it is true, further pay calls are
     * dropped without calling their callback.
     */
    private boolean mIsPaying = false;
    private ActionBarActivity mActionBarActivity;

    public PayBean()
    {
    }

    @AfterInject
    protected void afterInject()
    {
        super.afterInject();
        // Registration is what lets the onEventMainThread handlers below receive pay results; as a
        // singleton the bean stays registered for its whole life.
        EventBus.getDefault().register(this);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void pay(Activity activity, PayInfo payInfo, PayCallBack callBack)
    {
        // A call made while a payment is still open is ignored, so its callback never fires.
        if(mIsPaying == false)
        {
            this.mPayCallBack = callBack;
            mIsPaying = true;
            // The cast throws ClassCastException if the activity is not an ActionBarActivity.
            mActionBarActivity = (ActionBarActivity)activity;
            activity.startActivity(WalletIntentBuilder.buildPayPage(payInfo));
            // Zero resources turn off the enter and exit animations of the pay page.
            activity.overridePendingTransition(0, 0);
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void finishPay()
    {
        // This is the only place in the class that resets the flag, so pay stays blocked until it
        // runs.
        mIsPaying = false;
        mActionBarActivity = null;
        mPayCallBack = null;
    }

    public PayCallBack getPayCallBack()
    {
        return mPayCallBack;
    }

    public ActionBarActivity getActionBarActivity()
    {
        return mActionBarActivity;
    }

    public void setActionBarActivity(ActionBarActivity actionBarActivity)
    {
        this.mActionBarActivity = actionBarActivity;
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void onBackKeyPressListen()
    {
        mApplicationBean.showToast("Back press");
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void alipay(Activity activity, PayInfo payInfo, PayCallBack callBack)
    {
        // 订单
        String orderInfo = PayUtils.getPayInfo(payInfo.getOrderTitle(), payInfo.getOrderInfo(), String.valueOf(payInfo.getOrderPrice()), payInfo.getOrderNo());
        // The order string is built on the UI thread and the SDK call is handed to
        // alipayBackground, so this method returns before the payment finishes.
        alipayBackground(activity, payInfo, callBack, orderInfo);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void wxpay(Activity activity, PayInfo payInfo, PayCallBack callBack)
    {
        // Stored so the WXPayResultEvent handler can report the result; a second wxpay before the
        // first result overwrites it.
        mWXPayCallBack = callBack;
        WXPayUtils wxPayUtils = new WXPayUtils(activity, payInfo, callBack);
        wxPayUtils.pay();
    }

    @Background
    void alipayBackground(Activity activity, PayInfo payInfo, PayCallBack callBack, String orderInfo)
    {
        PayTask alipay = new PayTask(activity);
        // PayTask.pay blocks until the Alipay flow ends, which is why this runs on a background
        // thread; the parsed result is then passed back to the UI thread.
        String result = alipay.pay(orderInfo);
        AlipayResult alipayResult = new AlipayResult(result);
        alipayCallBack(alipayResult, payInfo, callBack);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void alipayCallBack(AlipayResult payResult, PayInfo payInfo, PayCallBack callBack)
    {
        // A null result invokes no callback.
        if(payResult != null)
        {
            String resultInfo = payResult.getResult(); // 同步返回需要验证的信息
            String resultStatus = payResult.getResultStatus();
            // 9000 calls success; 8000 shows a confirming toast and also calls success; 6001 calls
            // failed with the cancel message; any other code calls failed with the generic failure
            // message.
            if (TextUtils.equals(resultStatus, "9000"))
            {
                // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                if (callBack != null)
                {
                    callBack.success(payInfo);
                }
            }
            else
            {
                // 判断resultStatus 为非“9000”则代表可能支付失败 // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                if (TextUtils.equals(resultStatus, "8000"))
                {
                    String msg = context.getString(com.branoro.connect.R.string.wallet_alipay_comfirming);
                    mApplicationBean.showToast(msg);
                    if (callBack != null)
                    {
                        callBack.success(payInfo);
                    }
                }
                else if (TextUtils.equals(resultStatus, "6001"))
                {
                    // 用户中途取消
                    String msg = context.getString(com.branoro.connect.R.string.wallet_alipay_cancel);
                    if (callBack != null)
                    {
                        callBack.failed(payInfo, msg);
                    }
                }
                else
                {
                    // 其他值判断为支付失败
                    String msg = context.getString(com.branoro.connect.R.string.wallet_alipay_failed);
                    if (callBack != null)
                    {
                        callBack.failed(payInfo, msg);
                    }
                }
            }
        }

    }

    /**
     * Only SUCCESS and FAILED reach mPayCallBack; other result types are ignored, and the callback
     * stays in place until finishPay.
     */
    public void onEventMainThread(WalletEvent.PayResultEvent event)
    {
        switch(event.getPayResultType())
        {
            case SUCCESS:
                if(mPayCallBack != null)
                {
                    mPayCallBack.success(event.getPayInfo());
                }
                break;
            case FAILED:
                if(mPayCallBack != null)
                {
                    mPayCallBack.failed(event.getPayInfo(), event.getErrorMsg());
                }
                break;
        }
    }

    public void onEventMainThread(WalletEvent.WXPayResultEvent event)
    {
        switch(event.getPayResultType())
        {
            case SUCCESS:
                if(mWXPayCallBack != null)
                {
                    mWXPayCallBack.success(null);
                }
                break;
            case FAILED:
                if(mWXPayCallBack != null)
                {
                    mWXPayCallBack.failed(null, event.getErrorMsg());
                }
                break;
        }
        // Cleared after any event, so each wxpay call reports at most one result.
        this.mWXPayCallBack = null;
    }

}
