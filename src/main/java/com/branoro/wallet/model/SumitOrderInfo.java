package com.branoro.wallet.model;

import com.branoro.wallet.rest.request.SumitOrderRequest;

import java.io.Serializable;

/***
 * 业务描述：本类描述的是创建订单的订单信息
 */
public class SumitOrderInfo extends SumitOrderRequest implements Serializable {

}
