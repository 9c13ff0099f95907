/*
 * Groups the wallet's event payload types as static nested classes that hold data and have no
 * behaviour. PayEvent and BindCardEvent expose public mutable fields filled by their constructors,
 * UnbindCardEvent carries no data at all, and PayResultEvent and WXPayResultEvent keep private
 * fields set once in the constructor and only read through getters. Receivers switch on the stored
 * result or type enum to tell outcomes apart.
 */
package com.branoro.wallet.tool;

import com.branoro.wallet.model.CreateCardInfo;
import com.branoro.wallet.model.PayInfo;
import com.branoro.wallet.type.BindCardType;
import com.branoro.wallet.type.PayResult;
import com.branoro.wallet.type.PayResultType;
import com.branoro.wallet.type.TradeType;

public class WalletEvent {
	/**
	 *支付事件
	 */
	public static class PayEvent<T> {
		
		/**
		 * Stores both arguments as given, null included, and leaves mResult untouched.
		 */
		public PayEvent(TradeType tradeType,PayResult payResult){
			this.mTradeType = tradeType;
			this.mPayResult = payResult;
		}
		public PayResult mPayResult;
		
		public TradeType mTradeType;
		
		/**
		 * Not set by the constructor, so it stays null until a caller assigns it; its type is the
		 * event's type argument T.
		 */
		public T mResult;
	}
	
	/**
	 * 绑定银行卡事件
	 *
	 */
	public static class BindCardEvent {

		public BindCardEvent(BindCardType bindCardType, CreateCardInfo createCardInfo){
			this.mBindCardType = bindCardType;
			this.mCreateCardInfo = createCardInfo;
		}
		
		public BindCardType mBindCardType;
		
		public CreateCardInfo mCreateCardInfo;
	}
	
	/**
	 * 解绑银行卡事件
	 *
	 */
	public static class UnbindCardEvent {
	}

	/**
	 * 支付页面的支付结果
	 */
	public static class PayResultEvent {

		private PayResultType mPayResultType;
		private PayInfo mPayInfo;
		private String mErrorMsg;

		/**
		 * All three values are fixed here; with private fields and no setters, an instance cannot
		 * change after construction, and errorMsg may be null.
		 */
		public PayResultEvent(PayResultType payResultType, PayInfo payInfo, String errorMsg) {
			mPayResultType = payResultType;
			mPayInfo = payInfo;
			mErrorMsg = errorMsg;
		}

		public PayResultType getPayResultType() {
			return mPayResultType;
		}

		public PayInfo getPayInfo() {
			return mPayInfo;
		}

		public String getErrorMsg() {
			return mErrorMsg;
		}
	}

	/**
	 * 微信支付结果
	 */
	public static class WXPayResultEvent {

		private PayResultType mPayResultType;
		private String mErrorMsg;

		/**
		 * Like PayResultEvent but without payment info; values are fixed once here and only read
		 * afterwards.
		 */
		public WXPayResultEvent(PayResultType payResultType, String errorMsg) {
			mPayResultType = payResultType;
			mErrorMsg = errorMsg;
		}

		public PayResultType getPayResultType() {
			return mPayResultType;
		}

		public String getErrorMsg() {
			return mErrorMsg;
		}
	}

}
