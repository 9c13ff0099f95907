/*
 * Gives BaseResult parameterized with OrderInfo its own concrete class, adding nothing else.
 */
package com.branoro.wallet.rest.com.midea.wallet.rest.result;

import com.branoro.wallet.model.OrderInfo;
import com.branoro.wallet.rest.result.BaseResult;

@SuppressWarnings("serial")
public class BaseResult_OrderInfo extends BaseResult<OrderInfo>{
}
