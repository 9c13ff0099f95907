/*
 * Gives BaseResult parameterized with RechargeInfo its own concrete class, adding no fields or
 * methods.
 */
package com.branoro.wallet.rest.com.midea.wallet.rest.result;

import com.branoro.wallet.model.RechargeInfo;
import com.branoro.wallet.rest.result.BaseResult;

@SuppressWarnings("serial")
public class BaseResult_RechargeInfo extends BaseResult<RechargeInfo>{
}
