package com.branoro.wallet.tool;

import com.branoro.wallet.model.CreateCardInfo;
import com.branoro.wallet.type.BindCardType;
import com.branoro.wallet.type.PayResult;
import com.branoro.wallet.type.TradeType;

/**
 * Event holders with public mutable fields; any code holding an event can change it.
 */
public class WalletEvent {
	/**
	 *支付事件
	 */
	public static class PayEvent<T> {
		
		public PayEvent(TradeType tradeType,PayResult payResult){
			this.mTradeType = tradeType;
			this.mPayResult = payResult;
		}
		public PayResult mPayResult;
		
		public TradeType mTradeType;
		
		/**
		 * The constructor never sets this, so it stays null until a caller assigns it.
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

}
