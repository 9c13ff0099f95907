/*
 * Provides the singleton PayBean: getInstance_ builds it once from the application context, fills
 * its injected fields and calls afterInject. Each method marked for the UI thread runs directly
 * when called on the main thread; otherwise it is posted to a main-looper Handler, so callers on
 * other threads return before the work runs. alipayBackground instead queues its work on
 * BackgroundExecutor.
 */
package com.branoro.wallet.bean;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.branoro.bean.ApplicationBean_;
import com.branoro.core.R;
import com.branoro.wallet.model.AlipayResult;
import com.branoro.wallet.model.PayInfo;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PayBean_
    extends PayBean
{

  private Context context_;
  private static PayBean_ instance_;

  /**
   * Bound to the main looper, so every Runnable posted here runs on the UI thread in posting
   * order.
   */
  private Handler handler_ = new Handler(Looper.getMainLooper());

  private PayBean_(Context context) {
    context_ = context;
  }

  public static PayBean_ getInstance_(Context context) {
    if (instance_ == null) {
      // The notifier is cleared while the bean is built and restored afterwards, so construction
      // does not report to whatever notifier was active.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      // The application context is kept instead of the caller's, so the singleton does not hold on
      // to an activity.
      instance_ = new PayBean_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  /**
   * Fields are filled before afterInject because afterInject registers with EventBus, and the
   * bean's methods rely on context and the other beans.
   */
  private void init_() {
    Resources resources_ = context_.getResources();
    mColorBlack = resources_.getColor(R.color.black);
    mColorGray = resources_.getColor(R.color.gray);
    mWalletBean = WalletBean_.getInstance_(context_);
    mApplicationBean = ApplicationBean_.getInstance_(context_);
    context = context_;
    afterInject();
  }

  @Override
  public void alipay(final Activity activity, final PayInfo payInfo, final PayCallBack callBack) {
    // A call on the main thread runs synchronously; from another thread the arguments are captured
    // and the call runs later on the UI thread.
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.alipay(activity, payInfo, callBack);
    } else {
      handler_.post(new Runnable() {

        @Override
        public void run() {
          PayBean_.super.alipay(activity, payInfo, callBack);
        }
      });
    }
  }

  @Override
  public void pay(final Activity activity, final PayInfo payInfo, final PayCallBack callBack) {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.pay(activity, payInfo, callBack);
    } else {
      handler_.post(new Runnable() {

        @Override
        public void run() {
          PayBean_.super.pay(activity, payInfo, callBack);
        }
      });
    }
  }

  @Override
  public void wxpay(final Activity activity, final PayInfo payInfo, final PayCallBack callBack) {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.wxpay(activity, payInfo, callBack);
    } else {
      handler_.post(new Runnable() {

        @Override
        public void run() {
          PayBean_.super.wxpay(activity, payInfo, callBack);
        }
      });
    }
  }

  @Override
  public void finishPay() {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.finishPay();
    } else {
      handler_.post(new Runnable() {

        @Override
        public void run() {
          PayBean_.super.finishPay();
        }
      });
    }
  }

  @Override
  public void alipayCallBack(final AlipayResult payResult, final PayInfo payInfo, final PayCallBack callBack) {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.alipayCallBack(payResult, payInfo, callBack);
    } else {
      handler_.post(new Runnable() {

        @Override
        public void run() {
          PayBean_.super.alipayCallBack(payResult, payInfo, callBack);
        }
      });
    }
  }

  @Override
  public void onBackKeyPressListen() {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.onBackKeyPressListen();
    } else {
      handler_.post(new Runnable() {

        @Override
        public void run() {
          PayBean_.super.onBackKeyPressListen();
        }
      });
    }
  }

  @Override
  public void alipayBackground(final Activity activity, final PayInfo payInfo, final PayCallBack callBack, final String orderInfo) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

      @Override
      public void execute() {
        try {
          PayBean_.super.alipayBackground(activity, payInfo, callBack, orderInfo);
        } catch (Throwable e) {
          // Any throwable from the Alipay call is handed to the default uncaught exception handler
          // rather than lost inside the executor.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

}
