/*
 * Mutable request bean on top of BaseRequest that carries an app key, a username and a trade
 * channel together with daily, monthly and password-pay limits plus a flag for paying by password.
 * Every value is held in a private field behind a plain getter and setter with no checks or
 * conversion.
 */
package com.branoro.wallet.rest.request;

import com.branoro.rest.request.BaseRequest;

public class PayLimitRequest extends BaseRequest {
    private String appKey;
	private String username;
	private String tradeChannel;
	/**
	 * As primitive doubles, the limits read 0.0 until set, so an unset limit looks the same as an
	 * explicit zero.
	 */
	private double daypayLimit;
	private double monthpayLimit;
	private boolean passwordPay;
	private double passwordPayLimit;
	public String getAppKey() {
		return appKey;
	}
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getTradeChannel() {
		return tradeChannel;
	}
	public void setTradeChannel(String tradeChannel) {
		this.tradeChannel = tradeChannel;
	}
	public double getDaypayLimit() {
		return daypayLimit;
	}
	public void setDaypayLimit(double daypayLimit) {
		this.daypayLimit = daypayLimit;
	}
	public double getMonthpayLimit() {
		return monthpayLimit;
	}
	public void setMonthpayLimit(double monthpayLimit) {
		this.monthpayLimit = monthpayLimit;
	}
	/**
	 * Boolean getter uses the is-prefix, so the bean property is named passwordPay; unset it reads
	 * false.
	 */
	public boolean isPasswordPay() {
		return passwordPay;
	}
	public void setPasswordPay(boolean passwordPay) {
		this.passwordPay = passwordPay;
	}
	public double getPasswordPayLimit() {
		return passwordPayLimit;
	}
	public void setPasswordPayLimit(double passwordPayLimit) {
		this.passwordPayLimit = passwordPayLimit;
	}
}
